/*
 * Ties a web project to a folder mapper, a tag-library handler and a lazily built array of
 * plug-ins. The constructor makes the mapper and the handler at once. The plug-ins are made on the
 * first getPlugins call, which startListening forces, from the metadata registered for the
 * web-application type, and are kept afterwards. URI and URL questions go to the mapper, and
 * implicit variables are merged from the enabled plug-ins. Subclasses resolve type names, and
 * createWebApp picks the subclass.
 */
package com.m7.wide.webapp;

import com.m7.wide.LogMgr;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.project.WebProject;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One web application of a web project: its plug-ins, the mapping between its web URIs and the
 * project's files, its types and its tag libraries.
 */
public abstract class WebApp {

    private String mWebAppType;

    private WebProject mProject;

    private WebAppFolderMapper mFolderMapper;

    private WebAppTagLibHandler mTagLibHandler;

    /** the plug-ins in priority order; null until first asked for */
    private WebAppPlugin[] mPlugins;

    /**
     * @param webAppType the type of the web application, e.g. "com.m7.webapp.java"
     * @param project the project of the web application
     * @param mappings the project folders of the web application and their web URIs
     */
    protected WebApp(String webAppType, WebProject project,
                     WebAppFolderMapper.MappingInfo[] mappings) {
        mWebAppType = webAppType;
        mProject = project;
        // project must not be null, since its folder is read here to build the mapper.
        mFolderMapper = new WebAppFolderMapper(project.getProjectFolder(), mappings);
        // The handler is given this before construction ends; the type, the project and the mapper
        // are already set by then.
        mTagLibHandler = new WebAppTagLibHandler(this);
    }

    /**
     * Makes a web application of a given type.
     *
     * @param webAppType the type; {@value JavaWebApp#WEB_APP_TYPE} gives a {@link JavaWebApp}
     * @param project the project of the web application
     * @param mappings the project folders of the web application and their web URIs
     * @return the web application
     * @throws IllegalArgumentException for an unknown type
     */
    public static WebApp createWebApp(String webAppType, WebProject project,
                                      WebAppFolderMapper.MappingInfo[] mappings) {
        // Only one type is known; calling equals on the constant means a null type reaches the
        // exception.
        if (JavaWebApp.WEB_APP_TYPE.equals(webAppType)) {
            return new JavaWebApp(project, mappings);
        }
        throw new IllegalArgumentException("unknown web application type: " + webAppType);
    }

    /**
     * @return the type of the web application
     */
    public String getWebAppType() {
        return mWebAppType;
    }

    /**
     * @return the project of the web application
     */
    public WebProject getProject() {
        return mProject;
    }

    /**
     * @return the mapping between web URIs and the project's folders
     */
    public WebAppFolderMapper getFolderMapper() {
        return mFolderMapper;
    }

    /**
     * @return the file: URL of the web content root, ending with "/"
     */
    public URL getRootUrl() {
        return mFolderMapper.getRootUrl();
    }

    /**
     * @param uri a URI relative to the web root ("WEB-INF/web.xml", "/WEB-INF/tags/")
     * @return its URL under the mapped folders (the existing one when several hold it), or null
     */
    public URL resolveUri(String uri) {
        return mFolderMapper.resolveUri(uri);
    }

    /**
     * @param url the URL of a file or folder of the web application
     * @return its web URI ("/WEB-INF/tags/a.tag"), or null when it lies outside
     */
    public String makeAbsoluteUri(URL url) {
        return mFolderMapper.makeAbsoluteUri(url);
    }

    /**
     * @return the tag libraries of the web application
     */
    public WebAppTagLibHandler getTagLibHandler() {
        return mTagLibHandler;
    }

