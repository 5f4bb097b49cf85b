/*
 * Stand-in for a class of another product that no registry serves (its UI toolkit): a composite
 * whose enablement reaches its children. Only the members the plug-in uses.
 */
package com.bea.workshop.common.ui.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A composite that enables and disables its children with itself, so a disabled panel looks
 * disabled.
 */
public class EnhancedComposite extends Composite {

    /**
     * @param parent the parent composite
     * @param style the SWT style
     */
    public EnhancedComposite(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Enables or disables the composite and every control under it.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Control[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].setEnabled(enabled);
        }
    }
}
