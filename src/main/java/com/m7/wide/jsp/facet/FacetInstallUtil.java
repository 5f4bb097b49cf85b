/*
 * Static helpers shared by the JSP facet install and uninstall operations, with no state kept
 * between calls. They map an Eclipse project to its WebProject, enabling AppXRay to create one
 * when needed. They also run the overwrite-files dialog on the UI thread and pass its IOException
 * back to the caller. updateWebXml merges entries from a source web.xml into the app's web.xml
 * through addWebXmlTags, addWelcomeFileTags and insertTagBefore, so that only entries missing from
 * the destination are added. facetInstalled defers plugin notification and a clean build until the
 * next change to the faceted project.
 */
package com.m7.wide.jsp.facet;

import com.bea.workshop.common.util.ValidateEditUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.m7.util.MutableObjectRef;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.project.facet.FacetUtil;
import com.m7.wide.eclipse.project.facet.OverwriteFilesDialog;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.jwebapp.config.WebAppConfigDoc;
import com.m7.wide.jwebapp.project.facet.WebProjectAppXRayEnabler;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.xml.XmlDocumentUtil;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IFacetedProjectListener;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

public class FacetInstallUtil
{
    /**
     * The FacetUtil.NewWebProjectWizard_New flag chooses between two lookups. Otherwise the
     * project manager is queried by the project's file-system folder. Either lookup may return
     * null.
     */
    public static WebProject getValidWebProject( IProject project ) throws CoreException
    {
        if( FacetUtil.NewWebProjectWizard_New )
            return FacetUtil.getWebProject( project );
        
        File projectFolder = project.getLocation( ).toFile( );
        return ProjectManager.getProjectManager( ).getProject( projectFolder );
    }
    
    /**
     * Ensures that an Eclipse IProject has a corresponding valid WebProject,
     * enabling AppXRay on the project if none exists yet.
     * @param project - the Eclipse project
     */
    public static WebProject ensureValidWebProject( IProject project ) throws CoreException
    {
        WebProject webProject = getValidWebProject( project );
        // Enabling is tried only when no WebProject exists, enabler requests are not being ignored
        // and the workbench is running. The lookup is then repeated, and it may still return null.
        if( webProject == null &&
            ! WebProjectAppXRayEnabler.isIgnoreEnablerRequest( ) &&
            PlatformUI.isWorkbenchRunning( ) )
        {
            enableAppXRay( project );
            webProject = getValidWebProject( project );
        }

        return webProject;
    }

    private static void enableAppXRay( IProject project ) throws CoreException
    {
        // Enabling is skipped for a project that yields no faceted project. A null enabler is
        // reported as a CoreException.
        IFacetedProject facetedProject = ProjectFacetsManager.create( project );
        if( facetedProject != null )
        {
            WebProjectAppXRayEnabler enabler = WebProjectAppXRayEnabler.getInstance( true );
            if( enabler == null )
            {
                IStatus status = new Status( IStatus.ERROR,
                                             "org.eclipse.core.runtime",
                                             1,
                                             "error enabling AppXRay",
                                             null );
                throw new CoreException( status );
            }
            enabler.enableAppXRay( facetedProject, null );
        }
    }
    
    /**
     * syncExec cannot carry a checked exception out of the Runnable. Any IOException from
     * overwriteSelectedFiles is therefore stored in exceptionRef and rethrown on the calling
     * thread. overwriteSelectedFiles runs after open returns, whatever button was pressed.
     */
    public static void showOverwriteFiles( final Map map, WebProject webProject )
                       throws IOException
    {
        final MutableObjectRef exceptionRef = new MutableObjectRef( );
        Runnable showModalDialog = new Runnable( )
        {
            public void run( )
            {
                Shell shell = Display.getDefault( ).getActiveShell( );
                OverwriteFilesDialog dialog = new OverwriteFilesDialog( shell, map );
                dialog.open( );
                try
                {
                    dialog.overwriteSelectedFiles( );
                }
                catch( IOException e )
                {
                    exceptionRef.setObject( e );
                }
            }
        };
        
        // syncExec blocks until run has finished, so exceptionRef is final by the time it is
        // checked.
        Display.getDefault( ).syncExec( showModalDialog );
        if( exceptionRef.getObject( ) != null )
            throw (IOException)exceptionRef.getObject( );
    }
    
