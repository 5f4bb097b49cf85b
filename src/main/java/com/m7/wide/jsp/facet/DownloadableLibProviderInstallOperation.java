/*
 * Facet install step that copies the jars of the chosen library into WEB-INF/lib of the project's
 * first web app. It does nothing when the project is not a valid web project or the config yields
 * no jars. Copy failures surface as a CoreException.
 */
package com.m7.wide.jsp.facet;

import com.bea.workshop.common.wtp.java.core.libprov.IOperation;
import com.bea.workshop.common.wtp.java.core.libprov.IOperationConfig;
import com.m7.wide.eclipse.project.facet.FacetUtil;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;

public class DownloadableLibProviderInstallOperation implements IOperation
{
  /**
   * {@inheritDoc}
   */
  public void execute(IFacetedProject facetedProject, IOperationConfig rawConfig,
    IProgressMonitor monitor) throws CoreException
  {
    // see if we have to worry about this one
    WebProject webProject = FacetInstallUtil.getValidWebProject(facetedProject.getProject());
    if (webProject == null)
    {
      return;
    }

    // The cast assumes the framework passes the install config paired with this operation; any
    // other config type throws ClassCastException.
    DownloadableLibProviderInstallConfig installConfig = (DownloadableLibProviderInstallConfig)rawConfig;

    // if we don't have any jar files we can can immediately bail
    List jarFiles = installConfig.getLibraryJarFiles();
    if ((jarFiles == null) || jarFiles.isEmpty())
    {
      return;
    }

    // This static flag is passed to copyFiles and also decides whether overwritten files are
    // reported afterwards.
    boolean isNewProject = FacetUtil.NewWebProjectWizard_New;

    // copy the jars into the web-inf lib
    File destFileDir = new File(webProject.getWebApp(0).getRootUrl().getPath());
    destFileDir = new File(destFileDir, "WEB-INF/lib/");
    try
    {
      Map newVersions = FacetUtil.copyFiles(jarFiles, destFileDir, null, isNewProject);
      // Only existing projects get the overwrite report, and only when copyFiles returns a
      // non-empty map.
      if (!isNewProject && (newVersions != null) && !newVersions.isEmpty())
      {
        FacetInstallUtil.showOverwriteFiles(newVersions, webProject);
      }
    }
    catch (IOException ioEx)
    {
      IStatus errStatus = new Status(IStatus.ERROR, "org.eclipse.core.runtime", 1,
        "error copying files", ioEx);
      throw new CoreException(errStatus);
    }
  }
}
