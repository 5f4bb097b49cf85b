/*
 * Stand-in for a class of another product that no registry serves (its UI toolkit): a hyperlink
 * that looks like one. Only the members the plug-in uses.
 */
package com.bea.workshop.common.ui.widgets;

import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * A forms hyperlink, underlined and in the platform's link color, for plain (non-form) dialogs
 * and pages.
 */
public class EnhancedHyperlink extends Hyperlink {

    /**
     * @param parent the parent composite
     * @param style the SWT style
     */
    public EnhancedHyperlink(Composite parent, int style) {
        super(parent, style);
        setUnderlined(true);
        setForeground(JFaceColors.getHyperlinkText(getDisplay()));
    }
}
