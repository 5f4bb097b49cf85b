/*
 * Stand-in for a class of another product that no registry serves (its library-provider
 * framework): the facet wizard page of a version change, showing the panels of the facet's
 * library provider. Only the members the plug-in uses.
 */
package com.bea.workshop.common.wtp.java.ui.libprov;

import com.bea.workshop.common.wtp.java.core.libprov.LibrariesFacetConfig;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The libraries page of a facet version change: the library provider's panels, then what a
 * subclass puts beneath them.
 */
public class LibrariesFacetVersionChangePage extends LibrariesFacetInstallPage {

    /**
     * @param config the {@link LibrariesFacetConfig} of the version change; the page is titled
     * with its facet
     */
    public void setConfig(Object config) {
        super.setConfig(config);
        String label = getConfig().getVersion().getProjectFacet().getLabel();
        setTitle(label);
        setDescription("Choose the " + label + " " + getConfig().getVersion().getVersionString()
                       + " library that replaces the project's " + label + " library.");
    }

    /**
     * Makes the panels, then the controls of {@link #createControlBeneathLibraries(Composite)}.
     */
    public void createControl(Composite parent) {
        super.createControl(parent);
        createControlBeneathLibraries((Composite) getControl());
    }

    /**
     * @param parent the composite of the page, of one column
     * @return the control added beneath the libraries; none (null) here
     */
    protected Control createControlBeneathLibraries(Composite parent) {
        return null;
    }
}
