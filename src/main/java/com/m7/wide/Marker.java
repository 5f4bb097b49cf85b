/*
 * Describes a place to open, as a type and string attributes tied to a web app, and opens it
 * through the installed environment. WideEnv.openEditor reads the attributes: "java.class" and
 * "java.method" for the type "java"; "url" for any other type, plus "offset" and "length" when
 * present.
 */
package com.m7.wide;

import com.m7.wide.webapp.WebApp;

import java.util.HashMap;
import java.util.Map;

/**
 * A navigation target: a type and attributes saying where. The type "java" goes to the Java
 * class "java.class" (and method "java.method"), "url" to the file "url", "element" to the
 * range "offset"/"length" of the file "url".
 */
public class Marker {

    private String mType;

    private WebApp mWebApp;

    /**
     * Attribute names to string values; setting a name again replaces its value.
     */
    private Map mAttributes = new HashMap();

    /**
     * @param type the kind of target
     * @param webApp the web app the target is looked up in
     */
    public Marker(String type, WebApp webApp) {
        mType = type;
        mWebApp = webApp;
    }

    /**
     * @return the kind of target
     */
    public String getType() {
        return mType;
    }

    /**
     * @return the web app the target is looked up in
     */
    public WebApp getWebApp() {
        return mWebApp;
    }

    /**
     * Sets an attribute of the target.
     */
    public void setAttributeValue(String name, String value) {
        // A null value is stored and reads back as null, as if the attribute were missing.
        mAttributes.put(name, value);
    }

    /**
     * @return an attribute of the target, or null
     */
    public String getAttributeValue(String name) {
        return (String) mAttributes.get(name);
    }

    /**
     * @return the marker of the place to go to: this one, unless the target must first be
     * looked up
     */
    public Marker getLocation() {
        return this;
    }

    /**
     * Opens an editor at the target.
     */
    public void open() {
        // The place is looked up through getLocation, and a null result opens nothing.
        Marker location = getLocation();
        if (location != null) {
            // WideEnv.getEnv() is null until an environment has been constructed, so open needs
            // one first. "offset" and "length" must then parse as integers for the range to be
            // selected.
            WideEnv.getEnv().openEditor(location);
        }
    }
}
