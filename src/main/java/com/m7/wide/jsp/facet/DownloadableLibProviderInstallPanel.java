/*
 * Library picker shown while a downloadable-library facet is installed. It offers a combo of
 * installed libraries whose version matches the facet version, an add button that runs a
 * new-library wizard, and a link to the preference page that manages the libraries. Every change
 * to the combo, whether made by the user, by refreshData or by addLibrary, is pushed to the shared
 * install config through setLibraryName. setOperationConfig must be called before createControl,
 * because building the control reads the config for labels and libraries.
 */
package com.m7.wide.jsp.facet;

import com.bea.workshop.common.ui.widgets.EnhancedComposite;
import com.bea.workshop.common.ui.widgets.EnhancedHyperlink;
import com.bea.workshop.common.wtp.java.ui.libprov.ILibrariesProviderOperationPanel;
import com.m7.util.CollectionUtil;
import com.m7.util.ObjectUtil;
import com.m7.util.StringUtil;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.eclipse.library.NewWsLibraryWizard;
import com.m7.wide.eclipse.library.WsLibrary;
import com.m7.wide.eclipse.library.WsLibraryConfig;
import com.m7.wide.eclipse.library.WsLibraryManager;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.jsp.JSPResourceUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class DownloadableLibProviderInstallPanel implements ILibrariesProviderOperationPanel
{
  protected DownloadableLibProviderInstallConfig mConfig;
  private Control mControl;
  private Label mLabel;
  private Combo mLibraryCombo;
  private Hyperlink mViewLink;

  public void setOperationConfig(Object operationConfig)
  {
    mConfig = (DownloadableLibProviderInstallConfig)operationConfig;
  }

  public DownloadableLibProviderInstallConfig getOperationConfig()
  {
    return mConfig;
  }

  public void createControl(Composite parent)
  {
    Composite mainCmp = new EnhancedComposite(parent, SWT.NONE);
    GridLayout gl = new GridLayout();
    gl.marginWidth = 0;
    // The label takes the first cell, and the combo and the link each span all three columns, so
    // they wrap onto rows of their own with the add button alone between them.
    gl.numColumns = 3;
    mainCmp.setLayout(gl);

    // create and hook up the bindings to the combo box
    mLabel = new Label(mainCmp, SWT.NONE);
    mLabel.setText(JSPResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
      "library.block.library", getLabel(false)));
    // READ_ONLY means the combo text can only be one of the listed library names or empty.
    mLibraryCombo = new Combo(mainCmp, SWT.READ_ONLY | SWT.BORDER);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 3;
    mLibraryCombo.setLayoutData(gd);
    // Both plain and default selection push the chosen name to the config.
    mLibraryCombo.addSelectionListener(new SelectionListener()
    {
      public void widgetDefaultSelected(SelectionEvent event)
      {
        libraryComboChanged();
      }

      public void widgetSelected(SelectionEvent event)
      {
        libraryComboChanged();
      }
    });
    Button addButton = new Button(mainCmp, SWT.PUSH);
    addButton.setText(JSPResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
      "library.add"));
    addButton.addSelectionListener(new SelectionListener()
    {
      public void widgetDefaultSelected(SelectionEvent selectionEvent)
      {
      }

      public void widgetSelected(SelectionEvent selectionEvent)
      {
        addLibrary();
      }
    });

    // hyperlink to pref page
    mViewLink = new EnhancedHyperlink(mainCmp, SWT.NONE);
    gd = new GridData(GridData.GRAB_HORIZONTAL);
    gd.horizontalSpan = 3;
    mViewLink.setLayoutData(gd);
    mViewLink.addHyperlinkListener(new HyperlinkAdapter()
    {
      public void linkActivated(HyperlinkEvent e)
      {
        String prefId = mConfig.getPrefPageId();
        // The list is rebuilt only on OK, since libraries may have been added or removed on that
        // page.
        int result = PreferencesUtil.createPreferenceDialogOn(getShell(), prefId, new String[]{prefId}, null).open();
        if (result == Window.OK)
        {
          refreshData();
        }
      }
    });
    mViewLink.setText(JSPResourceUtil.getInstance().getMessage(
        ResourceKeys.facetBaseName(), "library.block.view", getLabel(false)));

    // this can shuffle the combo box contents, so try to keep it as the last thing in this method.
    refreshData();

    // Assigned last, so getControl returns null until createControl has finished.
    mControl = mainCmp;
  }

  /**
   * {@inheritDoc}
   */
  public Control getControl()
  {
    return mControl;
  }

  public String getLibraryName()
  {
    return mLibraryCombo.getText();
  }

  /**
   * Protected hook so subclasses can supply their own wizard for the given metadata and facet
   * version.
   */
  protected NewWsLibraryWizard createNewWsLibraryWiard(
    WsLibraryConfig libMetaData, String facetVersion)
  {
    return new NewWsLibraryWizard(libMetaData, facetVersion);
  }

  // ----------------------------------------------------------------------------------------------
  // Private methods

  private void libraryComboChanged()
  {
    mConfig.setLibraryName(getLibraryName());
  }

  protected void refreshData()
  {
    WsLibraryManager libMgr = mConfig.getLibraryManager();
    // Read before removeAll clears the combo, so the previous choice can be restored below.
    String oldLibName = mLibraryCombo.getText();
    mLibraryCombo.removeAll();

    // sort the library names so the combo order is consistent
    List wsLibNames = libMgr.getAllWsLibraryNames();
    // Sorting makes both the combo order and the pick among equally new libraries independent of
    // the order the manager returns.
    wsLibNames = CollectionUtil.sort(wsLibNames);

    //to auto-select the newest library
    String maxVersion = "";
    String maxVersionLibraryName = null;

    // iterate over all libraries to determine the set to show
    Iterator iter = wsLibNames.iterator();
    {
      while (iter.hasNext())
      {
        String libName = (String)iter.next();
        WsLibrary wsLib = libMgr.getWsLibrary(libName);

        // this check has to be done, not only for correct behavior of facet version
        // changes, but to cover the case of already having multiple different versions
        // of the same library installed.
        if (mConfig.getFacetVersion().equalsIgnoreCase(wsLib.getLibraryVersion()))
        {
          // Only libraries whose version equals the facet version, ignoring case, are listed; a
          // library at version 2.0 is hidden while the facet is at 1.2.
          mLibraryCombo.add(libName);

          /* Checking the newest one */
          if(ObjectUtil.compareTo(wsLib.getLibraryExactVersion(), maxVersion, true) > 0) {
              // The comparison is strictly greater, so among libraries with equal exact versions
              // the first one in sorted order stays the newest.
              maxVersion = wsLib.getLibraryExactVersion();
              maxVersionLibraryName = libName;
          }
        }
      }
    }

    int count = mLibraryCombo.getItemCount();
    // The selection is the previous name if it is still listed, else the newest library, else the
    // first item. Example: if the previous "A" was removed and "B" at 1.1 and "C" at 1.2 remain, C
    // is selected when compareTo ranks 1.2 above 1.1.
    if (count > 0)
    {
      // if unable to keep the old selection then select the newer version of library.
      int index = getIndex(oldLibName);
      if(index < 0 && maxVersionLibraryName != null)
          index = getIndex(maxVersionLibraryName);
      mLibraryCombo.select(index >=0 ? index : 0);
    }
    // This is called even when the combo is empty, so the config then receives the empty text and
    // its validate reports that no library is chosen.
    libraryComboChanged();

    // update the labels in case the facet version changed
    mLabel.setText(JSPResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(),
      "library.block.library", getLabel(false)));
    mViewLink.setText(JSPResourceUtil.getInstance().getMessage(
        ResourceKeys.facetBaseName(), "library.block.view", getLabel(false)));
    // Lays out the parent again so the widgets resize to their new texts.
    mLabel.getParent().layout(true);
  }

  private void addLibrary()
  {
    WsLibraryConfig libMetaData = mConfig.getLibraryMetaData();
    String facetVersion = mConfig.getFacetVersion();
    // The metadata is null when reading it raised a ConfigException in the config.
    if (libMetaData == null)
    {
      MessageDialog.showError("Cannot add " + getLabel(true) + " library: its metadata cannot be read.");
      return;
    }

    // With no metadata entry for the facet version nothing can be added for it, so the message
    // lists the versions that do have entries.
    if (libMetaData.getJarLibInfo(facetVersion) == null)
    {
      String msg = "Cannot add " + getLabel(true) + " library. Facet version must be: " +
        StringUtil.listToStr(libMetaData.getJarLibInfoVersions(), ", ");
      MessageDialog.showError(msg);
      return;
    }

    NewWsLibraryWizard wizard = createNewWsLibraryWiard(libMetaData, facetVersion);
    WizardDialog dialog = new WizardDialog(getShell(), wizard);
    dialog.open();
    if (dialog.getReturnCode() == Window.OK)
    {
      WsLibrary newLib = wizard.getWsLibrary();
      // A library created for another version is not added, matching the filter that refreshData
      // applies.
      if (facetVersion.equalsIgnoreCase(newLib.getLibraryVersion()))
      {
        mLibraryCombo.add(newLib.getName());
        // Selecting programmatically does not fire the combo's listener, so libraryComboChanged is
        // called explicitly.
        mLibraryCombo.select(getIndex(newLib.getName()));
        libraryComboChanged();
      }
    }
  }

  private int getIndex(String val)
  {
    // Matches item text exactly and with case; returns -1 for null or an absent name, which
    // callers treat as no match.
    if( val == null )
    {
      return -1;
    }

    for (int i = 0; i < mLibraryCombo.getItemCount(); i++)
    {
      if (val.equals(mLibraryCombo.getItem(i)))
      {
        return i;
      }
    }
    return -1;
  }

  private String getLabel(boolean withVersion)
  {
    String label = mConfig.getProjectFacetVersion().getProjectFacet().getLabel();
    if (withVersion)
    {
      // Label "L" at facet version "2.0" becomes "L 2.0".
      label += ' ' + mConfig.getFacetVersion();
    }
    return label;
  }

  private Shell getShell()
  {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
  }
}
