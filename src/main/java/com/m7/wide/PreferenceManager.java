/*
 * Reads and writes boolean preferences in the instance-scope preference node of a fixed name,
 * saving after each write.
 */
package com.m7.wide;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The user's lasting preferences, kept in the workspace's preferences of the plug-in.
 */
public class PreferenceManager {

    /**
     * The node is obtained once, when the manager is made, and used for every read and write.
     */
    private IEclipsePreferences mNode = InstanceScope.INSTANCE.getNode("com.m7.nitrox");

    /**
     * @return the preference's value, or def when it was never set
     */
    public boolean getBoolean(String key, boolean def) {
        return mNode.getBoolean(key, def);
    }

    /**
     * Sets a preference and saves the preferences.
     */
    public void setBoolean(String key, boolean value) {
        mNode.putBoolean(key, value);
        try {
            // Flushing after each put saves the value at once instead of at shutdown.
            mNode.flush();
        }
        catch (BackingStoreException ex) {
            // A failed save is logged; the value stays set in memory for the rest of the session.
            LogMgr.getUnhandledExceptionLogger().error("PreferenceManager.setBoolean: " + key, ex);
        }
    }
}
