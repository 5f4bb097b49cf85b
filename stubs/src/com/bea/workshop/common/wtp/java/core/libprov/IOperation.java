/*
 * Stand-in for a class of another product that no registry serves (its library-provider
 * framework): the operation a library provider runs on a facet action. Only the members the
 * plug-in uses.
 */
package com.bea.workshop.common.wtp.java.core.libprov;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;

/**
 * The work of a library provider when its facet is installed, uninstalled or changes version.
 */
public interface IOperation {

    /**
     * Runs the operation.
     * @param fp the faceted project the facet action runs on
     * @param cfg the provider's operation config for that action
     * @param monitor the progress monitor, or null
     * @throws CoreException when the operation fails
     */
    void execute(IFacetedProject fp, IOperationConfig cfg, IProgressMonitor monitor)
        throws CoreException;
}
