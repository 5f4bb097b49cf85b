/*
 * Turns a new project into a dynamic web project. configure first writes an optional Java
 * compliance level into the project's own JDT options, then makes sure the first web application's
 * root holds a deployment descriptor, writing a minimal one when it is missing. setWebProject must
 * be called before configure, which reaches the project through it; the compliance level may stay
 * null. The project is refreshed last so the workspace sees any file written outside its API.
 */
package com.m7.wide.jwebapp.project;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * What makes a new web project a dynamic web project: its Java compliance level and a
 * deployment descriptor (a Servlet 2.4 WEB-INF/web.xml when its web root has none).
 */
public class DynamicWebProjectConfigurator {

    /**
     * An empty web-app declaring version "2.4", which WebAppConfigDoc.getVersion reads as rank 3,
     * so EL is enabled and taglibs belong under jsp-config.
     */
    private static final String WEB_XML_2_4 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\"\n"
        + "         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
        + "         xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee"
        + " http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd\"\n"
        + "         version=\"2.4\">\n"
        + "</web-app>\n";

    private WebProject mWebProject;

    private String mCompilerCompliance;

    /**
     * @param webProject the project to configure
     */
    public void setWebProject(WebProject webProject) {
        mWebProject = webProject;
    }

    /**
     * @return the project to configure
     */
    public WebProject getWebProject() {
        return mWebProject;
    }

    /**
     * @param level the Java compliance level ("1.8", "17"), or null to keep the workspace's
     */
    public void setCompilerCompliance(String level) {
        mCompilerCompliance = level;
    }

    /**
     * @return the Java compliance level, or null
     */
    public String getCompilerCompliance() {
        return mCompilerCompliance;
    }

    /**
     * Sets the compliance level of the Java project and writes the missing web.xml.
     *
     * @param monitor the progress monitor, or null
     * @throws CoreException when the project has no Eclipse project or web.xml cannot be written
     */
    public void configure(IProgressMonitor monitor) throws CoreException {
        IProject project = mWebProject.getEclipseProject();
        if (project == null) {
            throw new CoreException(new Status(IStatus.ERROR, "com.m7.nitrox",
                                               "no Eclipse project for " + mWebProject));
        }
        if (mCompilerCompliance != null) {
            IJavaProject javaProject = JavaCore.create(project);
            // getOptions(false) gives only the project-specific options, so the compliance
            // settings are added to those and the rest keep following the workspace.
            Map options = javaProject.getOptions(false);
            JavaCore.setComplianceOptions(mCompilerCompliance, options);
            javaProject.setOptions(options);
        }
        // Only web application 0 is given a descriptor; its root URL must map to a local file.
        File webXml = new File(UrlUtil.getUrlFile(mWebProject.getWebApp(0).getRootUrl()),
                               JavaWebApp.WEB_XML_URI);
        // An existing web.xml is never overwritten; mkdirs creates WEB-INF when it is missing.
        if (!webXml.exists()) {
            try {
                webXml.getParentFile().mkdirs();
                FileUtil.writeTextFile(webXml, WEB_XML_2_4);
            }
            catch (IOException ex) {
                throw new CoreException(new Status(IStatus.ERROR, "com.m7.nitrox",
                                                   "cannot write " + webXml, ex));
            }
        }
        // Needed because the file was written with java.io, which the workspace does not track on
        // its own.
        project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
    }
}
