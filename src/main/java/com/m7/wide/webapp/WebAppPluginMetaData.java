/*
 * Discovers and describes the web-application plug-ins registered as properties files.
 * getAllMetaData loads every metadata file once, lazily and under the class lock. It checks the
 * three required keys, sorts by priority then type, and keeps the array for the life of the class,
 * which the static lookups then filter. Each instance answers from its Properties: plain keys for
 * identity, and the numbered "tagLib." and "tagLibExtraInfo." groups for shipped files resolved
 * against the metadata folder URL. createPlugin instantiates the plug-in class by reflection
 * through the owning bundle.
 */
package com.m7.wide.webapp;

import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The registered description of a web-application plug-in. Each plug-in has a metadata folder in
 * this bundle (or one of its fragments) holding a {@value #PROPERTIES_FILE} file beside the
 * resource files the plug-in ships. Its keys:
 * <ul>
 * <li>{@code type} the plug-in type id, e.g. "com.m7.webapp.plugin.jsp" (required)</li>
 * <li>{@code class} the plug-in class, with a public (WebAppPluginMetaData, WebApp) constructor
 * (required)</li>
 * <li>{@code webAppType} the type of web application it serves, e.g. "com.m7.webapp.java"
 * (required)</li>
 * <li>{@code priority} its rank among the plug-ins of a web application, lower first (default
 * 100)</li>
 * <li>{@code facet} the id of the project facet that enables it (optional)</li>
 * <li>{@code param.<name>} a configuration parameter</li>
 * <li>{@code tagLibExtraInfo.<n>.uri} and {@code tagLibExtraInfo.<n>.file} the extra-info file
 * (relative to the metadata folder) of the tag library of that unique id</li>
 * <li>{@code tagLib.<n>.file}, {@code tagLib.<n>.uri}, {@code tagLib.<n>.docTypes} a tag library
 * the plug-in ships (file relative to the metadata folder), its namespace URI, and the comma list
 * of document types it is offered to (all when absent)</li>
 * </ul>
 */
public class WebAppPluginMetaData {

    /** the name of the metadata file in a plug-in's metadata folder */
    public static final String PROPERTIES_FILE = "webapp-plugin.properties";

    /**
     * Used when priority is missing or not an integer.
     */
    private static final int DEFAULT_PRIORITY = 100;

    /** the metadata of every registered plug-in, in priority order; null until loaded */
    private static WebAppPluginMetaData[] sAllMetaData;

    /**
     * When null, createPlugin falls back to Class.forName; loadAll always passes the bundle it
     * searched.
     */
    private Bundle mBundle;

    private URL mUrl;

    /**
     * Read on every getter call, so each getter trims and defaults its own value.
     */
    private Properties mProperties;

    /**
     * @param bundle the bundle that holds the metadata and the plug-in class
     * @param url the URL of the metadata folder, ending with "/"
     * @param properties the content of the metadata file
     */
    public WebAppPluginMetaData(Bundle bundle, URL url, Properties properties) {
        mBundle = bundle;
        mUrl = url;
        mProperties = properties;
    }

    /**
     * @return the metadata of every registered plug-in, in priority order
     */
    public static synchronized WebAppPluginMetaData[] getAllMetaData() {
        // Loaded once; unreadable or incomplete files are left out, and the result is kept even
        // when empty.
        if (sAllMetaData == null) {
            sAllMetaData = loadAll();
        }
        return sAllMetaData;
    }

    /**
     * @param facetId the id of a project facet
     * @return the metadata of the plug-in that facet enables, or null
     */
    public static WebAppPluginMetaData getMetaDataByFacetId(String facetId) {
        WebAppPluginMetaData[] all = getAllMetaData();
        for (int i = 0; i < all.length; i++) {
            // A null facet id matches nothing, and plug-ins without a facet key are never matched
            // because getFacetId returns null for them.
            if (facetId != null && facetId.equals(all[i].getFacetId())) {
                return all[i];
            }
        }
        return null;
    }

    /**
     * @param webAppType a web-application type, e.g. "com.m7.webapp.java"
     * @return the metadata of the plug-ins serving that type, in priority order
     */
    public static WebAppPluginMetaData[] getMetaDataForWebAppType(String webAppType) {
        WebAppPluginMetaData[] all = getAllMetaData();
        List result = new ArrayList();
        for (int i = 0; i < all.length; i++) {
            // Filtering the sorted array keeps priority order; loadAll has already dropped entries
            // with an empty webAppType.
            if (all[i].getWebAppType().equals(webAppType)) {
                result.add(all[i]);
            }
        }
        return (WebAppPluginMetaData[]) result.toArray(new WebAppPluginMetaData[result.size()]);
    }

    /**
     * @return the URL of the metadata folder, ending with "/"; the plug-in's resources resolve
     * against it
     */
    public URL getUrl() {
        return mUrl;
    }

    /**
     * @return the plug-in type id
     */
    public String getPluginType() {
        // A missing key gives "" rather than null, which is how loadAll detects an incomplete
        // file.
        return mProperties.getProperty("type", "").trim();
    }

    /**
     * @return the name of the plug-in class
     */
    public String getPluginClassName() {
        return mProperties.getProperty("class", "").trim();
    }

    /**
     * @return the type of web application the plug-in serves
     */
    public String getWebAppType() {
        return mProperties.getProperty("webAppType", "").trim();
    }

    /**
     * @return the id of the project facet that enables the plug-in, or null
     */
    public String getFacetId() {
        String facet = mProperties.getProperty("facet");
        // A blank value counts as absent.
        return facet != null && facet.trim().length() > 0 ? facet.trim() : null;
    }

    /**
     * @return the rank of the plug-in among the plug-ins of a web application, lower first
     */
    public int getPriority() {
        String priority = mProperties.getProperty("priority");
        if (priority != null) {
            try {
                // Example: " 20 " gives 20, while "high" is logged and gives 100.
                return Integer.parseInt(priority.trim());
            }
            catch (NumberFormatException ex) {
                // Logged on every call, since the value is parsed anew each time.
                LogMgr.getUnhandledExceptionLogger().error(
                    "bad priority of web-app plug-in " + getPluginType() + ": " + priority);
            }
        }
        return DEFAULT_PRIORITY;
    }

    /**
     * @param name the name of a configuration parameter
     * @return its value, or null
     */
    public String getParamValue(String name) {
        // Example: the key "param.mode" holds the value of the parameter "mode".
        return mProperties.getProperty("param." + name);
    }

    /**
     * @param tagLibUniqueId the unique id (URI) of a tag library
     * @return the URL of the extra-info file the plug-in ships for it, or null
     */
    public URL getTagLibExtraInfoUrl(String tagLibUniqueId) {
        // Example: "tagLibExtraInfo.1.uri" and "tagLibExtraInfo.1.file" form the entry
        // "tagLibExtraInfo.1."; an entry missing either key is skipped, and the first match in
        // sorted prefix order wins.
        List entries = getEntries("tagLibExtraInfo.");
        for (int i = 0; i < entries.size(); i++) {
            String prefix = (String) entries.get(i);
            String uri = mProperties.getProperty(prefix + "uri");
            String file = mProperties.getProperty(prefix + "file");
            if (uri != null && file != null && uri.trim().equals(tagLibUniqueId)) {
                // The file is relative to the metadata folder, which is why mUrl has to end with
                // "/".
                return UrlUtil.resolveUri(mUrl, file.trim());
            }
        }
        return null;
    }

    /**
     * @param docType a document type
     * @return the URLs of the tag libraries the plug-in ships for that document type
     */
    public List getTagLibUrls(String docType) {
        List urls = new ArrayList();
        List entries = getEntries("tagLib.");
        for (int i = 0; i < entries.size(); i++) {
            String prefix = (String) entries.get(i);
            // Entries without a file, or not offered to the document type, are left out.
            URL url = getTagLibUrl(prefix, docType);
            if (url != null) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * @param docType a document type
     * @param uri the namespace URI of a tag library
     * @return the URL of the tag library the plug-in ships under that URI for that document
     * type, or null
     */
    public URL getTagLibUrlByUri(String docType, String uri) {
        List entries = getEntries("tagLib.");
        for (int i = 0; i < entries.size(); i++) {
            String prefix = (String) entries.get(i);
            String libUri = mProperties.getProperty(prefix + "uri");
            // Only entries with this URI are tried, and one not offered to the document type does
            // not stop the search for another with the same URI.
            if (libUri != null && libUri.trim().equals(uri)) {
                URL url = getTagLibUrl(prefix, docType);
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    /**
     * Makes the plug-in for a web application: its class through the bundle of the metadata, its
     * (WebAppPluginMetaData, WebApp) constructor.
     *
     * @param webApp the web application
     * @return the new plug-in, not initialized yet
     * @throws Exception when the class cannot be loaded or made
     */
    public WebAppPlugin createPlugin(WebApp webApp) throws Exception {
        // Loading through the bundle uses that bundle's class loader, which is how plug-in classes
        // in the bundle are found.
        Class cls = mBundle != null ? mBundle.loadClass(getPluginClassName())
            : Class.forName(getPluginClassName());
        // A public constructor taking exactly (WebAppPluginMetaData, WebApp) is required; an
        // exception thrown inside it reaches the caller wrapped in InvocationTargetException.
        Constructor ctor = cls.getConstructor(new Class[] {WebAppPluginMetaData.class, WebApp.class});
        return (WebAppPlugin) ctor.newInstance(new Object[] {this, webApp});
    }

    /**
     * @return the plug-in type and the metadata URL
     */
    public String toString() {
        return getPluginType() + " (" + mUrl + ")";
    }

    /**
     * @return the URL of the "tagLib.n." entry if it is offered to the document type, else null
     */
    private URL getTagLibUrl(String prefix, String docType) {
        String file = mProperties.getProperty(prefix + "file");
        if (file == null) {
            return null;
        }
        // With no docTypes key, or a null document type, the library is offered to every type.
        String docTypes = mProperties.getProperty(prefix + "docTypes");
        if (docTypes != null && docType != null) {
            boolean offered = false;
            // Example: docTypes "jsp, tagx" offers the library to "tagx" because each name is
            // trimmed.
            String[] types = docTypes.split(",");
            for (int i = 0; i < types.length; i++) {
                offered |= types[i].trim().equals(docType);
            }
            if (!offered) {
                return null;
            }
        }
        return UrlUtil.resolveUri(mUrl, file.trim());
    }

    /**
     * @return the distinct "name.n." prefixes of the numbered entries of a group, sorted
     */
    private List getEntries(String group) {
        List prefixes = new ArrayList();
        for (Enumeration e = mProperties.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            // The group "tagLib." does not catch "tagLibExtraInfo." keys, since those have no dot
            // right after "tagLib".
            if (key.startsWith(group)) {
                // Searching from the end of the group finds the dot after the number, so
                // "tagLib.3.file" gives "tagLib.3."; a key with no further dot gives -1 and is
                // skipped.
                int dot = key.indexOf('.', group.length());
                if (dot > 0) {
                    String prefix = key.substring(0, dot + 1);
                    if (!prefixes.contains(prefix)) {
                        prefixes.add(prefix);
                    }
                }
            }
        }
        // The sort is by string, so "tagLib.10." comes before "tagLib.2.".
        Collections.sort(prefixes);
        return prefixes;
    }

    /**
     * Reads the metadata files of this bundle and its fragments.
     */
    private static WebAppPluginMetaData[] loadAll() {
        List all = new ArrayList();
        Bundle bundle = FrameworkUtil.getBundle(WebAppPluginMetaData.class);
        // The search is recursive over the bundle; when the class does not come from a bundle,
        // getBundle returns null and no plug-ins are found.
        Enumeration entries = bundle != null
            ? bundle.findEntries("/", PROPERTIES_FILE, true) : null;
        while (entries != null && entries.hasMoreElements()) {
            URL entry = (URL) entries.nextElement();
            try {
                Properties props = new Properties();
                InputStream in = entry.openStream();
                try {
                    props.load(in);
                }
                finally {
                    in.close();
                }
                // Resolving "./" against the file's URL gives the folder holding it, ending with
                // "/".
                URL folder = new URL(entry, "./");
                try {
                    // Turns the bundle's internal URL into a file: or jar: URL where it can; on
                    // failure the bundle URL is kept.
                    folder = FileLocator.resolve(folder);
                }
                catch (IOException ex) {
                    // the bundle's own URL serves as well
                }
                WebAppPluginMetaData md = new WebAppPluginMetaData(bundle, folder, props);
                // Incomplete files are logged and skipped rather than failing the whole load.
                if (md.getPluginType().length() == 0 || md.getPluginClassName().length() == 0
                    || md.getWebAppType().length() == 0) {
                    LogMgr.getUnhandledExceptionLogger().error(
                        "web-app plug-in metadata without type, class or webAppType: " + entry);
                    continue;
                }
                all.add(md);
            }
            catch (IOException ex) {
                // An unreadable file is logged and skipped; the other files still load.
                LogMgr.getUnhandledExceptionLogger().error("cannot read " + entry, ex);
            }
        }
        WebAppPluginMetaData[] result =
            (WebAppPluginMetaData[]) all.toArray(new WebAppPluginMetaData[all.size()]);
        Arrays.sort(result, new Comparator() {
            public int compare(Object a, Object b) {
                WebAppPluginMetaData ma = (WebAppPluginMetaData) a;
                WebAppPluginMetaData mb = (WebAppPluginMetaData) b;
                // Lower priority comes first; equal priorities fall back to the type id, so the
                // order does not depend on search order.
                int diff = ma.getPriority() - mb.getPriority();
                return diff != 0 ? diff : ma.getPluginType().compareTo(mb.getPluginType());
            }
        });
        return result;
    }
}
