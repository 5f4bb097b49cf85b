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
            if (all[i].getName().equals(elementName)) {
                elems.add(all[i]);
            }
        }
        return (IConfigurationElement[]) elems.toArray(new IConfigurationElement[elems.size()]);
    }
}
