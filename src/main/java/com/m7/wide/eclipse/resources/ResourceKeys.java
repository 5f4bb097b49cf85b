/*
 * Builds bundle base names from this class's package plus a fixed file name, so the bundle files
 * must sit in the same package and move with the class.
 */
package com.m7.wide.eclipse.resources;

import com.m7.util.ObjectUtil;

/**
 * Names of the resource bundles of the Eclipse glue, which sit beside this class.
 */
public class ResourceKeys {

    private static final String RSRC_FILE_NAME = "resources";

    private static final String FACET_RSRC_FILE_NAME = "facet-resources";

    /**
     * @return the base name of the bundle of the wizards and projects: this package plus
     * ".resources"
     */
    public static String baseName() {
        // Taking the package from the class name rather than a literal keeps the base name right
        // after a package rename.
        return ObjectUtil.getPackageName(ResourceKeys.class.getName()) + "." + RSRC_FILE_NAME;
    }

    /**
     * @return the base name of the bundle of the facet library pages and operations: this
     * package plus ".facet-resources"
     */
    public static String facetBaseName() {
        return ObjectUtil.getPackageName(ResourceKeys.class.getName()) + "." + FACET_RSRC_FILE_NAME;
    }
}
