/*
 * Marks open projects that have the web nature with an overlay in the top right corner of their
 * icons. refresh lets other code make the workbench re-run decorate after a project's nature
 * changes.
 */
package com.m7.wide.eclipse.jstudio;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.project.WebProjectNature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.PlatformUI;

/**
 * Puts an overlay on the icons of web projects (projects of the web nature); registered in
 * plugin.xml.
 */
public class WebDecorator extends LabelProvider implements ILightweightLabelDecorator {

    /** the id of the decorator in plugin.xml */
    public static final String ID = "com.m7.nitrox.webDecorator";

    /**
     * The icon is read once, from web_ovr.gif next to this class.
     */
    private static final ImageDescriptor OVERLAY =
        ImageDescriptor.createFromURL(WebDecorator.class.getResource("web_ovr.gif"));

    /**
     * Makes the workbench decorate the projects again, as when a project became a web project.
     * It does nothing when the workbench does not run or the decorator is off.
     */
    public static void refresh() {
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        // Decorator updates must run on the UI thread, so refresh is safe to call from any thread.
        // update(ID) makes the workbench run decorate again on the shown elements.
        PlatformUI.getWorkbench().getDisplay().asyncExec(
            () -> PlatformUI.getWorkbench().getDecoratorManager().update(ID));
    }

    /**
     * Adds the overlay when the element is an open web project.
     */
    public void decorate(Object element, IDecoration decoration) {
        // Elements that do not adapt to IProject, such as plain files, get no overlay.
        IProject project = element instanceof IAdaptable
            ? (IProject) ((IAdaptable) element).getAdapter(IProject.class) : null;
        try {
            // isOpen is tested first because hasNature throws a CoreException on a closed project.
            if (project != null && project.isOpen() && project.hasNature(WebProjectNature.NATURE_ID)) {
                decoration.addOverlay(OVERLAY, IDecoration.TOP_RIGHT);
            }
        }
        catch (CoreException ex) {
            LogMgr.getUnhandledExceptionLogger().error("WebDecorator.decorate", ex);
        }
    }
}
