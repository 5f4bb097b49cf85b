/*
 * Provides type lookup and web.xml access for a Java web application and keeps both current as
 * files change. Configuration state sits under mConfigLock: getAppConfig parses web.xml again when
 * the file or its time or length differs from what was read, and makes an empty document when
 * there is no file. Type state sits under mTypeLock: getDataType normalizes the name, and
 * resolveClass tries descriptor arrays, primitives, qualified names and imports. Every lookup ends
 * in loadClass, which lazily makes one shared loader and remembers misses. fileChanged drops the
 * loader and both caches for relevant class, jar or class-path changes, and tells the plug-ins
 * when web.xml appears or goes away.
 */
package com.m7.wide.jwebapp;

import com.bea.workshop.common.util.classloader.JarClassLoader;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.FileChangeNotifier;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.jwebapp.config.WebAppConfigDoc;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;
import com.m7.wide.webapp.WebAppPlugin;

import java.io.File;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Java EE web application: a web.xml configuration, classes and jars under WEB-INF and the Java
 * class path of its project. Its types are the Java classes seen through them.
 */
public class JavaWebApp extends WebApp implements FileChangeNotifier.ChangeListener {

    /** the type of the Java web applications */
    public static final String WEB_APP_TYPE = "com.m7.webapp.java";

    /** the doc type of web.xml documents */
    public static final String CONFIG_DOC_TYPE = "text/xml/webapp-config";

    /** the URI of the configuration file */
    public static final String WEB_XML_URI = "WEB-INF/web.xml";

    /**
     * Maps primitive names such as "int" to their classes, since Class.forName does not load
     * primitives by name.
     */
    private static final Map sPrimitives = new HashMap();

    static {
        Class[] primitives = {boolean.class, byte.class, char.class, short.class, int.class,
                              long.class, float.class, double.class, void.class};
        for (int i = 0; i < primitives.length; i++) {
            sPrimitives.put(primitives[i].getName(), primitives[i]);
        }
    }

    private final Object mConfigLock = new Object();

    private WebAppConfigDoc mAppConfig;

    /** the file the configuration was read from, null for an empty configuration */
    private File mAppConfigFile;

    /**
     * Together with the length, compared by isAppConfigCurrent, so a rewrite that keeps the time
     * but changes the size is still noticed.
     */
    private long mAppConfigModified;

    private long mAppConfigLength;

    /**
     * Java monitors are reentrant, so the lock does not stop the same thread from asking for the
     * configuration while it is being parsed; this flag does.
     */
    private boolean mLoadingAppConfig;

    private final Object mTypeLock = new Object();

    /** the loader of the types, kept open while their classes are used */
    private JarClassLoader mTypeLoader;

    /** class name to its DataType */
    private Map mTypes = new HashMap();

    /** class names that the loader does not find */
    private Set mMissingClasses = new HashSet();

    /**
     * @param project the project of the web application
     * @param mappings the project folders of the web application and their web URIs
     */
    public JavaWebApp(WebProject project, WebAppFolderMapper.MappingInfo[] mappings) {
        super(WEB_APP_TYPE, project, mappings);
        // The extensions are tracked for every file, not only this application's; fileChanged
        // filters the events.
        FileChangeNotifier.trackExtension("jar", this);
        FileChangeNotifier.trackExtension("class", this);
        FileChangeNotifier.trackExtension("classpath", this);
        // Every URL the mapper returns for web.xml is tracked, not only the one resolveUri picks.
        URL[] webXmlUrls = getFolderMapper().resolveUriMultiple(WEB_XML_URI, false);
        for (int i = 0; i < webXmlUrls.length; i++) {
            FileChangeNotifier.track(webXmlUrls[i], this);
        }
    }

