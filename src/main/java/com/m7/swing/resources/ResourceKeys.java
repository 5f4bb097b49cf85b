/*
 * Holds no state; baseClass only names the class beside which the shared Swing images are looked
 * up.
 */
package com.m7.swing.resources;

/**
 * Anchor of the images shared by the Swing components (folder.gif…), which sit beside this class.
 */
public class ResourceKeys {

    /**
     * @return the class the Swing images are loaded relative to
     */
    public static Class baseClass() {
        return ResourceKeys.class;
    }
}
