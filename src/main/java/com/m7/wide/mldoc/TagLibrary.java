/*
 * Holds one tag library's identity, texts, tag definitions by name and extra-info properties. A
 * subclass supplies the descriptor reader. load has the reader parse the descriptor URL, copies
 * its answers, and then reads an extra-info properties file: first one named by an enabled plug-in
 * of the web app, else a .tlei file beside the descriptor. The static helpers go the other way,
 * from a document to its web app's library for a URL, and from a .tlei file to its .tld sibling.
 */
package com.m7.wide.mldoc;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A tag library, read from its descriptor by a {@link TagLibReader}. The web app keeps one per
 * URL.
 */
public abstract class TagLibrary implements Serializable {

    /** the extension of a tag library's extra-info file, a properties file beside it */
    private static final String EXTRA_INFO_EXTENSION = "tlei";

    private URL mUrl;

    /**
     * Not serialized; load needs it both to make the reader and to ask the plug-ins for the
     * extra-info file.
     */
    private transient WebApp mWebApp;

    private String mUniqueId;

    private String mDefaultPrefix;

    private String mDisplayName;

    private String mDescription;

    private String mImplicitAttrName;

    /**
     * Tag definitions by name, in the order the reader returned them; a later definition with the
     * same name replaces an earlier one in its first place.
     */
    private Map mTagDefinitions = new LinkedHashMap();

    /**
     * Starts as an empty Properties, so getProperties is not null before load.
     */
    private Map mProperties = new Properties();

    /**
     * For deserialization.
     */
    public TagLibrary() {
    }

    /**
     * @param url the descriptor's URL
     * @param webApp the web app the library belongs to
     */
    protected TagLibrary(URL url, WebApp webApp) {
        mUrl = url;
        mWebApp = webApp;
    }

    /**
     * Returns the library at url as the web app of a document knows it, read when first asked.
     *
     * @return the library, or null when no plug-in of the web app reads such a library
     */
    public static TagLibrary getTagLibrary(URL url, Document context) throws ConfigException {
        // Leaves caching and reading to the web app's tag-lib handler.
        return context.getWebApp().getTagLibHandler().getTagLibrary(url);
    }

    /**
     * @return the URL of the library that an extra-info file describes (the ".tld" file of the
     * same name beside it), or null when there is none
     */
    public static URL getTagLibUrlByTlei(URL tleiUrl) {
        // Works only for a URL that maps to a local file. The .tld is looked up by name in the
        // same directory and must exist as a file. Example: /lib/a.tlei gives /lib/a.tld.
        File tlei = UrlUtil.getUrlFile(tleiUrl);
        if (tlei == null) {
            return null;
        }
        File tld = new File(tlei.getParentFile(),
                            FileUtil.removeFileExtension(tlei.getName()) + ".tld");
        return tld.isFile() ? FileUtil.getFileUrl(tld) : null;
    }

    /**
     * Reads the library: its reader parses the descriptor, then the library takes the reader's
     * answers and the properties of its extra-info file.
     */
    public void load() throws ConfigException {
        // A new reader is made on every load, so each load starts from a fresh parse.
        TagLibReader reader = getTagLibReader(mWebApp);
        reader.parse(mUrl);
        mUniqueId = reader.getTagLibUniqueId();
        mDefaultPrefix = reader.getDefaultPrefix();
        mDisplayName = reader.getTagLibDisplayName();
        mDescription = reader.getTagLibDescription();
        mImplicitAttrName = reader.getImplicitAttrName();
        // The map is replaced, not cleared, so a reload drops tags the descriptor no longer has,
        // and a collection got earlier from getTagDefinitions keeps showing the old map.
        mTagDefinitions = new LinkedHashMap();
        for (Iterator iter = reader.getTagDefinitions().iterator(); iter.hasNext();) {
            TagDefinition td = (TagDefinition) iter.next();
            mTagDefinitions.put(td.getName(), td);
        }
        // Runs last because the plug-ins are asked with mUniqueId, which the reader's answer set
        // above.
        mProperties = readExtraInfo();
    }

    /**
     * Reads the library's extra-info properties: from the file a plug-in of the web app names
     * for it, else from a ".tlei" file beside the descriptor.
     */
    private Properties readExtraInfo() throws ConfigException {
        Properties props = new Properties();
        URL url = null;
        WebAppPlugin[] plugins = mWebApp.getPlugins();
        // Stops at the first enabled plug-in that returns a URL; disabled plug-ins are skipped.
        for (int i = 0; url == null && i < plugins.length; i++) {
            if (plugins[i].isEnabled()) {
                url = plugins[i].getTagLibHandler().getTagLibExtraInfoUrl(mUrl, mUniqueId, null);
            }
        }
        // Fallback: the descriptor's file name with its extension replaced by tlei, resolved
        // against the descriptor URL. A missing or non-local file means no properties, not an
        // error. Example: a.tld gives a.tlei.
        if (url == null) {
            url = UrlUtil.resolveUri(mUrl, FileUtil.removeFileExtension(UrlUtil.getUrlFileName(mUrl))
                                           + "." + EXTRA_INFO_EXTENSION);
            File file = UrlUtil.getUrlFile(url);
            if (file == null || !file.isFile()) {
                return props;
            }
        }
        // A URL from a plug-in is opened without an existence check, so a failure to read it ends
        // as a ConfigException.
        try (InputStream in = url.openStream()) {
            props.load(in);
        }
        catch (IOException ex) {
            throw new ConfigException(ex);
        }
        return props;
    }

    /**
     * Makes the reader of the library's descriptor; called each time the library is read.
     */
    protected abstract TagLibReader getTagLibReader(WebApp webApp) throws ConfigException;

    /**
     * @return the descriptor's URL
     */
    public URL getUrl() {
        return mUrl;
    }

    /**
     * @return the web app the library belongs to
     */
    public WebApp getWebApp() {
        return mWebApp;
    }

    /**
     * @return the library's unique id (its URI), or null
     */
    public String getUniqueId() {
        return mUniqueId;
    }

    /**
     * @return the definition of a tag, or null when the library has no such tag
     */
    public TagDefinition getTagDefinition(String tagName) {
        return (TagDefinition) mTagDefinitions.get(tagName);
    }

    /**
     * @return the definitions of all the library's tags
     */
    public Collection getTagDefinitions() {
        return mTagDefinitions.values();
    }

    /**
     * @return the prefix pages use by default, or null
     */
    public String getDefaultPrefix() {
        return mDefaultPrefix;
    }

    /**
     * @return the display name, or null
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * @return the description, or null
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @return the name of an attribute every tag takes without declaring it, or null
     */
    public String getImplicitAttrName() {
        return mImplicitAttrName;
    }

    /**
     * @return the properties of the library's extra-info file ("jsp.isELEnabled"…)
     */
    public Map getProperties() {
        return mProperties;
    }
}
