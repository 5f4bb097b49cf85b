package com.m7.wide.jsp.facet;

import com.bea.workshop.common.wtp.java.core.libprov.AbstractOperationConfig;
import com.m7.util.ObjectUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.library.WsLibrary;
import com.m7.wide.eclipse.library.WsLibraryConfig;
import com.m7.wide.eclipse.library.WsLibraryManager;
import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.webapp.jarlib.JarLibInfo;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Install-time config: holds the chosen library name and the manager, pref page and metadata
 * parameters given to setParams.
 */
public class DownloadableLibProviderInstallConfig extends AbstractOperationConfig
{
  /** The property that can be listened to for 'lib-name' changes */
  public static final String NAME_PROP = "lib-name";

  private static final String METADATA_URI_PARAM = "metadata-uri";
  private static final String MANAGER_NAME_PARAM = "manager-name";
  private static final String PREF_PAGE_ID_PARAM = "pref-page-id";

  private String mMetaDataUri;
  private String mLibMgrName;
  private String mPrefPageId;

  private WsLibraryConfig mLibMetaData;
  private String mLibName;

  /**
   * The jar files associated with the selected library name.
   */
  public List getLibraryJarFiles()
  {
    String libName = getLibraryName();
    // A null or empty name gives an empty list without creating a library manager.
    if ((libName == null) || (libName.length() == 0))
    {
      return Collections.EMPTY_LIST;
    }

    // A new manager is built on each call; nothing is cached.
    WsLibraryManager libMgr = getLibraryManager();
    WsLibrary wsLib = libMgr.getWsLibrary(getLibraryName());
    return wsLib.getLibraryJars();
  }

  /**
   * Set the current library name associated with this config.
   * <p/>
   * Listeners (property name: {@link #NAME_PROP}) will be notified of the change.
   */
  public synchronized void setLibraryName(String name)
  {
    // Listeners are notified only when the name really changes, so setting the same name again
    // fires nothing.
    if (!ObjectUtil.equalObjects(name, mLibName))
    {
      String oldName = mLibName;
      mLibName = name;
      notifyListeners(NAME_PROP, oldName, mLibName);
    }
  }

  /**
   * Get the current library name associated with this config.
   */
  public String getLibraryName()
  {
    return mLibName;
  }

  public void setParams(Map<String, String> params)
  {
    // metadata-uri is checked only when the metadata is first loaded. The other two are checked
    // here, and only when assertions are enabled.
    mMetaDataUri = params.get(METADATA_URI_PARAM);
    mLibMgrName = params.get(MANAGER_NAME_PARAM);
    mPrefPageId = params.get(PREF_PAGE_ID_PARAM);
    assert (mLibMgrName != null) && (mPrefPageId != null);
  }

  /**
   * The name of the WsLibManager that owns these downloadable libraries.
   */
  public String getLibraryManagerName()
  {
    return mLibMgrName;
  }

  /**
   * The Eclipse pref page associated with this wizard.
   */
  public String getPrefPageId()
  {
    return mPrefPageId;
  }

  /**
   * The facet version under libraries.  Always use the 'version' version string and not the BEA version.
   */
  public String getFacetVersion()
  {
    return getProjectFacetVersion().getVersionString();
  }

 /**
  * The meta data file for the downloadable libraries. Based on the "metadata-uri" parameter in
  * the orig fragment.
  */
  public WsLibraryConfig getLibraryMetaData()
  {
    // Loaded once and cached. On ConfigException the failure is logged and null is returned; the
    // field stays null, so the next call tries again.
    if (mLibMetaData == null)
    {
      try
      {
        assert mMetaDataUri != null;
        File metaDataFile = UrlUtil.getUrlFile( Util.resolvePluginFileUri(
          mMetaDataUri, getLibrariesProvider().getPluginId()) );
        mLibMetaData = new WsLibraryConfig(metaDataFile, getLibraryManagerName());

        // this lets the WsLibraryConfig know that library jar file downloads
        // should go into our scratch dir under ".jarlib"
        File scratchLoc = new File(WideEnv.getEnv().getScratchFolder(), ".jarlib/" + getLibraryManagerName());
        mLibMetaData.setDownloadScratchLocation(scratchLoc);

        // set default label for naming user libraries
        mLibMetaData.setLibraryLabel(getProjectFacetVersion().getProjectFacet().getLabel());
      }
      catch (ConfigException ex)
      {
        LogMgr.getUnhandledExceptionLogger().warn(
          "DownloadableLibProviderConfig.getLibMetaData", ex);
      }
    }
    return mLibMetaData;
  }

