package com.m7.wide.eclipse.project.facet;

import com.m7.wide.LogMgr;
import com.m7.wide.project.WebProject;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Helpers on the project facets of web projects.
 */
public class FacetUtil {

    /**
     * @return true when the web project's Eclipse project is a faceted project with that facet
     */
    public static boolean isFacetInstalled(WebProject project, String facetId) {
        IProject eclipseProject = project == null ? null : project.getEclipseProject();
        if (eclipseProject == null || !eclipseProject.isAccessible()
            || !ProjectFacetsManager.isProjectFacetDefined(facetId)) {
            return false;
        }
        try {
            IFacetedProject facetedProject = ProjectFacetsManager.create(eclipseProject);
            return facetedProject != null
                && facetedProject.hasProjectFacet(ProjectFacetsManager.getProjectFacet(facetId));
        }
        catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error("FacetUtil.isFacetInstalled", ex);
            return false;
        }
    }
}
