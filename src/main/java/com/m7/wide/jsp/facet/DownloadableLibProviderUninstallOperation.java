/*
 * Removes the library jars chosen for uninstall from the web application's WEB-INF/lib folder.
 * execute resolves the project's WebProject and invalidates the class loader of its first web app.
 * It then reads the selected jar names from the uninstall config and deletes each matching file.
 * The first delete that fails stops the loop with a CoreException. The config passed in must be a
 * DownloadableLibProviderUninstallConfig.
 */
package com.m7.wide.jsp.facet;

import com.bea.workshop.common.wtp.java.core.libprov.IOperation;
import com.bea.workshop.common.wtp.java.core.libprov.IOperationConfig;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;

public class DownloadableLibProviderUninstallOperation
            implements IOperation
{
    public void execute( IFacetedProject facetedProject,
                         IOperationConfig config,
                         IProgressMonitor monitor ) throws CoreException
    {
        // A null result means there is no valid web project, and the operation returns without
        // touching any files.
        WebProject webProject = FacetInstallUtil.getValidWebProject( facetedProject.getProject( ) );
        
        if( webProject == null )
            return;

        ((JavaWebApp) webProject.getWebApp( 0 )).invalidateAppClassLoader( );
        
        // Any other config type fails here with a ClassCastException.
        DownloadableLibProviderUninstallConfig uninstallConfig
            = (DownloadableLibProviderUninstallConfig) config;
        List jarNames = uninstallConfig.getSelectedJarNames( );
        if( jarNames == null || jarNames.isEmpty( ) )
            return;
        
        // The lib folder is resolved from the path of the first web app's root URL. For example, a
        // root URL whose path is /ws/app/WebContent gives /ws/app/WebContent/WEB-INF/lib.
        File webAppRootDir = new File( webProject.getWebApp( 0 ).getRootUrl( ).getPath( ) );
        File destLibDir = new File( webAppRootDir, "WEB-INF/lib/" );
        
        for( Iterator iter = jarNames.iterator( ); iter.hasNext( ); )
        {
            String jarName = (String) iter.next( );
            
            File deleteFile = new File( destLibDir, jarName );
            // Names with no matching file are skipped silently, so jars that were already removed
            // cause no error.
            if( deleteFile.exists( ) )
            {
                boolean ok = deleteFile.delete( );
                // A failed delete throws at once: jars earlier in the list stay deleted and later
                // ones are not attempted.
                if( !ok )
                {
                    String message = JSPResourceUtil.getInstance( ).getMessage(
                                         ResourceKeys.facetBaseName(),
                                         "library.uninstall.error.delete",
                                         deleteFile.getAbsolutePath( ) );
                    
                    IStatus status = new Status( IStatus.ERROR,
                                                 "org.eclipse.core.runtime",
                                                 1,
                                                 message,
                                                 null );
                    throw new CoreException( status );
                }
            }
        }
    }
}