  /**
   * Create the WsLibraryManager for this downloadable lib config.
   */
  public WsLibraryManager getLibraryManager()
  {
    return new WsLibraryManager(getLibraryManagerName());
  }

  public IStatus validate()
  {
    // Each step runs only while the status is still OK, so an earlier error is never replaced. The
    // order is: base checks, then no library chosen, then a newer version exists.
    IStatus status = super.validate();

    // first check to see if we don't have any libraries at all
    if (status.isOK())
    {
      // Also catches the empty string the panel reports when its combo has no items.
      boolean noLibs = (getLibraryName() == null) || (getLibraryName().length() == 0);
      if (noLibs)
      {
        String msg = JSPResourceUtil.getInstance().getMessage(
          ResourceKeys.baseName(), "facet.noLib");
        status = new Status(IStatus.ERROR, "com.m7.nitrox", 0,
                                 msg, null);
      }
    }

    // next inform if there are newer versions for this facet version available.
    // This will only inform when the newer version is GREATER than what has been
    // downloaded.  Already downloaded versions do not result in a message.
    if (status.isOK())
    {
      String newerVersion = getNewestLibraryVersion();
      if (newerVersion != null)
      {
        // The label and version are joined with a space, e.g. "JSF" and "1.2_04" give "JSF
        // 1.2_04".
        String msg = JSPResourceUtil.getInstance().getMessage(
          ResourceKeys.baseName(), "facet.newerLib",
          getProjectFacetVersion().getProjectFacet().getLabel() +' '+ newerVersion);
        status = new Status(IStatus.INFO, "com.m7.nitrox", 0,
                            msg, null);
      }
    }

    return status;
  }

  /*
   * IOperationConfig
   */

  public Object getProperty(String name)
  {
    // A null name throws NullPointerException.
    if (name.equals(NAME_PROP))
    {
      return getLibraryName();
    }
    return null;
  }

  public void setProperty(String name, Object val)
  {
    if (name.equals(NAME_PROP))
    {
      // val must be a String or null, otherwise this throws ClassCastException.
      setLibraryName((String)val);
    }
  }

  /**
   * Returns the downloadable exact version for this facet version, unless an installed library of
   * the same facet version is already at that version or newer. Also returns null when the
   * metadata cannot be read or has no entry for the facet version.
   */
  private String getNewestLibraryVersion()
  {
    WsLibraryConfig libMetaData = getLibraryMetaData();
    JarLibInfo jarLibInfo = (libMetaData == null) ? null : libMetaData.getJarLibInfo(getFacetVersion());
    if (jarLibInfo == null)
    {
      return null;
    }

    String downloadableVersion = jarLibInfo.getBeaUrlVersion();
    WsLibraryManager libMgr = getLibraryManager();
    List libNames = libMgr.getAllWsLibraryNames();
    int size = libNames.size();
    for (int i = 0; i < size; i++)
    {
      String libName = (String)libNames.get(i);
      WsLibrary lib = libMgr.getWsLibrary(libName);
      // Libraries made for other facet versions are not compared.
      if (lib.getLibraryVersion().equals(getFacetVersion()))
      {
        // lib version matched jar lib version, so see if there is be a new dot version
        if (ObjectUtil.compareTo(lib.getLibraryExactVersion(), downloadableVersion, true) >= 0)
        {
          return null;
        }
      }
    }

    return downloadableVersion;
  }
}
