package com.m7.wide.jsp.newwizards;

import com.m7.swing.wizard.WizardPage;
import com.m7.wide.mldoc.Document;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPlugin;

/**
 * Add-on to the stock JSP New Wizard that contributes pages and content.
 */
public abstract class NewJSPWizardContributor {

    /**
     * Non-null while getPlugin is used, since getPlugin dereferences it.
     */
    private WebApp mWebApp;

    /**
     * Constructor.
     * @param webApp context in which new file is being added
     */
    public NewJSPWizardContributor(WebApp webApp) {
        // NewJSPFileWizard creates subclasses reflectively through a public constructor with
        // exactly this parameter.
        mWebApp = webApp;
    }

    /**
     * Get the plugin of the web app that matches the plugin type of this
     * contributor.
     * @return the web app's plugin for this contributor's plugin type
     */
    public WebAppPlugin getPlugin() {
        // NewJSPFileWizard drops this contributor when the returned plugin is not enabled.
        return mWebApp.getPlugin(getPluginType());
    }

    /**
     * Get the plugin type supported by this contributor.
     * @return the plugin type id (e.g. JspPlugin.PLUGIN_TYPE) supported by this
     *      contributor
     */
    protected abstract String getPluginType();

    /**
     * Get the wizard pages to add to the JSP new wizard.
     * @return the pages to add
     */
    public abstract WizardPage[] getPages();

    /**
     * Add content to the new JSP document from the UI (wizard pages) supplied
     * by this contributor.
     * @param document
     */
    public abstract void addContent(Document document);

}
