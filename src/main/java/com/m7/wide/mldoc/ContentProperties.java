/*
 * Keeps the string properties a document's content sets in a plain map; a later setProperty with
 * the same key overwrites the earlier value.
 */
package com.m7.wide.mldoc;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties a document's content sets for itself, such as "validation.compile".
 */
public class ContentProperties {

    private Map mProperties = new HashMap();

    /**
     * Sets a property.
     */
    public void setProperty(String key, String value) {
        mProperties.put(key, value);
    }

    /**
     * @return the property's value, or null
     */
    public String getProperty(String key) {
        return (String) mProperties.get(key);
    }

    /**
     * @return true for "true", false for any other value, dflt when the property is not set
     */
    public boolean getBooleanProperty(String key, boolean dflt) {
        String value = getProperty(key);
        // Boolean.valueOf ignores case, so "TRUE" gives true while "yes" or "" give false; only a
        // missing key yields dflt.
        return value == null ? dflt : Boolean.valueOf(value).booleanValue();
    }
}
