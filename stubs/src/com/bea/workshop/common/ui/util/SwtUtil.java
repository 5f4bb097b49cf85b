/*
 * Stand-in for a class of another product that no registry serves (its UI toolkit): short
 * makers of SWT grid layouts and layout data. Only the members the plug-in uses.
 */
package com.bea.workshop.common.ui.util;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;

/**
 * Grid layouts and grid data in one call.
 */
public class SwtUtil {

    /**
     * @return a grid layout of that many columns and margins
     */
    public static GridLayout glayout(int numColumns, int marginWidth, int marginHeight) {
        GridLayout layout = new GridLayout(numColumns, false);
        layout.marginWidth = marginWidth;
        layout.marginHeight = marginHeight;
        return layout;
    }

    /**
     * @return grid data filling and grabbing both ways
     */
    public static GridData gdfill() {
        return new GridData(GridData.FILL, GridData.FILL, true, true);
    }

    /**
     * @return gd, indented by indent pixels
     */
    public static GridData gdhindent(GridData gd, int indent) {
        gd.horizontalIndent = indent;
        return gd;
    }
}
