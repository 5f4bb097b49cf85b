/*
 * Stand-in for a class of another product that no registry serves (its library-provider
 * framework): a library provider declared by a plug-in. Only the members the plug-in uses, and
 * what its facet actions and pages need to make the provider's parts.
 */
package com.bea.workshop.common.wtp.java.core.libprov;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * A library provider of the extension point {@value #EXTENSION_POINT}: a {@code provider}
 * element names its facet, holds {@code param} elements (name, value) and, per action
 * ({@value #INSTALL}, {@value #UNINSTALL}), an element naming the classes of its operation config
 * ({@code config}, an {@link AbstractOperationConfig}), its panel ({@code panel}) and its
 * operation ({@code operation}, an {@link IOperation}).
 */
public class LibrariesProvider {

    /** the extension point of library providers */
    public static final String EXTENSION_POINT =
        "com.bea.workshop.common.wtp.java.core.librariesProviders";

    /** the action element of installs */
    public static final String INSTALL = "install";

    /** the action element of uninstalls */
    public static final String UNINSTALL = "uninstall";

    private IConfigurationElement mElement;

    private LibrariesProvider(IConfigurationElement element) {
        mElement = element;
    }

    /**
     * @param facetId the id of a project facet
     * @return the first provider declared for that facet, or null
     */
    public static LibrariesProvider getProvider(String facetId) {
        IConfigurationElement[] elements =
            Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT);
        for (int i = 0; i < elements.length; i++) {
            if ("provider".equals(elements[i].getName())
                && facetId.equals(elements[i].getAttribute("facet"))) {
                return new LibrariesProvider(elements[i]);
            }
        }
        return null;
    }

    /**
     * @return the id of the provider
     */
    public String getId() {
        return mElement.getAttribute("id");
    }

    /**
     * @return the id of the plug-in that declares the provider
     */
    public String getPluginId() {
        return mElement.getContributor().getName();
    }

    /**
     * @return the declared parameters, names to values, in their order
     */
    public Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        IConfigurationElement[] children = mElement.getChildren("param");
        for (int i = 0; i < children.length; i++) {
            params.put(children[i].getAttribute("name"), children[i].getAttribute("value"));
        }
        return params;
    }

    /**
     * Makes the operation config of an action and gives it its parent, version and parameters.
     * @param action {@value #INSTALL} or {@value #UNINSTALL}
     * @throws CoreException when the provider has no such action or its class cannot be made
     */
    public AbstractOperationConfig createConfig(String action, LibrariesFacetConfig parent,
                                                IProjectFacetVersion version)
        throws CoreException {
        AbstractOperationConfig config = (AbstractOperationConfig) create(action, "config");
        config.init(this, parent, version);
        config.setParams(getParams());
        return config;
    }

    /**
     * @param action {@value #INSTALL} or {@value #UNINSTALL}
     * @return a new operation of that action
     * @throws CoreException when the provider has no such action or its class cannot be made
     */
    public IOperation createOperation(String action) throws CoreException {
        return (IOperation) create(action, "operation");
    }

    /**
     * @param action {@value #INSTALL} or {@value #UNINSTALL}
     * @return a new panel of that action (a libraries provider operation panel)
     * @throws CoreException when the provider has no such action or its class cannot be made
     */
    public Object createPanel(String action) throws CoreException {
        return create(action, "panel");
    }

    private Object create(String action, String classAttribute) throws CoreException {
        IConfigurationElement[] children = mElement.getChildren(action);
        if (children.length == 0) {
            throw new CoreException(new Status(IStatus.ERROR, getPluginId(),
                "the library provider " + getId() + " has no " + action + " action"));
        }
        return children[0].createExecutableExtension(classAttribute);
    }
}
