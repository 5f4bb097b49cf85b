/*
 * Creates a web project through the stock web project wizard and wraps its finish step with an
 * AppXRay enabler. The enabler's preFinish runs first, then the base project creation, then
 * enableAppXRay, and postFinish runs in every case.
 */
package com.m7.wide.jsp.newwizards;

import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jwebapp.project.facet.WebProjectAppXRayEnabler;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.servlet.ui.project.facet.WebProjectWizard;

public class NewWebProjectWizard extends WebProjectWizard {

    public NewWebProjectWizard() {
        super();
    }

    @Override
    protected void performFinish(IProgressMonitor monitor) throws CoreException {
        monitor.setTaskName(
            JSPResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "newProject.creating"));
        // If no enabler is returned, finishing fails with an error status before any project is
        // created.
        WebProjectAppXRayEnabler enabler = WebProjectAppXRayEnabler.getInstance(false);
        if (enabler == null) {
            IStatus status = new Status(
                IStatus.ERROR, "org.eclipse.core.runtime",
                1, "error enabling AppXRay", null);
            throw new CoreException(status);
        }
        try {
            enabler.preFinish();
            super.performFinish(monitor);
            // Runs only if the base finish returned without throwing.
            enabler.enableAppXRay(fproj, monitor);
        } finally {
            // Runs even when an earlier step throws, so it always pairs with preFinish.
            enabler.postFinish();
        }
    }

}
