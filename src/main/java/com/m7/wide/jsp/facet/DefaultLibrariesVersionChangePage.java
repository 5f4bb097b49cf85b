/*
 * Version-change page for a library facet that places a warning message below the library area.
 */
package com.m7.wide.jsp.facet;

import com.bea.workshop.common.wtp.java.ui.libprov.LibrariesFacetVersionChangePage;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.jsp.JSPResourceUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class DefaultLibrariesVersionChangePage extends LibrariesFacetVersionChangePage
{  
  protected Control createControlBeneathLibraries(Composite parent)
  {
    // FILL_HORIZONTAL stretches the text across the parent, so SWT.WRAP breaks the message at the
    // page width instead of leaving one long line.
    Text warningMessage = new Text(parent, SWT.WRAP | SWT.READ_ONLY);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    warningMessage.setText(
      JSPResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(), "facet.change.warning"));
    warningMessage.setLayoutData(gd);
    
    return warningMessage;
  }  
}
