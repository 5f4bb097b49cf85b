/*
 * Holds message-key constants and builds resource bundle base names by joining the package name
 * that ObjectUtil.getPackageName derives from this class's name with a dot and a bundle file name.
 */
package com.m7.wide.jsp.resources;

import com.m7.util.ObjectUtil;

public class ResourceKeys  {

    public static final String VAR_INFO_FAILED = "varInfoFailed";
    public static final String TEI_CLASS_NOT_FOUND = "teiClassNotFound";
    public static final String INCLUDE_SELF_ERR = "includeSelfErr";

    private static final String RSRC_FILE_NAME = "resources";
    private static final String TLD_RSRC_FILE_NAME = "tld-resources";

    /**
     * Gives the base name of the general messages bundle; tldBaseName differs only in the file
     * name it appends.
     */
    public static String baseName()
    {
        return ObjectUtil.getPackageName(ResourceKeys.class.getName()) +
               "." + RSRC_FILE_NAME;
    }    

    public static String tldBaseName()
    {
        return ObjectUtil.getPackageName(ResourceKeys.class.getName()) +
               "." + TLD_RSRC_FILE_NAME;
    }    

    public static Class baseClass() {
        return ResourceKeys.class;
    }
}
