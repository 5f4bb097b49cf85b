/*
 * Caches the tag libraries of one web application and hands their creation and tag lookups to its
 * plug-ins. getTagLibrary asks the plug-ins in the order WebApp.getPlugins returns them, loads the
 * first library one makes, and keeps it under the URL's string form. tagLibChanged drops cached
 * entries, so the next getTagLibrary call builds them afresh. The two cache methods share the
 * instance lock, while the marker lookups use no cache and take no lock.
 */
package com.m7.wide.webapp;

import com.m7.wide.ConfigException;
import com.m7.wide.Marker;
import com.m7.wide.mldoc.TagLibrary;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The tag libraries of one web application: each is made by the first enabled plug-in that knows
 * its format, loaded, and kept per URL until it changes.
 */
public class WebAppTagLibHandler {

    private WebApp mWebApp;

    /** URL string to the loaded TagLibrary */
    private Map mTagLibs = new HashMap();

    /**
     * @param webApp the web application
     */
    public WebAppTagLibHandler(WebApp webApp) {
        mWebApp = webApp;
    }

    /**
     * Returns the loaded tag library of a URL. It is made by the first enabled plug-in (in
     * priority order) whose handler makes one, loaded, and kept until
     * {@link #tagLibChanged(URL)}.
     *
     * @param url the URL of the tag library
     * @return the library, or null when no plug-in makes one for that URL
     * @throws ConfigException when the library cannot be read
     */
    public synchronized TagLibrary getTagLibrary(URL url) throws ConfigException {
        if (url == null) {
            return null;
        }
        // Keyed by the URL text, so a later tagLibChanged must pass the same spelling to drop the
        // entry.
        String key = url.toExternalForm();
        TagLibrary lib = (TagLibrary) mTagLibs.get(key);
        if (lib != null) {
            return lib;
        }
        WebAppPlugin[] plugins = mWebApp.getPlugins();
        // Stops at the first plug-in whose handler returns a library; disabled plug-ins and
        // plug-ins without a handler are passed over.
        for (int i = 0; i < plugins.length && lib == null; i++) {
            if (plugins[i].isEnabled() && plugins[i].getTagLibHandler() != null) {
                lib = plugins[i].getTagLibHandler().createTagLibrary(url);
            }
        }
        if (lib == null) {
            return null;
        }
        // Loaded before it is cached, so when load throws ConfigException nothing is kept and the
        // next call tries again.
        lib.load();
        mTagLibs.put(key, lib);
        return lib;
    }

    /**
     * A tag library changed: its loaded copy is dropped, to be loaded again on next use.
     *
     * @param url the URL of the library; null when the change touches an unknown number of
     * libraries (class path, web.xml), which drops them all
     */
    public synchronized void tagLibChanged(URL url) {
        if (url == null) {
            mTagLibs.clear();
        }
        else {
            mTagLibs.remove(url.toExternalForm());
        }
    }

    /**
     * @param tagLib a tag library
     * @param tagName the name of one of its tags
     * @return where the tag is defined, from the first plug-in that knows; null when none does
     */
    public Marker getTagMarker(TagLibrary tagLib, String tagName) {
        WebAppPlugin[] plugins = mWebApp.getPlugins();
        // Unlike getTagLibrary, this asks every plug-in that has a handler, enabled or not.
        for (int i = 0; i < plugins.length; i++) {
            PluginTagLibHandler handler = plugins[i].getTagLibHandler();
            Marker marker = handler != null ? handler.getTagMarker(tagLib, tagName) : null;
            if (marker != null) {
                return marker;
            }
        }
        return null;
    }

    /**
     * @param tagLib a tag library
     * @param tagName the name of one of its tags
     * @param attrName the name of an attribute of the tag
     * @return where the attribute is defined, from the first plug-in that knows; null when none
     * does
     */
    public Marker getTagAttrMarker(TagLibrary tagLib, String tagName, String attrName) {
        WebAppPlugin[] plugins = mWebApp.getPlugins();
        for (int i = 0; i < plugins.length; i++) {
            PluginTagLibHandler handler = plugins[i].getTagLibHandler();
            Marker marker = handler != null ? handler.getTagAttrMarker(tagLib, tagName, attrName)
                : null;
            if (marker != null) {
                return marker;
            }
        }
        return null;
    }
}
