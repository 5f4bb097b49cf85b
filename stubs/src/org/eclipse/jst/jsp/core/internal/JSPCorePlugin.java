/*
 * Stand-in for the JST class org.eclipse.jst.jsp.core.internal.JSPCorePlugin (JST is served by no
 * registry): the JSP core plug-in, here only its preferences of new files. Only the members the
 * plug-in uses.
 */
package org.eclipse.jst.jsp.core.internal;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Preferences;

/**
 * The JSP core plug-in and its preferences: "defaultExtension", the extension given to a new
 * JSP file named without one (default "jsp"), and "outputCodeset", the charset new JSP files are
 * written in (default "UTF-8").
 */
public class JSPCorePlugin extends Plugin {

    /** preference: the extension of new JSP files named without one */
    public static final String DEFAULT_EXTENSION = "defaultExtension";

    /** preference: the charset new JSP files are written in */
    public static final String OUTPUT_CODESET = "outputCodeset";

    private static JSPCorePlugin sDefault;

    /**
     * @return the plug-in, made on first use with the preferences' defaults set
     */
    public static synchronized JSPCorePlugin getDefault() {
        // The stub makes the plug-in itself on the first call and sets the defaults there. The
        // real plug-in is made by the platform when it is activated, and getDefault returns that
        // instance.
        if (sDefault == null) {
            sDefault = new JSPCorePlugin();
            Preferences preferences = sDefault.getPluginPreferences();
            preferences.setDefault(DEFAULT_EXTENSION, "jsp");
            preferences.setDefault(OUTPUT_CODESET, "UTF-8");
        }
        return sDefault;
    }
}
