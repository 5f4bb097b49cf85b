/*
 * Stand-in for a class of another product that no registry serves: the messages of a class,
 * looked up in the bundle "messages" of the class's package. Only the members the plug-in uses.
 */
package com.bea.workshop.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the messages of a class: the resource bundle "messages" of its package (e.g.
 * a/b/messages.properties for a.b.C), loaded through the class's loader. A missing bundle or key
 * gives the key (and the argument) itself.
 */
public class ResourceLoader {

    private Class mOwner;

    /**
     * @param owner the class whose package holds the bundle
     */
    public ResourceLoader(Class owner) {
        mOwner = owner;
    }

    /**
     * @param key a key of the bundle
     * @return its text, or the key when there is none
     */
    public String resource(String key) {
        String text = lookup(key);
        return text != null ? text : key;
    }

    /**
     * @param key a key of the bundle
     * @param arg the value of {0}
     * @return the text with its argument, as {@link MessageFormat} formats it; the key and the
     * argument when there is no text
     */
    public String resource(String key, Object arg) {
        String text = lookup(key);
        return text != null ? MessageFormat.format(text, new Object[] {arg}) : key + ": " + arg;
    }

    private String lookup(String key) {
        try {
            String name = mOwner.getName();
            int dot = name.lastIndexOf('.');
            String baseName = (dot < 0 ? "" : name.substring(0, dot + 1)) + "messages";
            return ResourceBundle.getBundle(baseName, Locale.getDefault(), mOwner.getClassLoader())
                .getString(key);
        }
        catch (MissingResourceException ex) {
            return null;
        }
    }
}
