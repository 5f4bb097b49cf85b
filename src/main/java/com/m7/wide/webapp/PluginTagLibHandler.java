/*
 * Resolves tag libraries for a single plug-in by reading its metadata: the URLs offered per
 * document type, the library for a namespace URI, and extra-info files by unique id. Only the
 * per-type URL lists are cached, in a map that serves as its own lock. pluginConfigurationChanged
 * empties that map and has the web application's handler drop its loaded libraries. The hooks that
 * need to know a library format return null at this level.
 */
package com.m7.wide.webapp;

import com.m7.wide.Marker;
import com.m7.wide.mldoc.TagLibrary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The tag-library resolution of one web-application plug-in. This base serves the tag libraries
 * the plug-in's metadata lists; plug-ins subclass it for their own kinds of libraries.
 */
public class PluginTagLibHandler {

    /**
     * Set once in the constructor; every lookup reads the plug-in's metadata again, except the
     * per-type URL lists that are cached.
     */
    private WebAppPlugin mPlugin;

    /** document type to the list of URLs of the libraries the metadata lists for it */
    private Map mAvailableUrls = new HashMap();

    /**
     * @param plugin the plug-in
     */
    public PluginTagLibHandler(WebAppPlugin plugin) {
        mPlugin = plugin;
    }

    /**
     * @return the plug-in
     */
    public WebAppPlugin getPlugin() {
        return mPlugin;
    }

    /**
     * @param docType a document type
     * @return the URLs of the tag libraries offered to documents of that type: here, those the
     * plug-in's metadata lists for it
     */
    public Collection getAvailableTagLibUrls(String docType) {
        // The map itself is the lock, so lookups and clearing exclude each other without holding
        // the handler's or the plug-in's monitor.
        synchronized (mAvailableUrls) {
            Collection urls = (Collection) mAvailableUrls.get(docType);
            if (urls == null) {
                // Whatever the metadata gives is cached as it is, an empty collection included;
                // the copy below needs a collection, so the metadata is expected never to give
                // null.
                urls = mPlugin.getMetaData().getTagLibUrls(docType);
                mAvailableUrls.put(docType, urls);
            }
            // Each call returns a new copy, so a caller can change it without touching the cached
            // list.
            return new ArrayList(urls);
        }
    }

    /**
     * @param docType a document type
     * @param nameSpace an XML namespace URI
     * @param schemaLocation the schema location given with it, or null
     * @return the URL of the tag library of that namespace: here, the library the plug-in's
     * metadata lists under that URI; null when there is none
     */
    public URL getTagLibUrlFromNameSpace(String docType, String nameSpace, String schemaLocation) {
        // A null namespace gives no library without asking the metadata.
        if (nameSpace == null) {
            return null;
        }
        // schemaLocation plays no part at this level; the lookup uses the document type and the
        // namespace URI only.
        return mPlugin.getMetaData().getTagLibUrlByUri(docType, nameSpace);
    }

    /**
     * @param url the URL of a tag library
     * @return the tag library of that URL, not loaded yet, or null when the plug-in does not know
     * its format (the base knows none)
     */
    public TagLibrary createTagLibrary(URL url) {
        return null;
    }

    /**
     * Drops the caches of the handler and the web application's loaded tag libraries. Subclasses
     * drop theirs and call it.
     */
    public void pluginConfigurationChanged() {
        synchronized (mAvailableUrls) {
            // Cleared under the same monitor as the lookup, so a lookup already running finishes
            // before the lists are emptied.
            mAvailableUrls.clear();
        }
        WebApp webApp = mPlugin.getWebApp();
        // A plug-in with no web application only clears its own cache.
        if (webApp != null) {
            // Called with null rather than a particular library, since a configuration change may
            // touch any of them.
            webApp.getTagLibHandler().tagLibChanged(null);
        }
    }

    /**
     * @param tagLib a tag library
     * @param tagName the name of one of its tags
     * @return where the tag is defined, or null when the plug-in does not know the library (the
     * base knows none)
     */
    public Marker getTagMarker(TagLibrary tagLib, String tagName) {
        return null;
    }

    /**
     * @param tagLib a tag library
     * @param tagName the name of one of its tags
     * @param attrName the name of an attribute of the tag
     * @return where the attribute is defined, or null when the plug-in does not know the library
     * (the base knows none)
     */
    public Marker getTagAttrMarker(TagLibrary tagLib, String tagName, String attrName) {
        return null;
    }

    /**
     * @param tagLibUrl the URL of a tag library
     * @param tagLibUniqueId its unique id (URI), or null
     * @param docType the type of the document using it
     * @return the URL of the library's extra-info file: here, the one the plug-in's metadata
     * ships for that unique id; null when there is none
     */
    public URL getTagLibExtraInfoUrl(URL tagLibUrl, String tagLibUniqueId, String docType) {
        // Without a unique id the metadata is not asked; tagLibUrl and docType are not used by
        // this lookup.
        if (tagLibUniqueId == null) {
            return null;
        }
        return mPlugin.getMetaData().getTagLibExtraInfoUrl(tagLibUniqueId);
    }
}
