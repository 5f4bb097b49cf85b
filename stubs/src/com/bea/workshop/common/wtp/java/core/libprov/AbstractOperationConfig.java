/*
 * Stand-in for a class of another product that no registry serves (its library-provider
 * framework): the base of a library provider's operation configs. Only the members the plug-in
 * uses.
 */
package com.bea.workshop.common.wtp.java.core.libprov;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * The config of one operation of a library provider: it knows its provider, the facet action's
 * config (its parent) and the facet version, takes the provider's declared parameters, tells its
 * listeners of changed properties and validates itself. The provider makes it with
 * {@link LibrariesProvider#createConfig}.
 */
public abstract class AbstractOperationConfig implements IOperationConfig {

    private PropertyChangeSupport mListeners = new PropertyChangeSupport(this);

    private LibrariesProvider mProvider;

    private LibrariesFacetConfig mParent;

    private IProjectFacetVersion mVersion;

    /**
     * Called by the provider once the config is made, before {@link #setParams(Map)}.
     */
    void init(LibrariesProvider provider, LibrariesFacetConfig parent, IProjectFacetVersion version) {
        mProvider = provider;
        mParent = parent;
        mVersion = version;
    }

    /**
     * Takes the parameters the provider declares (its param elements).
     * @param params parameter names and values
     */
    public abstract void setParams(Map<String, String> params);

    /**
     * @return OK; subclasses report what is missing or wrong
     */
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    /**
     * @return the facet version this operation works for
     */
    public IProjectFacetVersion getProjectFacetVersion() {
        return mVersion;
    }

    /**
     * @return the provider that made this config
     */
    public LibrariesProvider getLibrariesProvider() {
        return mProvider;
    }

    /**
     * @return the config of the facet action this operation belongs to
     */
    public LibrariesFacetConfig getParent() {
        return mParent;
    }

    /**
     * @param listener told of each changed property
     */
    public void addListener(PropertyChangeListener listener) {
        mListeners.addPropertyChangeListener(listener);
    }

    /**
     * @param listener a listener added before
     */
    public void removeListener(PropertyChangeListener listener) {
        mListeners.removePropertyChangeListener(listener);
    }

    /**
     * Tells the listeners that a property changed; nothing when the values are equal.
     */
    protected void notifyListeners(String prop, Object oldVal, Object newVal) {
        mListeners.firePropertyChange(prop, oldVal, newVal);
    }
}
