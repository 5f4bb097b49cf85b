/*
 * Supplies the default behaviour of a web-application plug-in. It holds the metadata and the web
 * application it was made for, answers every document hook with nothing, and builds its
 * tag-library handler lazily. The enabled flag is worked out once from the metadata's facet id and
 * the project's Eclipse facets, then cached under the object's lock. configurationChanged clears
 * the flag and tells the handler to drop its caches, so the flag is worked out again on the next
 * check. initPlugin only fills that cache, so an overriding subclass keeps the early check by
 * calling it.
 */
package com.m7.wide.webapp;

import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.DocumentBinder;
import com.m7.wide.mldoc.DocumentValidator;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * The base of the web-application plug-ins: it keeps the metadata and the web application, and
 * gives the default answers of the hooks (no binder, validator, scripting handler, collector or
 * implicit variable; a tag-library handler that serves the libraries the metadata lists).
 */
public class DefaultWebAppPlugin implements WebAppPlugin {

    private WebAppPluginMetaData mMetaData;

    private WebApp mWebApp;

    /**
     * Built on first request by getTagLibHandler and then kept for the plug-in's lifetime;
     * configurationChanged clears its caches but never replaces it.
     */
    private PluginTagLibHandler mTagLibHandler;

    /** whether the plug-in is enabled; null until computed */
    private Boolean mEnabled;

    /**
     * @param metaData the registered description of the plug-in
     * @param webApp its web application
     */
    public DefaultWebAppPlugin(WebAppPluginMetaData metaData, WebApp webApp) {
        mMetaData = metaData;
        mWebApp = webApp;
    }

    /**
     * @return the web application of the plug-in
     */
    public WebApp getWebApp() {
        return mWebApp;
    }

    /**
     * @return the registered description of the plug-in
     */
    public WebAppPluginMetaData getMetaData() {
        return mMetaData;
    }

    /**
     * A plug-in without a facet is always enabled. A plug-in with a facet is enabled unless its
     * project is a faceted Eclipse project without that facet; a project that has no facets, or a
     * facet that is not defined, cannot tell, and the plug-in is then enabled. The answer is kept
     * until {@link #configurationChanged()}.
     *
     * @return true when the plug-in serves this web application
     */
    public synchronized boolean isEnabled() {
        // The Boolean wrapper doubles as a cache marker: null means not computed yet, so the facet
        // lookup runs at most once between configuration changes.
        if (mEnabled == null) {
            mEnabled = Boolean.valueOf(computeEnabled());
        }
        return mEnabled.booleanValue();
    }

    /**
     * @return the tag-library handler, made on first use
     */
    public synchronized PluginTagLibHandler getTagLibHandler() {
        if (mTagLibHandler == null) {
            mTagLibHandler = new PluginTagLibHandler(this);
        }
        return mTagLibHandler;
    }

    /**
     * Forgets the enabled state and lets the tag-library handler drop its caches.
     */
    public void configurationChanged() {
        // The reset takes the same lock that isEnabled uses, so a concurrent check sees either the
        // old value or a fresh computation.
        synchronized (this) {
            mEnabled = null;
        }
        // Goes through the getter rather than the field, so a handler that was never used is made
        // here before its caches are cleared.
        getTagLibHandler().pluginConfigurationChanged();
    }

    /**
     * Starts the plug-in: works out whether it is enabled. Subclasses call it first.
     */
    public void initPlugin() {
        // The result is discarded; the call only fills the cached flag so later checks skip the
        // facet manager.
        isEnabled();
    }

    /**
     * @return null: the plug-in binds no value references
     */
    public DocumentBinder getDocBinder(String docType) {
        return null;
    }

    /**
     * @return no scripting handler
     */
    public DocumentScriptingHandler[] getDocScriptingHandlers(String docType) {
        // A fresh empty array rather than null, so callers can loop over the result without a null
        // check.
        return new DocumentScriptingHandler[0];
    }

    /**
     * @return null: the plug-in validates nothing
     */
    public DocumentValidator getDocValidator(String docType) {
        return null;
    }

    /**
     * @return no collector
     */
    public Collection getArtifactCollectors() {
        // The shared immutable empty collections from Collections, so callers must not add to the
        // returned list or map.
        return Collections.EMPTY_LIST;
    }

    /**
     * @return no implicit variable
     */
    public Map getImplicitVars(String scriptId) {
        return Collections.EMPTY_MAP;
    }

    /**
     * @return the plug-in type
     */
    public String toString() {
        return mMetaData.getPluginType();
    }

    /**
     * Every path that cannot decide answers true: no facet id, no web project, a missing or closed
     * Eclipse project, an undefined facet, a project without facets, or any exception or linkage
     * error. Only a faceted project that lacks the facet gives false.
     */
    private boolean computeEnabled() {
        String facetId = mMetaData.getFacetId();
        if (facetId == null || mWebApp.getProject() == null) {
            return true;
        }
        IProject project = mWebApp.getProject().getEclipseProject();
        // isAccessible is false for a project that does not exist or is closed, and its facets
        // cannot be read then.
        if (project == null || !project.isAccessible()) {
            return true;
        }
        try {
            // Checked first so that getProjectFacet below is only asked for an id the facet
            // framework knows.
            if (!ProjectFacetsManager.isProjectFacetDefined(facetId)) {
                return true;
            }
            IFacetedProject facetedProject = ProjectFacetsManager.create(project);
            // create gives null for a project that is not faceted, and that case counts as
            // enabled.
            return facetedProject == null
                || facetedProject.hasProjectFacet(ProjectFacetsManager.getProjectFacet(facetId));
        }
        catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error("DefaultWebAppPlugin.isEnabled", ex);
            return true;
        }
        catch (LinkageError ex) {
            LogMgr.getUnhandledExceptionLogger().error("DefaultWebAppPlugin.isEnabled", ex);
            return true;
        }
    }
}