    /**
     * Returns the configuration of the web application: WEB-INF/web.xml, parsed again when the
     * file changed since it was read, or an empty configuration document when there is none.
     *
     * @return the configuration
     */
    public WebAppConfigDoc getAppConfig() {
        // the plug-ins read the configuration when they start: start them outside the lock
        getPlugins();
        synchronized (mConfigLock) {
            URL url = resolveUri(WEB_XML_URI);
            File file = UrlUtil.getUrlFile(url);
            // A URL that names no regular file, for instance a missing one, is treated like having
            // no web.xml.
            if (file != null && !file.isFile()) {
                file = null;
            }
            // The cached document is kept while the same file, or still no file, has the same time
            // and length.
            if (mAppConfig != null && isAppConfigCurrent(file)) {
                return mAppConfig;
            }
            if (mLoadingAppConfig) {
                // asked again while the document is being made
                return mAppConfig != null ? mAppConfig : createEmptyConfig();
            }
            mLoadingAppConfig = true;
            try {
                WebAppConfigDoc config = null;
                if (file != null) {
                    config = loadConfig(url);
                    // Time and length are recorded even when loadConfig returned null, so the
                    // empty configuration is then kept until the file changes again.
                    mAppConfigModified = file.lastModified();
                    mAppConfigLength = file.length();
                }
                mAppConfig = config != null ? config : createEmptyConfig();
                mAppConfigFile = file;
            }
            finally {
                // Clearing the flag in finally keeps a failed parse from making every later call
                // return the old or empty configuration.
                mLoadingAppConfig = false;
            }
            return mAppConfig;
        }
    }

    /**
     * Makes a class loader over WEB-INF/classes, the jars of WEB-INF/lib and the Java class path
     * of the project; its parent is this plug-in's loader. Each call makes a new loader, which
     * the caller closes.
     *
     * @return the loader
     */
    public JarClassLoader getAppClassLoader() {
        // Each call makes a separate loader; the one used for types is made by loadClass and kept
        // until invalidateAppClassLoader.
        return new JarClassLoader(getAppClassPathUrls(), JavaWebApp.class.getClassLoader());
    }

    /**
     * Closes the loader of the types and forgets the types, so that jars can be deleted and the
     * types are looked up again.
     */
    public void invalidateAppClassLoader() {
        synchronized (mTypeLock) {
            if (mTypeLoader != null) {
                // Closing releases the loader's jar files.
                mTypeLoader.close();
                mTypeLoader = null;
            }
            // Both caches go with the loader: cached types hold classes of the closed loader, and
            // names missed before may now be found.
            mTypes.clear();
            mMissingClasses.clear();
        }
    }

    /**
     * @return the class path of the web application: the WEB-INF/classes folders, the jars of the
     * WEB-INF/lib folders, then the Java class path of the project (its system libraries left out)
     */
    public URL[] getAppClassPathUrls() {
        // A LinkedHashSet keeps the order classes, lib jars, project class path, which decides
        // which copy of a class wins, and drops duplicate URLs.
        Set urls = new LinkedHashSet();
        URL[] webInfs = getFolderMapper().getWebInfUrls(true);
        for (int i = 0; i < webInfs.length; i++) {
            File webInf = UrlUtil.getUrlFile(webInfs[i]);
            File classes = new File(webInf, "classes");
            if (classes.isDirectory()) {
                urls.add(FileUtil.getFileUrl(classes));
            }
            List jars = FileUtil.getFiles(new File(webInf, "lib"), ".jar", false);
            // Sorting by path gives a stable jar order, since a folder listing has no set order.
            Collections.sort(jars);
            for (int j = 0; j < jars.size(); j++) {
                urls.add(FileUtil.getFileUrl((File) jars.get(j)));
            }
        }
        WideEnv env = WideEnv.getEnv();
        // Without an environment or host project manager, only the WEB-INF entries are used.
        if (env != null && env.getHostProjectMgr() != null) {
            urls.addAll(env.getHostProjectMgr().getProjectClassPathUrls(
                getProject().getProjectFolder(), false));
        }
        return (URL[]) urls.toArray(new URL[urls.size()]);
    }

    /**
     * Resolves a Java type name through the class path of the web application. Accepted: fully
     * qualified names (nested classes with '.' or '$'), primitives, arrays ("int[]", "[I"), names
     * with type arguments (dropped), and simple names resolved against the imports ("a.b.C",
     * "a.b.*"), java.lang and the default package.
     *
     * @param typeName the name
     * @param importedTypeNames the imports, or null
     * @return the type; for null or "" the unspecified type; unknown when it does not resolve
     */
    public DataType getDataType(String typeName, List importedTypeNames) {
        if (typeName == null || typeName.trim().length() == 0) {
            return DataType.getUnspecifiedType();
        }
        // "java.util.List<String>" is resolved as "java.util.List".
        String name = dropTypeArguments(typeName.trim());
        synchronized (mTypeLock) {
            Class cls = resolveClass(name, importedTypeNames);
            if (cls == null) {
                // The unknown type keeps the trimmed original name, type arguments included.
                return DataType.createUnknownType(typeName.trim());
            }
            // Keyed by binary name, so "java.util.Map.Entry" and "java.util.Map$Entry" share one
            // JavaDataType.
            DataType type = (DataType) mTypes.get(cls.getName());
            if (type == null) {
                type = new JavaDataType(cls);
                mTypes.put(cls.getName(), type);
            }
            return type;
        }
    }

