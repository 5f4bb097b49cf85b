/*
 * Reads plugin extension data from the platform extension registry. getConfigurationElementsFor
 * keeps only the elements of an extension point that have a given element name. The property
 * helpers then search such an array for the element whose name attribute matches, and read either
 * its value or the id of its contributor. Both property getters share findProperty, so both return
 * null for a missing name or a null array.
 */
package com.m7.wide.eclipse.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Helpers to read extensions.
 */
public class ExtensionPointUtil {

    /**
     * @return the elements named elementName of all the extensions of an extension point; empty,
     * never null
     */
    public static IConfigurationElement[] getConfigurationElementsFor(String extensionPointId,
                                                                      String elementName) {
        List elems = new ArrayList();
        IConfigurationElement[] all = Platform.getExtensionRegistry().getConfigurationElementsFor(extensionPointId);
        for (int i = 0; i < all.length; i++) {
            // Elements with other names under the same point are dropped; an unknown point or no
            // match gives an empty array.
            if (all[i].getName().equals(elementName)) {
                elems.add(all[i]);
            }
        }
        // toArray with a typed array of the exact size yields an IConfigurationElement[] rather
        // than an Object[].
        return (IConfigurationElement[]) elems.toArray(new IConfigurationElement[elems.size()]);
    }

    /**
     * @return the value of the &lt;property name=… value=…&gt; element of that name, or null
     */
    public static String getPropertyValue(IConfigurationElement[] props, String name) {
        IConfigurationElement prop = findProperty(props, name);
        // Null both for a missing property and for one without a value attribute.
        return prop == null ? null : prop.getAttribute("value");
    }

    /**
     * @return the id of the bundle contributing the property element of that name, or null
     */
    public static String getPropertyNamespaceId(IConfigurationElement[] props, String name) {
        IConfigurationElement prop = findProperty(props, name);
        return prop == null ? null : prop.getNamespaceIdentifier();
    }

    private static IConfigurationElement findProperty(IConfigurationElement[] props, String name) {
        for (int i = 0; props != null && i < props.length; i++) {
            // The first element whose name attribute matches wins; name must be non-null, while an
            // element lacking the attribute is skipped.
            if (name.equals(props[i].getAttribute("name"))) {
                return props[i];
            }
        }
        return null;
    }
}
