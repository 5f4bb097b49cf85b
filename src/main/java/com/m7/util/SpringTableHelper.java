/*
 * Groups a panel's components into rows in the order they were added, then sets fixed SpringLayout
 * constraints on each of them so they line up as a table. addRow must be called once per row after
 * its components were added to the panel. Every addRow must come before layout, which reads all
 * rows at once. layout makes two passes: columns fix each cell's x and width, rows fix its y and
 * height. It then gives the panel a preferred size with the same margin on the right and bottom as
 * on the left and top.
 */
package com.m7.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Lays out the components of a panel with a {@link SpringLayout} as a grid: each column as wide
 * as its widest cell, each row as high as its highest cell.
 */
public class SpringTableHelper {

    /**
     * The panel's layout must be a SpringLayout; layout casts it without a check.
     */
    private Container mPanel;

    /** the rows, each a list of its components */
    private List mRows = new ArrayList();

    /** how many of the panel's components are already in a row */
    private int mUsed;

    /**
     * @param panel a panel whose layout is a SpringLayout
     */
    public SpringTableHelper(Container panel) {
        mPanel = panel;
    }

    /**
     * Makes the last components added to the panel the next row.
     *
     * @param cellCount how many components the row has
     */
    public void addRow(int cellCount) {
        List row = new ArrayList();
        // Rows take the panel's components in order from mUsed. For example, with five components,
        // addRow(2) then addRow(3) gives rows [0, 1] and [2, 3, 4]. Asking for more components
        // than the panel has makes getComponent throw ArrayIndexOutOfBoundsException.
        for (int i = mUsed; i < mUsed + cellCount; i++) {
            row.add(mPanel.getComponent(i));
        }
        // Advanced only after the loop, so the loop bounds stay fixed while the row is built.
        mUsed += cellCount;
        mRows.add(row);
    }

    /**
     * Sets the constraints of every cell and the preferred size of the panel.
     *
     * @param initialX the left margin
     * @param initialY the top margin
     * @param xPad the space between columns
     * @param yPad the space between rows
     */
    public void layout(int initialX, int initialY, int xPad, int yPad) {
        SpringLayout layout = (SpringLayout) mPanel.getLayout();
        // The column count is that of the longest row; shorter rows leave their last columns empty
        // and are skipped below.
        int columns = 0;
        for (int r = 0; r < mRows.size(); r++) {
            columns = Math.max(columns, ((List) mRows.get(r)).size());
        }
        int x = initialX;
        for (int c = 0; c < columns; c++) {
            int width = 0;
            for (int r = 0; r < mRows.size(); r++) {
                List row = (List) mRows.get(r);
                if (c < row.size()) {
                    // A column is as wide as its widest preferred cell over all rows that reach
                    // it.
                    width = Math.max(width, ((Component) row.get(c)).getPreferredSize().width);
                }
            }
            for (int r = 0; r < mRows.size(); r++) {
                List row = (List) mRows.get(r);
                if (c < row.size()) {
                    SpringLayout.Constraints cons = layout.getConstraints((Component) row.get(c));
                    // Constant springs pin every cell, so resizing the panel neither moves nor
                    // stretches any cell.
                    cons.setX(Spring.constant(x));
                    cons.setWidth(Spring.constant(width));
                }
            }
            // After the last column, x holds the left margin plus every width and one xPad per
            // column.
            x += width + xPad;
        }
        int y = initialY;
        for (int r = 0; r < mRows.size(); r++) {
            List row = (List) mRows.get(r);
            int height = 0;
            for (int c = 0; c < row.size(); c++) {
                height = Math.max(height, ((Component) row.get(c)).getPreferredSize().height);
            }
            for (int c = 0; c < row.size(); c++) {
                SpringLayout.Constraints cons = layout.getConstraints((Component) row.get(c));
                // Every cell of a row gets the row's top and the row's height, so cells of
                // different heights fill the same band.
                cons.setY(Spring.constant(y));
                cons.setHeight(Spring.constant(height));
            }
            y += height + yPad;
        }
        // Taking off the last pad and adding the first margin again leaves a right margin equal to
        // the left one. For example, initialX 5, xPad 4 and widths 10 and 20 give x = 43 and a
        // width of 43 - 4 + 5 = 44, which is 5 + 10 + 4 + 20 + 5.
        mPanel.setPreferredSize(new Dimension(x - xPad + initialX, y - yPad + initialY));
    }
}