    /**
     * Reacts to the changes of files: a class, a jar or a class-path file of the project makes the
     * types be looked up again; web.xml appearing or going away makes the plug-ins re-read their
     * configuration.
     */
    public void fileChanged(URL url, int changeKind) {
        String fileName = UrlUtil.getUrlFileName(url);
        File file = UrlUtil.getUrlFile(url);
        if (fileName.endsWith(".class") || fileName.endsWith(".jar")
            || fileName.endsWith(".classpath")) {
            // Any .classpath file drops the types; a class or jar does so only inside the project
            // folder or when it is one of the type loader's URLs.
            if (fileName.endsWith(".classpath") || isInProject(file) || isOnClassPath(url)) {
                invalidateAppClassLoader();
            }
        }
        // Only creation or deletion is acted on here; edits are picked up by getAppConfig's time
        // and length check.
        if (fileName.equals("web.xml") && changeKind != FileChangeNotifier.CHANGED
            && getFolderMapper().isInWebApp(url)) {
            WebAppPlugin[] plugins = getPlugins();
            for (int i = 0; i < plugins.length; i++) {
                plugins[i].configurationChanged();
            }
        }
    }

    private boolean isAppConfigCurrent(File file) {
        if (file == null || mAppConfigFile == null) {
            // Both null means there is still no web.xml; exactly one null means the file appeared
            // or went away.
            return file == null && mAppConfigFile == null;
        }
        return file.equals(mAppConfigFile) && file.lastModified() == mAppConfigModified
            && file.length() == mAppConfigLength;
    }

