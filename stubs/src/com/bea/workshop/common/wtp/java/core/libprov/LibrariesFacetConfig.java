/*
 * Stand-in for a class of another product that no registry serves (its library-provider
 * framework): the config of a facet action whose libraries a library provider installs or
 * removes, with its config factories and its delegate. Only what the plug-in's facet actions and
 * pages use.
 */
package com.bea.workshop.common.wtp.java.core.libprov;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.project.facet.core.IActionConfig;
import org.eclipse.wst.common.project.facet.core.IActionConfigFactory;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IFacetedProject.Action.Type;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * The config of an install, uninstall or version change of a facet: once it knows the facet
 * version it finds the facet's library provider and makes the provider's operation configs, the
 * install one (install, version change) and the uninstall one (uninstall, version change). A
 * facet's actions name the nested factory of their type as config-factory and {@link Delegate}
 * as delegate; the delegate runs the provider's operations: the uninstall first.
 */
public class LibrariesFacetConfig implements IActionConfig {

    private Type mType;

    private String mProjectName;

    private IProjectFacetVersion mVersion;

    private LibrariesProvider mProvider;

    private AbstractOperationConfig mInstallConfig;

    private AbstractOperationConfig mUninstallConfig;

    private IStatus mError;

    /**
     * @param type the facet action
     */
    public LibrariesFacetConfig(Type type) {
        mType = type;
    }

    /**
     * @param projectName the name of the project the action runs on
     */
    public void setProjectName(String projectName) {
        mProjectName = projectName;
    }

    /**
     * @return the name of the project the action runs on
     */
    public String getProjectName() {
        return mProjectName;
    }

    /**
     * Sets the facet version and, when it is a new one, makes the provider's operation configs for
     * it; a failure is reported by {@link #validate()}.
     */
    public void setVersion(IProjectFacetVersion version) {
        if (version == mVersion) {
            return;
        }
        mVersion = version;
        mInstallConfig = null;
        mUninstallConfig = null;
        mError = null;
        mProvider = LibrariesProvider.getProvider(version.getProjectFacet().getId());
        try {
            if (mProvider != null && mType != Type.UNINSTALL) {
                mInstallConfig = mProvider.createConfig(LibrariesProvider.INSTALL, this, version);
            }
            if (mProvider != null && mType != Type.INSTALL) {
                mUninstallConfig = mProvider.createConfig(LibrariesProvider.UNINSTALL, this, version);
            }
        }
        catch (CoreException ex) {
            mError = ex.getStatus();
            Platform.getLog(LibrariesFacetConfig.class).log(mError);
        }
    }

    /**
     * @return the facet version of the action
     */
    public IProjectFacetVersion getVersion() {
        return mVersion;
    }

    /**
     * @return the provider of the facet's libraries, or null when none is declared
     */
    public LibrariesProvider getLibrariesProvider() {
        return mProvider;
    }

    /**
     * @return the provider's install config, or null for an uninstall
     */
    public AbstractOperationConfig getInstallConfig() {
        return mInstallConfig;
    }

    /**
     * @return the provider's uninstall config, or null for an install
     */
    public AbstractOperationConfig getUninstallConfig() {
        return mUninstallConfig;
    }

    /**
     * @return an error when no provider serves the facet, its configs could not be made or one of
     * them has an error; else OK (notices of the configs are for the pages, they do not stop the
     * action)
     */
    public IStatus validate() {
        if (mError != null) {
            return mError;
        }
        if (mProvider == null) {
            return new Status(IStatus.ERROR, "com.bea.workshop.common.wtp.java.core",
                "no library provider for the facet " + mVersion.getProjectFacet().getId());
        }
        AbstractOperationConfig[] configs = {mUninstallConfig, mInstallConfig};
        for (int i = 0; i < configs.length; i++) {
            IStatus status = configs[i] == null ? Status.OK_STATUS : configs[i].validate();
            if (status.getSeverity() == IStatus.ERROR) {
                return status;
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * Runs the provider's uninstall operation, then its install operation, on a project.
     */
    void execute(IProject project, IProgressMonitor monitor) throws CoreException {
        IStatus status = validate();
        if (!status.isOK()) {
            throw new CoreException(status);
        }
        if (mUninstallConfig != null) {
            mProvider.createOperation(LibrariesProvider.UNINSTALL)
                .execute(ProjectFacetsManager.create(project), mUninstallConfig, monitor);
        }
        if (mInstallConfig != null) {
            mProvider.createOperation(LibrariesProvider.INSTALL)
                .execute(ProjectFacetsManager.create(project), mInstallConfig, monitor);
        }
    }

    /**
     * Makes the configs of installs.
     */
    public static class InstallFactory implements IActionConfigFactory {

        public Object create() {
            return new LibrariesFacetConfig(Type.INSTALL);
        }
    }

    /**
     * Makes the configs of uninstalls.
     */
    public static class UninstallFactory implements IActionConfigFactory {

        public Object create() {
            return new LibrariesFacetConfig(Type.UNINSTALL);
        }
    }

    /**
     * Makes the configs of version changes.
     */
    public static class VersionChangeFactory implements IActionConfigFactory {

        public Object create() {
            return new LibrariesFacetConfig(Type.VERSION_CHANGE);
        }
    }

    /**
     * Runs the library provider's operations of a facet action.
     */
    public static class Delegate implements IDelegate {

        public void execute(IProject project, IProjectFacetVersion version, Object config,
                            IProgressMonitor monitor)
            throws CoreException {
            ((LibrariesFacetConfig) config).execute(project, monitor);
        }
    }
}
