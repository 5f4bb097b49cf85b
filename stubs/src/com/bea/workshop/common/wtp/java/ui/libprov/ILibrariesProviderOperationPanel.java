/*
 * Stand-in for a class of another product that no registry serves (its library-provider
 * framework): the panel in which a library provider's operation is set up. Only the members the
 * plug-in uses.
 */
package com.bea.workshop.common.wtp.java.ui.libprov;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The controls that edit a library provider's operation config.
 */
public interface ILibrariesProviderOperationPanel {

    /**
     * @param config the operation config the panel edits; set before {@link #createControl}
     */
    void setOperationConfig(Object config);

    /**
     * @return the operation config the panel edits
     */
    Object getOperationConfig();

    /**
     * Makes the panel's controls.
     * @param parent the composite holding them
     */
    void createControl(Composite parent);

    /**
     * @return the panel's top control, once made
     */
    Control getControl();
}
