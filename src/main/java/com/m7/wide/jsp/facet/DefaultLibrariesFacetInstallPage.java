/*
 * Install page for a library facet that titles itself with the facet's label and builds its
 * description from that label through a resource message.
 */
package com.m7.wide.jsp.facet;

import com.bea.workshop.common.wtp.java.ui.libprov.LibrariesFacetInstallPage;
import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.resources.ResourceKeys;

import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public class DefaultLibrariesFacetInstallPage extends LibrariesFacetInstallPage
{
  public void setConfig(Object config)
  {
    super.setConfig(config);

    // This runs after super.setConfig, so getConfig returns the config just passed in.
    IProjectFacetVersion pfv = getConfig().getVersion();
    String facetLabel = pfv.getProjectFacet().getLabel();
    setTitle(facetLabel);
    setDescription(JSPResourceUtil.getInstance().getMessage(
        ResourceKeys.baseName(), "facet.installPageDesc", facetLabel ));    
  }
}