    /**
     * Any exception while loading, merging or writing is logged and not rethrown. In that case the
     * destination web.xml may be left unwritten.
     */
    public static void updateWebXml( URL srcWebXmlUrl, JavaWebApp webApp )
    {
        URL destWebXmlUrl = webApp.resolveUri( "WEB-INF/web.xml" );
        File destWebXmlFile = UrlUtil.getUrlFile( destWebXmlUrl );
        
        // Write access is checked only for an existing file. A failed check is only logged, and
        // the merge still proceeds.
        if( destWebXmlFile.exists( ) )
        {
            IFile[] filesToEdit = ResourcesPlugin.getWorkspace( ).getRoot( ).findFilesForLocationURI( destWebXmlFile.toURI( ) );
            IStatus editStatus = ValidateEditUtil.validateEdit( filesToEdit );
            if( ! editStatus.isOK( ) )
                LoggingService.logError( "com.m7.nitrox.jsp", editStatus.getMessage( ) );
        }

        try
        {
            WebAppConfigDoc srcWebXml
                = (WebAppConfigDoc)DocumentFactory.createDocument( "text/xml/webapp-config",
                                                                   webApp );
            // The source document is filled from the given URL, while the destination is created
            // straight from the app's own web.xml URL.
            srcWebXml.setText( srcWebXmlUrl );
        
            WebAppConfigDoc destWebXml
                = (WebAppConfigDoc)DocumentFactory.createDocument( destWebXmlUrl,
                                                                   webApp );
            
            addWebXmlTags( srcWebXml.getContextParams( ),
                           WebAppConfigDoc.getContextParamsParentPath( ),
                           destWebXml );
            addWebXmlTags( srcWebXml.getServlets( ),
                           WebAppConfigDoc.getServletsParentPath( ),
                           destWebXml );
            addWebXmlTags( srcWebXml.getServletMappings( ),
                           WebAppConfigDoc.getServletMappingsParentPath( ),
                           destWebXml );
            // Unlike the other categories, the taglib parent path comes from the destination
            // document instance rather than a static path.
            addWebXmlTags( srcWebXml.getTagLibs( ),
                           destWebXml.getTagLibsParentPath( ),
                           destWebXml );
            addWebXmlTags( srcWebXml.getListeners( ),
                           WebAppConfigDoc.getListenersParentPath( ),
                           destWebXml );
            addWebXmlTags( srcWebXml.getFilters( ),
                           WebAppConfigDoc.getFiltersParentPath( ),
                           destWebXml );
            addWebXmlTags( srcWebXml.getFilterMappings( ),
                           WebAppConfigDoc.getFilterMappingsParentPath( ),
                           destWebXml );
            // New welcome files are placed ahead of the destination's current first welcome-file
            // entry.
            addWelcomeFileTags( srcWebXml.getWelcomeFiles( ),
                                destWebXml,
                                destWebXml.getFirstWelcomeFile( ) );
        
            // The merged document is serialized and written back to the same file it was loaded
            // from. The host project manager is then told the file changed.
            byte[] bytes = DocumentUtil.getDocSourceBytes( destWebXml );
            WideEnv.getEnv( ).setFileContent( UrlUtil.getUrlFile( destWebXmlUrl ),
                                              new ByteArrayInputStream( bytes ) );
            
            WideEnv.getEnv( ).getHostProjectMgr( ).fireFileModified(
                    webApp.getProject( ).getProjectFolder( ),
                    webApp.getProject( ).getProjectName( ),
                    destWebXmlFile, null );
        }
        catch( Exception ex )
        {
            LogMgr.getUnhandledExceptionLogger( ).error( "FacetInstallUtil.updateWebXml", ex );
        }
    }
    
