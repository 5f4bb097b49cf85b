/*
 * Stand-in for a class of another product that no registry serves (its library-provider
 * framework): the facet wizard page that shows the panels of the facet's library provider. Only
 * the members the plug-in uses.
 */
package com.bea.workshop.common.wtp.java.ui.libprov;

import com.bea.workshop.common.wtp.java.core.libprov.AbstractOperationConfig;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesFacetConfig;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesProvider;

import java.beans.PropertyChangeListener;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The libraries page of a facet action: it shows the panel of each operation config of the
 * action's {@link LibrariesFacetConfig} (the uninstall one, then the install one) as made by the
 * facet's library provider, and tells the state of the install config: its errors keep the page
 * from completing, its notices are shown.
 */
public class LibrariesFacetInstallPage extends WizardPage {

    private LibrariesFacetConfig mConfig;

    /**
     * Makes the page; {@link #setConfig(Object)} gives it its facet action.
     */
    public LibrariesFacetInstallPage() {
        super("libraries");
    }

    /**
     * @param config the {@link LibrariesFacetConfig} of the facet action
     */
    public void setConfig(Object config) {
        mConfig = (LibrariesFacetConfig) config;
    }

    /**
     * @return the config of the facet action
     */
    protected LibrariesFacetConfig getConfig() {
        return mConfig;
    }

    /**
     * Makes the provider's panels, or a message when the facet has no provider.
     */
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        setControl(composite);
        LibrariesProvider provider = mConfig.getLibrariesProvider();
        if (provider == null) {
            new Label(composite, SWT.WRAP).setText(mConfig.validate().getMessage());
            setPageComplete(false);
            return;
        }
        AbstractOperationConfig[] configs = {mConfig.getUninstallConfig(), mConfig.getInstallConfig()};
        String[] actions = {LibrariesProvider.UNINSTALL, LibrariesProvider.INSTALL};
        for (int i = 0; i < configs.length; i++) {
            if (configs[i] == null) {
                continue;
            }
            try {
                ILibrariesProviderOperationPanel panel =
                    (ILibrariesProviderOperationPanel) provider.createPanel(actions[i]);
                panel.setOperationConfig(configs[i]);
                panel.createControl(composite);
                panel.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
            }
            catch (CoreException ex) {
                new Label(composite, SWT.WRAP).setText(ex.getMessage());
            }
        }
        final AbstractOperationConfig installConfig = mConfig.getInstallConfig();
        if (installConfig != null) {
            final PropertyChangeListener listener = event -> showStatus(installConfig.validate());
            installConfig.addListener(listener);
            composite.addDisposeListener(event -> installConfig.removeListener(listener));
            showStatus(installConfig.validate());
        }
    }

    private void showStatus(IStatus status) {
        boolean error = status.getSeverity() == IStatus.ERROR;
        setErrorMessage(error ? status.getMessage() : null);
        setMessage(status.isOK() || error ? null : status.getMessage(),
                   status.getSeverity() == IStatus.WARNING ? IMessageProvider.WARNING
                                                            : IMessageProvider.INFORMATION);
        setPageComplete(!error);
    }
}
