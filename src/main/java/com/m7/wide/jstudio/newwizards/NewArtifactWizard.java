/*
 * Base of the wizards that need a web app and one of its plug-ins. It resolves the web app, either
 * set explicitly or taken once from the host's selection, finds the plug-in of the subclass's
 * type, and reports why the wizard cannot run. It also formats the package's localized messages
 * for the other wizards.
 */
package com.m7.wide.jstudio.newwizards;

import com.m7.swing.wizard.Wizard;
import com.m7.wide.eclipse.Util;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPlugin;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A wizard that makes something in a web app: the web app selected in the host, and its
 * plug-in of the wizard's type.
 */
public abstract class NewArtifactWizard extends Wizard {

    private WebApp mWebApp;

    /**
     * @return the web app of the host's current selection (the selected resource, else the
     * active editor's file), or null
     */
    public static WebApp getSelectedWebApp() {
        return Util.getSelectedWebApp();
    }

    /**
     * @return the web app the wizard works in: the one set, else the selected one
     */
    public WebApp getWebApp() {
        // The selection is read only while no web app is known, and a found one is kept, so later
        // selection changes are ignored; a null result is asked for again on the next call.
        if (mWebApp == null) {
            mWebApp = getSelectedWebApp();
        }
        return mWebApp;
    }

    /**
     * Sets the web app the wizard works in.
     */
    public void setWebApp(WebApp webApp) {
        mWebApp = webApp;
    }

    /**
     * @return the type of the plug-in the wizard needs
     */
    public abstract String getPluginType();

    /**
     * @return the web app's plug-in of the wizard's type, or null when there is no web app or
     * it has no such plug-in
     */
    public WebAppPlugin getPlugin() {
        WebApp webApp = getWebApp();
        return webApp == null ? null : webApp.getPlugin(getPluginType());
    }

    /**
     * @return why the wizard cannot run, or null: no web app with the plug-in, else what
     * {@link #getAvailabilityError()} says
     */
    public String checkAvailability() {
        // getAvailabilityError is reached only with a plug-in present, so overrides may rely on
        // getPlugin being non-null.
        return getPlugin() == null ? getMessage("noWebApp", getPluginType()) : getAvailabilityError();
    }

    /**
     * @return why the wizard cannot run in its web app, or null; by default, when the plug-in is
     * disabled there
     */
    public String getAvailabilityError() {
        return getPlugin().isEnabled() ? null : getMessage("pluginDisabled", getPluginType());
    }

    static String getMessage(String key, Object... args) {
        // Reads the pattern of key from the package's messages bundle and fills its placeholders
        // with args; a missing key makes getString throw MissingResourceException.
        return MessageFormat.format(ResourceBundle.getBundle("com.m7.wide.jstudio.newwizards.messages")
                                    .getString(key), args);
    }
}
