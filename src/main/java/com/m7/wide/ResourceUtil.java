/*
 * Fetches texts from resource bundles by base name and key, and fills their placeholders with
 * MessageFormat.
 */
package com.m7.wide;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks up the texts of resource bundles.
 */
public class ResourceUtil {

    /**
     * @return the text of a key of a bundle
     */
    public String getMessage(String baseName, String key) {
        // Uses the default locale. A missing bundle or key throws MissingResourceException.
        return ResourceBundle.getBundle(baseName).getString(key);
    }

    /**
     * @return the text of a key of a bundle with its {0}, {1}… replaced by the arguments, as
     * {@link MessageFormat} does
     */
    public String getMessage(String baseName, String key, Object... args) {
        // With only two arguments Java picks the plain overload, so "{0}" stays in the text.
        // MessageFormat treats a single quote as an escape, so an apostrophe in the text must be
        // written twice. For example, "Cannot read {0}" with "a.tld" gives "Cannot read a.tld".
        return MessageFormat.format(getMessage(baseName, key), args);
    }
}
