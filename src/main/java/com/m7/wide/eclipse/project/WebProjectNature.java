/*
 * The platform hands the nature its project through setProject and calls configure or deconfigure
 * when the nature is added or removed. Both only ask WebDecorator to refresh, so the overlay
 * follows the project's natures and no state is kept here beyond the project.
 */
package com.m7.wide.eclipse.project;

import com.m7.wide.eclipse.jstudio.WebDecorator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The nature of the web projects made by the new web project wizard; web projects are shown
 * with the overlay of {@link WebDecorator}.
 */
public class WebProjectNature implements IProjectNature {

    /** the id of the nature, declared in plugin.xml */
    public static final String NATURE_ID = "com.m7.nitrox.webnature";

    /**
     * Set by the platform through setProject; only getProject reads it.
     */
    private IProject mProject;

    /**
     * The project has become a web project: its label gets the overlay.
     */
    public void configure() {
        WebDecorator.refresh();
    }

    /**
     * The project is no web project any more: its label loses the overlay.
     */
    public void deconfigure() {
        WebDecorator.refresh();
    }

    public IProject getProject() {
        return mProject;
    }

    public void setProject(IProject project) {
        mProject = project;
    }
}