    /**
     * Returns the plug-ins, in priority order. The first call makes them from the metadata
     * registered for the type of the web application, then initializes each; a plug-in that
     * cannot be made is logged and left out.
     *
     * @return the plug-ins
     */
    public synchronized WebAppPlugin[] getPlugins() {
        if (mPlugins == null) {
            // The plug-ins keep the order of this array, and getPlugin and getImplicitVars both
            // rely on that order for priority.
            WebAppPluginMetaData[] mds = WebAppPluginMetaData.getMetaDataForWebAppType(mWebAppType);
            List plugins = new ArrayList(mds.length);
            for (int i = 0; i < mds.length; i++) {
                try {
                    plugins.add(mds[i].createPlugin(this));
                }
                catch (Exception ex) {
                    LogMgr.getUnhandledExceptionLogger().error(
                        "cannot make the web-app plug-in " + mds[i], ex);
                }
                catch (LinkageError ex) {
                    LogMgr.getUnhandledExceptionLogger().error(
                        "cannot make the web-app plug-in " + mds[i], ex);
                }
            }
            // set before the plug-ins start: they may ask for each other
            mPlugins = (WebAppPlugin[]) plugins.toArray(new WebAppPlugin[plugins.size()]);
            // Only RuntimeException is caught here; a plug-in whose start fails stays in the
            // array, while one that could not be made was left out.
            for (int i = 0; i < mPlugins.length; i++) {
                try {
                    // Java monitors are reentrant, so a plug-in that calls getPlugins or getPlugin
                    // from initPlugin on this thread gets the array at once instead of starting a
                    // second build.
                    mPlugins[i].initPlugin();
                }
                catch (RuntimeException ex) {
                    LogMgr.getUnhandledExceptionLogger().error(
                        "cannot start the web-app plug-in " + mPlugins[i].getMetaData(), ex);
                }
            }
        }
        return mPlugins;
    }

    /**
     * @param pluginType a plug-in type id, e.g. "com.m7.webapp.plugin.jsp"
     * @return the plug-in of that type, enabled or not, or null
     */
    public WebAppPlugin getPlugin(String pluginType) {
        WebAppPlugin[] plugins = getPlugins();
        for (int i = 0; i < plugins.length; i++) {
            // A null pluginType matches no plug-in, since equals(null) is false.
            if (plugins[i].getMetaData().getPluginType().equals(pluginType)) {
                return plugins[i];
            }
        }
        return null;
    }

    /**
     * Resolves a type name.
     *
     * @param typeName a fully qualified or simple type name
     * @param importedTypeNames the imports it is resolved against ("a.b.C", "a.b.*"), or null
     * @return the type; never null: isUnknown() is true when the name does not resolve
     */
    public abstract DataType getDataType(String typeName, List importedTypeNames);

    /**
     * @param scriptId the id of a scripting language, e.g. "el-expression"
     * @return the implicit variables of that language offered by the enabled plug-ins, a map of
     * name to {@link Variable} (a name offered twice keeps the first plug-in's); never null
     */
    public Map getImplicitVars(String scriptId) {
        // A HashMap, so the result has no set order even though plug-ins are visited in priority
        // order.
        Map vars = new HashMap();
        WebAppPlugin[] plugins = getPlugins();
        for (int i = 0; i < plugins.length; i++) {
            // Disabled plug-ins are skipped here, while getPlugin still returns them.
            if (!plugins[i].isEnabled()) {
                continue;
            }
            Map pluginVars = plugins[i].getImplicitVars(scriptId);
            // A null map from a plug-in is skipped, although the default plug-in returns an empty
            // one.
            if (pluginVars == null) {
                continue;
            }
            for (Iterator iter = pluginVars.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                // containsKey rather than a plain put keeps the earlier plug-in's entry: if the
                // first and third plug-ins both offer "param", the first one's variable is kept.
                if (!vars.containsKey(entry.getKey())) {
                    vars.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return vars;
    }

    /**
     * Starts reacting to file changes: makes and starts the plug-ins, which register what they
     * track.
     */
    public void startListening() {
        // The result is discarded; later calls do nothing new, because the plug-in array is built
        // only once and never reset.
        getPlugins();
    }

    /**
     * @return the type and the root URL
     */
    public String toString() {
        return mWebAppType + " " + getRootUrl();
    }
}
