/*
 * Sets up the Java side of a web project built by the wizard. When the page becomes visible, it
 * has the wizard ensure the project exists. When configuration runs, it adds the web project
 * nature, may delete an existing output folder, and then delegates to the base Java configuration.
 * hasSourceFolder and createDefaultSrcFolder let callers check for a workspace source folder and
 * add a "src" source folder to the raw classpath.
 */
package com.m7.wide.eclipse.jsp;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.Util;
import com.m7.wide.jstudio.newwizards.NewProjectWizard;

import java.io.File;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.BuildPathsBlock;
import org.eclipse.jdt.ui.wizards.JavaCapabilityConfigurationPage;

// Java configuration page of the web project wizard
@SuppressWarnings("restriction")
class WebProjectJavaPage extends JavaCapabilityConfigurationPage
{
	public WebProjectJavaPage()
	{
		super();
	}
	
	//	@see JavaCapabilityConfigurationPage
	@Override
	public void configureJavaProject(IProgressMonitor monitor) 
		throws CoreException, InterruptedException
	{
		IProject project = this.getJavaProject().getProject();
		IWorkspaceRoot workspaceRoot = JavaPlugin.getWorkspace().getRoot();

		// The web nature is added before the output folder check and before the base configuration
		// runs.
		Util.addWebProjectNature(project, monitor);

		// findMember returns null when the output location is not a workspace resource, and the
		// null check below then skips the deletion.
		IResource res = workspaceRoot.findMember(this.getJavaProject().getOutputLocation());
		// The check looks for the .classpath file on disk in the project's location, not through
		// the workspace.
		File file = new File(getJavaProject().getResource().getLocation().toFile(),".classpath");
		// Remove the existing output folder only when the project has no .classpath file yet
		if (res != null && res.exists() && res.isAccessible() && !file.exists())
		{
			// Old class files are removed first; then the folder itself is deleted with force set
			// to true.
			BuildPathsBlock.removeOldClassfiles(res);
			res.delete(true, null);
		}			
		
		super.configureJavaProject(monitor);
	}
	
	// @see JavaCapabilityConfigurationPage
	@Override
	public void setVisible(boolean visible) 
	{
		if(visible)
		{
			// This cast assumes the page belongs to a WebAppWizard whose Swing wizard is a
			// NewProjectWizard; any other wizard throws ClassCastException.
			NewProjectWizard wizard = (NewProjectWizard)((WebAppWizard)getWizard()).getSwingWizard();
			// The project is ensured only when the page is being shown, and always before the base
			// page is made visible.
			wizard.ensureProject();
		}
		super.setVisible(visible);
	}
	
	// Indicates if the project has a source folder that is neither an archive nor external
	public boolean hasSourceFolder() 
	{
        IJavaProject jprj = this.getJavaProject();
        if (jprj == null) {
            return false;
        }
        try {
            IPackageFragmentRoot[] packageFragmentRoots = jprj.getPackageFragmentRoots();
            // The method returns true at the first root that is neither an archive nor external.
            // It returns false when the project is null, has no roots, or only has jar or external
            // roots; a JavaModelException is logged and also yields false.
            for (int i = 0; i < packageFragmentRoots.length; i++) {
                if (packageFragmentRoots[i].isArchive() ||
                        packageFragmentRoots[i].isExternal()) {
                    continue;
                }
                return true;
            }
            return false;
        }
        catch (JavaModelException e) {
            LogMgr.getUnhandledExceptionLogger().error(e);
            return false;
        }
	}
		
	// Creates the "src" folder and adds it to the raw classpath
	public void createDefaultSrcFolder()
	{
        IJavaProject jprj = this.getJavaProject();
        
        IProject proj = jprj.getProject();
        File projDir = proj.getLocation().toFile();
        IPath projFullPath = proj.getFullPath();
        IWorkspaceRoot root = proj.getWorkspace().getRoot();
        
        try {
        	// The path is workspace-relative, e.g. project "web1" gives "/web1/src".
        	IPath path = projFullPath.append("src/");
        	IFolder srcfolderHandle = root.getFolder(path);
		    if(!srcfolderHandle.exists()) {
		    	// The folder is created with force true and local false; mkdirs then also makes
		    	// the directory on disk.
		    	srcfolderHandle.create(true,false,null);
		    	new File(projDir, "src").mkdirs();
		    }
			//create classpath entry
	    	IClasspathEntry classPathEntry = JavaCore.newSourceEntry(path);
	    	IClasspathEntry[] classPathEntrys = getJavaProject().getRawClasspath();
	    	
	    	// The new entry goes after all existing entries, e.g. three raw entries give an array
	    	// of four with the src entry at index 3.
	    	IClasspathEntry[] entries = new IClasspathEntry[classPathEntrys.length+1];
	    	System.arraycopy(classPathEntrys,0,
	    			entries,
	                0, classPathEntrys.length);
		    entries[classPathEntrys.length] = classPathEntry;		    
		    
		    getJavaProject().setRawClasspath(entries, null);
        }
        catch (Throwable ex) {
            // Any Throwable is only logged, so if it occurs before setRawClasspath the classpath
            // is left unchanged.
            LogMgr.getUnhandledExceptionLogger().error(ex);
        }
	}
}