    private WebAppConfigDoc loadConfig(URL url) {
        try {
            Document doc = DocumentFactory.createDocument(url, this);
            // The factory can make another kind of document for the URL; that case is logged and
            // an empty configuration is returned.
            if (doc instanceof WebAppConfigDoc) {
                return (WebAppConfigDoc) doc;
            }
            LogMgr.getUnhandledExceptionLogger().error(
                url + " was not read as a web application configuration but as " + doc);
            WebAppConfigDoc config = createEmptyConfig();
            if (config != null) {
                config.setText(url);
            }
            return config;
        }
        catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error("JavaWebApp.getAppConfig: " + url, ex);
            // Null lets getAppConfig fall back to an empty configuration.
            return null;
        }
    }

    private WebAppConfigDoc createEmptyConfig() {
        try {
            return (WebAppConfigDoc) DocumentFactory.createDocument(CONFIG_DOC_TYPE, this);
        }
        catch (DocumentException ex) {
            LogMgr.getUnhandledExceptionLogger().error("JavaWebApp.createEmptyConfig", ex);
            return null;
        }
    }

    private boolean isInProject(File file) {
        if (file == null) {
            return false;
        }
        // Path.startsWith compares whole name elements, so "/p/app2" is not inside "/p/app";
        // normalize removes "." and ".." first.
        return file.getAbsoluteFile().toPath().normalize().startsWith(
            getProject().getProjectFolder().getAbsoluteFile().toPath().normalize());
    }

    private boolean isOnClassPath(URL url) {
        synchronized (mTypeLock) {
            if (mTypeLoader == null) {
                return false;
            }
            URL[] urls = mTypeLoader.getURLs();
            for (int i = 0; i < urls.length; i++) {
                // Comparing the string forms avoids URL.equals, which can resolve host names.
                if (urls[i].toExternalForm().equals(url.toExternalForm())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * "java.util.Map<String, List<String>>" gives "java.util.Map".
     */
    private static String dropTypeArguments(String name) {
        if (name.indexOf('<') < 0) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        // Characters inside any depth of angle brackets are dropped: "Map<K, List<V>>[]" gives
        // "Map[]".
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '<') {
                depth++;
            }
            else if (c == '>') {
                depth--;
            }
            else if (depth == 0) {
                sb.append(c);
            }
        }
        // trim removes a space that stood before the first '<'.
        return sb.toString().trim();
    }

    private Class resolveClass(String name, List imports) {
        // All whitespace goes, so "int [ ]" becomes "int[]".
        name = name.replaceAll("\\s+", "");
        int dims = 0;
        // Each trailing "[]" adds a dimension: "int[][]" gives "int" and 2.
        while (name.endsWith("[]")) {
            name = name.substring(0, name.length() - 2);
            dims++;
        }
        // A varargs suffix counts as one dimension: "String..." becomes String[].
        if (name.endsWith("...")) {
            name = name.substring(0, name.length() - 3);
            dims++;
        }
        Class cls;
        // Descriptor forms such as "[I" or "[Ljava.lang.String;" go straight to Class.forName,
        // which accepts them.
        if (name.startsWith("[")) {
            cls = loadClass(name);
        }
        else if (sPrimitives.containsKey(name)) {
            cls = (Class) sPrimitives.get(name);
        }
        else if (name.indexOf('.') >= 0) {
            cls = loadQualified(name);
            // With the import "java.util.Map", "Map.Entry" fails as a qualified name, then Map
            // resolves and "java.util.Map$Entry" is loaded.
            if (cls == null) {
                // "Map.Entry": the first part may be a simple name of the imports
                int dot = name.indexOf('.');
                Class outer = resolveSimple(name.substring(0, dot), imports);
                if (outer != null) {
                    cls = loadClass(outer.getName() + "$" + name.substring(dot + 1).replace('.', '$'));
                }
            }
        }
        else {
            cls = resolveSimple(name, imports);
        }
        if (cls == null || dims == 0) {
            return cls;
        }
        // void has no array type, so "void[]" resolves to nothing and becomes an unknown type.
        if (cls == void.class) {
            return null;
        }
        // An array with dims zero lengths is made only for its class: int with 2 dimensions gives
        // int[][].
        return Array.newInstance(cls, new int[dims]).getClass();
    }

    private Class resolveSimple(String name, List imports) {
        if (imports != null) {
            for (Iterator iter = imports.iterator(); iter.hasNext(); ) {
                String imp = String.valueOf(iter.next()).trim();
                // Single-type imports come first and match on the last segment: "java.util.Map"
                // matches "Map", while "a.b.XMap" does not, because of the leading dot.
                if (!imp.endsWith(".*") && (imp.equals(name) || imp.endsWith("." + name))) {
                    Class cls = loadQualified(imp);
                    if (cls != null) {
                        return cls;
                    }
                }
            }
            // On-demand imports follow in list order: "a.b.*" tries "a.b." plus the name, and the
            // first class found wins.
            for (Iterator iter = imports.iterator(); iter.hasNext(); ) {
                String imp = String.valueOf(iter.next()).trim();
                if (imp.endsWith(".*")) {
                    Class cls = loadQualified(imp.substring(0, imp.length() - 1) + name);
                    if (cls != null) {
                        return cls;
                    }
                }
            }
        }
        // java.lang is tried before the default package.
        Class cls = loadClass("java.lang." + name);
        return cls != null ? cls : loadClass(name);
    }

    /**
     * Loads "a.b.C.D" as it is, else as the nested classes "a.b.C$D", "a.b$C$D"...
     */
    private Class loadQualified(String name) {
        Class cls = loadClass(name);
        String nested = name;
        int dot = nested.lastIndexOf('.');
        // The loop continues the sequence down to "a$b$C$D" and stops when no dot is left before
        // the current one.
        while (cls == null && dot > 0) {
            nested = nested.substring(0, dot) + "$" + nested.substring(dot + 1);
            cls = loadClass(nested);
            dot = nested.lastIndexOf('.', dot - 1);
        }
        return cls;
    }

    private Class loadClass(String name) {
        // A name missed once is not tried again until invalidateAppClassLoader clears the set;
        // callers hold mTypeLock while the set and loader are used.
        if (mMissingClasses.contains(name)) {
            return null;
        }
        if (mTypeLoader == null) {
            mTypeLoader = getAppClassLoader();
        }
        try {
            // Passing false loads classes without running their static initializers.
            return Class.forName(name, false, mTypeLoader);
        }
        catch (ClassNotFoundException ex) {
            mMissingClasses.add(name);
        }
        catch (LinkageError ex) {
            mMissingClasses.add(name);
        }
        return null;
    }
}
