/*
 * Builds a marker that points at a whole file by its URL.
 */
package com.m7.wide;

import com.m7.wide.webapp.WebApp;

import java.net.URL;

/**
 * A marker of a whole file.
 */
public class UrlMarker extends Marker {

    /**
     * @param url the file's URL
     * @param webApp the web app of the file
     */
    public UrlMarker(URL url, WebApp webApp) {
        super("url", webApp);
        // Stored as a string with no "offset", so WideEnv.openEditor opens the file without
        // selecting a range; a null url throws NullPointerException.
        setAttributeValue("url", url.toExternalForm());
    }
}
