/*
 * Gives Swing components of form editors a shared white background and a shared title color.
 */
package com.m7.wide;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * The look of form editors: white panels with dark blue titles.
 */
public class FormUIManager {

    /** the color of form titles */
    public static final Color TITLE_COLOR = new Color(0x1c, 0x36, 0x7a);

    /**
     * Gives a component the form look: an opaque white background.
     */
    public void adapt(JComponent c) {
        c.setBackground(Color.WHITE);
        // Without opacity the background color would not be painted and the parent would show
        // through.
        c.setOpaque(true);
    }
}