    /**
     * The work is deferred: a listener is registered and runs on the next change event of the
     * faceted project. If creating the faceted project fails, the error is logged and nothing is
     * registered.
     */
    public static void facetInstalled( IProject project, 
                                       WebAppPlugin[] plugins,
                                       IProgressMonitor monitor,
                                       boolean isNew )
    {
        IFacetedProject facetedProject;
        try
        {
            facetedProject = ProjectFacetsManager.create( project );
        }
        catch( CoreException e )
        {
            LogMgr.getUnhandledExceptionLogger( ).error( "FacetInstallUtil.facetInstalled", e );
            return;
        }
        
        if( facetedProject != null )
        {
            IFacetedProjectListener listener = new IFacetedProjectListener( )
            {
                public void projectChanged( )
                {
                    // Removing the listener first makes it a one-shot, so later facet changes do
                    // not notify the plugins again.
                    facetedProject.removeListener( this );

                    for( int i = 0; i < plugins.length; i++ )
                    {
                        plugins[ i ].configurationChanged( );
                    }
                    
                    // Only an existing project (isNew false) gets a clean build of the named
                    // builder, reported through 99 ticks of the caller's monitor. A build failure
                    // is logged.
                    if( ! isNew )
                    {
                        try
                        {
                            project.build( IncrementalProjectBuilder.CLEAN_BUILD,
                                           "com.m7.nitrox.nitroxbuilder",
                                           null,
                                           new SubProgressMonitor( monitor, 99 ) );
                        }
                        catch( CoreException e )
                        {
                            LogMgr.getUnhandledExceptionLogger( ).error( "FacetInstallUtil.facetInstalled", e );
                        }
                    }
                }
            };
            facetedProject.addListener( listener );
        }
    }
    
    /**
     * Refreshes the project folder so that files changed by a facet version change are picked up.
     * The method does nothing when there is no valid WebProject.
     */
    public static void facetVersionChanged( IProject project ) throws CoreException
    {
        WebProject webProject = getValidWebProject( project );
        if( webProject == null )
            return;
        
        WideEnv.getEnv( ).refreshPath( webProject.getProjectFolder( ) );
    }
    
    /**
     * The parent path is created only when there are tags to add. Each source tag that findSameTag
     * cannot match under the parent is appended as a clone, so tags already present are never
     * duplicated.
     */
    private static void addWebXmlTags( List tags, String parentPath, Document destDoc )
    {
        if( tags == null || tags.isEmpty( ) )
            return;
        
        TagElem parent = XmlDocumentUtil.ensureTagPath( destDoc, parentPath );
        for( Iterator iter = tags.iterator( ); iter.hasNext( ); )
        {
            TagElem srcTag = (TagElem) iter.next( );
            
            // look for an equivalent tag in the destination web.xml
            TagElem destTag = XmlDocumentUtil.findSameTag( srcTag, parent );
            if( destTag == null )
            {
                XmlDocumentUtil.insertTag( (TagElem)srcTag.clone( ),
                                           parent,
                                           null );
            }
        }
    }
    
    private static void addWelcomeFileTags( List tags, Document destDoc, TagElem refTag )
    {
        if( tags == null || tags.isEmpty( ) )
            return;

        String parentPath = WebAppConfigDoc.getWelcomeFilesParentPath( );
        TagElem parent = XmlDocumentUtil.ensureTagPath( destDoc, parentPath );
        // The child count is read once before the loop. If the parent starts empty, every new tag
        // is appended in source order; for example, [index.jsp, index.html] gives [index.jsp,
        // index.html]. Otherwise each new tag goes before refTag, so existing [home.jsp] plus
        // source [a, b] gives [a, b, home.jsp].
        int parentChildrenCount = parent.getChildrenCount( );
        for( Iterator iter = tags.iterator( ); iter.hasNext( ); )
        {
            TagElem srcTag = (TagElem) iter.next( );
            
            // look for an equivalent tag in the destination web.xml
            TagElem destTag = XmlDocumentUtil.findSameTag( srcTag, parent );
            if( destTag == null )
            {
                // If there are no other tags, no need to insert before something
                if( parentChildrenCount == 0 )
                    XmlDocumentUtil.insertTag( (TagElem)srcTag.clone( ), parent, null );
                else
                    insertTagBefore( (TagElem)srcTag.clone( ), parent, refTag );
            }
        }
    }
    
    private static void insertTagBefore( TagElem srcTag,
                                         TagElem parentTag,
                                         TagElem refTag )
    {
        // The tag is wrapped in a DocFragmentElem for insertChildBefore. The assertion requires
        // refTag to be null or a child that parentTag has adopted.
        DocFragmentElem fragment = new DocFragmentElem( srcTag );
        
        assert (refTag == null || (refTag.isAdopted( ) && refTag.getParent( ) == parentTag));
        parentTag.insertChildBefore( fragment, refTag );
    }
}
