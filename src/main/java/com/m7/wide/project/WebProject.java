package com.m7.wide.project;

import com.m7.util.FileUtil;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * A web project: a project folder, its descriptor file and its web applications. The descriptor
 * ({@value #PROJECT_FILE_NAME} in the project folder, properties format) holds the web
 * applications (type and folder mappings) and the project's settings.
 */
public class WebProject {

    /** the name of the descriptor file in the project folder */
    public static final String PROJECT_FILE_NAME = ".webproject";

    /** setting: documents are validated */
    public static final String VALIDATION_PROP = "validation.enabled";

    /** setting: the Java code of pages is compiled when they are validated */
    public static final String COMPILE_PROP = "validation.compile";

    /** setting: JSP quotes in scriptlets are turned into Java before compiling */
    public static final String QUOTATION_PROP = "validation.compile.jspQuotation";

    private File mProjectFolder;

    private String mProjectName;

    private Properties mProperties;

    private List mWebApps = new ArrayList();

    private boolean mListening;

    /**
     * Makes the project from the content of its descriptor and makes its web applications.
     *
     * @param projectFolder the project folder
     * @param projectName the name of the project
     * @param properties the content of the descriptor
     */
    WebProject(File projectFolder, String projectName, Properties properties) {
        mProjectFolder = projectFolder.getAbsoluteFile();
        mProjectName = projectName;
        mProperties = properties;
        int count = getIntProperty("webapps", 0);
        for (int i = 0; i < count; i++) {
            String prefix = "webapp." + i + ".";
            int mappingCount = getIntProperty(prefix + "mappings", 0);
            WebAppFolderMapper.MappingInfo[] mappings =
                new WebAppFolderMapper.MappingInfo[mappingCount];
            for (int j = 0; j < mappingCount; j++) {
                mappings[j] = new WebAppFolderMapper.MappingInfo(
                    mProperties.getProperty(prefix + "mapping." + j + ".project", ""),
                    mProperties.getProperty(prefix + "mapping." + j + ".web", "/"));
            }
            mWebApps.add(WebApp.createWebApp(mProperties.getProperty(prefix + "type"), this,
                                             mappings));
        }
    }

    /**
     * Makes the content of a descriptor for one web application.
     *
     * @param mappings the folder mappings of the web application
     * @param webAppType its type
     * @return the properties, without settings
     */
    static Properties createProperties(WebAppFolderMapper.MappingInfo[] mappings,
                                       String webAppType) {
        Properties props = new Properties();
        props.setProperty("webapps", "1");
        props.setProperty("webapp.0.type", webAppType);
        props.setProperty("webapp.0.mappings", String.valueOf(mappings.length));
        for (int j = 0; j < mappings.length; j++) {
            props.setProperty("webapp.0.mapping." + j + ".project",
                              mappings[j].getProjectUri() != null ? mappings[j].getProjectUri() : "");
            props.setProperty("webapp.0.mapping." + j + ".web",
                              mappings[j].getWebUri() != null ? mappings[j].getWebUri() : "/");
        }
        return props;
    }

    /**
     * Reads a descriptor file.
     *
     * @param projectFile the file
     * @return its properties
     * @throws IOException when it cannot be read
     */
    static Properties readProperties(File projectFile) throws IOException {
        Properties props = new Properties();
        InputStream in = new FileInputStream(projectFile);
        try {
            props.load(in);
        }
        finally {
            in.close();
        }
        return props;
    }

    /**
     * @return the project folder
     */
    public File getProjectFolder() {
        return mProjectFolder;
    }

    /**
     * @return the name of the project
     */
    public String getProjectName() {
        return mProjectName;
    }

    /**
     * @return the descriptor file of the project
     */
    public File getProjectFile() {
        return new File(mProjectFolder, PROJECT_FILE_NAME);
    }

    /**
     * @return the number of web applications
     */
    public int getWebAppCount() {
        return mWebApps.size();
    }

    /**
     * @param index the index of a web application, 0 for the first
     * @return the web application
     */
    public WebApp getWebApp(int index) {
        return (WebApp) mWebApps.get(index);
    }

    /**
     * @return the workspace project whose location is the project folder, or null
     */
    public IProject getEclipseProject() {
        IWorkspaceRoot root;
        try {
            root = ResourcesPlugin.getWorkspace().getRoot();
        }
        catch (IllegalStateException ex) {
            return null;
        }
        IProject named = root.getProject(mProjectName);
        if (isAt(named)) {
            return named;
        }
        IProject[] projects = root.getProjects();
        for (int i = 0; i < projects.length; i++) {
            if (isAt(projects[i])) {
                return projects[i];
            }
        }
        return null;
    }

    /**
     * Returns a folder where a web application keeps its caches and generated files, under this
     * plug-in's state location, named after the project and the web application's root; it is
     * made when missing.
     *
     * @param webApp a web application of the project
     * @return the folder
     */
    public File getScratchFolder(WebApp webApp) {
        File base = null;
        Bundle bundle = FrameworkUtil.getBundle(WebProject.class);
        if (bundle != null) {
            IPath state = Platform.getStateLocation(bundle);
            base = state.toFile();
        }
        if (base == null) {
            base = new File(System.getProperty("java.io.tmpdir"), "webprojects");
        }
        String projectDir = mProjectName.replaceAll("[^A-Za-z0-9._-]", "_") + "_"
            + Integer.toHexString(mProjectFolder.getPath().hashCode());
        String webAppDir = "webapp_"
            + Integer.toHexString(String.valueOf(webApp.getRootUrl()).hashCode());
        File folder = new File(new File(new File(base, "projects"), projectDir), webAppDir);
        folder.mkdirs();
        return folder;
    }

    /**
     * @param key the name of a setting, e.g. {@value #QUOTATION_PROP}
     * @param def the value when the descriptor does not set it
     * @return the value of the setting
     */
    public boolean getBooleanProperty(String key, boolean def) {
        String value = mProperties.getProperty(key);
        return value != null ? Boolean.valueOf(value.trim()).booleanValue() : def;
    }

    /**
     * Starts reacting to file changes: each web application starts its plug-ins, which register
     * what they track. Later calls do nothing.
     */
    public void startListening() {
        synchronized (this) {
            if (mListening) {
                return;
            }
            mListening = true;
        }
        for (int i = 0; i < mWebApps.size(); i++) {
            getWebApp(i).startListening();
        }
    }

    /**
     * Writes the descriptor file.
     *
     * @throws IOException when it cannot be written
     */
    public synchronized void save() throws IOException {
        mProjectFolder.mkdirs();
        OutputStream out = new FileOutputStream(getProjectFile());
        try {
            mProperties.store(out, "web project " + mProjectName);
        }
        finally {
            out.close();
        }
    }

    /**
     * @return the name and the folder
     */
    public String toString() {
        return mProjectName + " (" + FileUtil.getFileUrl(mProjectFolder) + ")";
    }

    private int getIntProperty(String key, int def) {
        String value = mProperties.getProperty(key);
        try {
            return value != null ? Integer.parseInt(value.trim()) : def;
        }
        catch (NumberFormatException ex) {
            return def;
        }
    }

    private boolean isAt(IProject project) {
        if (!project.exists() || project.getLocation() == null) {
            return false;
        }
        return project.getLocation().toFile().getAbsoluteFile().toPath().normalize()
            .equals(mProjectFolder.toPath().normalize());
    }
}
