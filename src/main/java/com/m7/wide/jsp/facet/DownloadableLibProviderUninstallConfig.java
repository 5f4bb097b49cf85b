package com.m7.wide.jsp.facet;

import com.bea.workshop.common.wtp.java.core.libprov.AbstractOperationConfig;
import com.m7.util.ObjectUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.library.WsLibraryConfig;
import com.m7.wide.eclipse.library.WsLibraryManager;
import com.m7.wide.eclipse.project.facet.FacetUtil;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.jarlib.JarLibInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * Uninstall-time config: lists which library jars are present in WEB-INF/lib and which of them the
 * user has selected to remove.
 */
public class DownloadableLibProviderUninstallConfig extends AbstractOperationConfig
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

  private List<String> mExistingJarNames;
  private List<String> mSelectedJarNames;

  public List<String> getLibraryJarNames()
  {
    // Computed once, so later changes on disk are not seen. If the folder cannot be found this
    // returns an empty list and is computed again on the next call.
    if (mExistingJarNames == null)
    {
      // Uses the version currently installed on the project, because the jars to remove belong to
      // that version.
      WsLibraryConfig libMetaData = getLibraryMetaData();
      JarLibInfo jarLibInfo = (libMetaData == null) ? null : libMetaData.getJarLibInfo(getOldFacetVersion());
      List jars = (jarLibInfo == null) ? Collections.EMPTY_LIST : jarLibInfo.getAllRequiredJars();

      // now walk the jars we want to uninstall and remove any that are not there
      File destFileDir = getDestFileDir();
      if (destFileDir != null)
      {
        mExistingJarNames = new ArrayList(jars.size());
        Iterator iter = jars.iterator();
      {
          while (iter.hasNext())
          {
            JarLibInfo.LibraryJar libJar = (JarLibInfo.LibraryJar)iter.next();
            File file = new File(destFileDir, libJar.getJarName());
        // Jars that are listed but not on disk are left out.
        if (file.exists())
        {
              mExistingJarNames.add(libJar.getJarName());
            }
          }
        }
      }
    }

    return (mExistingJarNames != null) ? mExistingJarNames : new ArrayList<String>();
  }

  public List<String> getSelectedJarNames()
  {
    if (mSelectedJarNames == null)
    {
      // by default all of the jars will be selected
      mSelectedJarNames = new ArrayList<String>(getLibraryJarNames());
    }
    return mSelectedJarNames;
  }

  public void setSelectedJarNames(List<String> selNames)
  {
    // The list is kept as given, not copied. Passing null restores the default on the next get.
    mSelectedJarNames = selNames;
  }

  /**
   * Set the current library name associated with this config.
   * <p/>
   * Listeners (property name: {@link #NAME_PROP}) will be notified of the change.
   */
  public synchronized void setLibraryName(String name)
  {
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
   * The old facet version under libraries.  Always use the 'version' version string and not the BEA version.
   */
  public String getOldFacetVersion()
  {
    // Reads the facet version installed on the project named by the parent config, not the version
    // this config targets.
    IProject proj = FacetUtil.getProject(getParent().getProjectName());
    IProjectFacetVersion ver = FacetUtil.getProjectFacetVersion(proj, getProjectFacetVersion().getProjectFacet().getId());
    return ver.getVersionString();
  }

  public File getDestFileDir()
  {
    // look to see if the jars are actually in the web-inf lib
    try
    {
      // Returns null when there is no web project or a CoreException is thrown here.
      IProject project = FacetUtil.getProject(getParent().getProjectName());
      WebProject webProject = FacetInstallUtil.getValidWebProject(project);
      if (webProject == null)
      {
        return null;
      }
      File destFileDir = new File(webProject.getWebApp(0).getRootUrl().getPath());
      destFileDir = new File(destFileDir, "WEB-INF/lib/");
      return destFileDir;
    }
    catch (CoreException e)
    {
      return null;
    }
  }

 /**
  * The meta data file for the downloadable libraries. Based on the "metadata-uri" parameter in
  * the orig fragment.
  */
  public WsLibraryConfig getLibraryMetaData()
  {
    // Cached after the first success. A ConfigException is logged and null is returned, and
    // loading is tried again on the next call.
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
      setLibraryName((String)val);
    }
  }


}
