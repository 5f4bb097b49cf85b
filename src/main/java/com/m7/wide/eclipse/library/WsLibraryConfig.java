/*
 * Loads a library metadata properties file and builds one JarLibInfo for each facet version named
 * in its "versions" property. Jar locations resolve against a base URL: the folder named by a
 * system property, or else the metadata file itself. Every failure, including a missing file,
 * comes out of the constructor as a ConfigException. The download folder and label are set
 * afterwards, and wizards read them when they run.
 */
package com.m7.wide.eclipse.library;

import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.webapp.jarlib.JarLibInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The metadata of a downloadable library: which jars each facet version needs and where they are
 * downloaded from (see {@link JarLibInfo} for the file's form; relative locations are resolved
 * against {@link #DOWNLOAD_LOCATION_PROP}), with where downloads go and the label new libraries
 * are named after.
 */
public class WsLibraryConfig {

    /**
     * The system property naming the folder that the jar locations of metadata are relative to
     * (e.g. a local Maven repository); without it they are relative to the metadata file.
     */
    public static final String DOWNLOAD_LOCATION_PROP = "com.m7.nitrox.downloadLocation";

    private String mLibMgrName;

    /** facet version to JarLibInfo, in the order of the file */
    private Map mJarLibInfos = new LinkedHashMap();

    private File mDownloadScratchLocation;

    private String mLibraryLabel;

    /**
     * Reads a metadata file.
     *
     * @param metaDataFile the file
     * @param libMgrName the name of the library manager that keeps the libraries made from it
     * @throws ConfigException when the file is missing or unreadable, or a version it lists has
     * no jars
     */
    public WsLibraryConfig(File metaDataFile, String libMgrName) throws ConfigException {
        mLibMgrName = libMgrName;
        try {
            // A missing file is raised as an IOException too, so it reaches the same
            // ConfigException wrapping as read errors.
            if (metaDataFile == null || !metaDataFile.isFile()) {
                throw new FileNotFoundException("no library metadata file " + metaDataFile);
            }
            Properties metaData = new Properties();
            try (InputStream in = new FileInputStream(metaDataFile)) {
                metaData.load(in);
            }
            String location = System.getProperty(DOWNLOAD_LOCATION_PROP);
            // new File(location, ".") normalized yields a URL ending in a slash, so relative jar
            // locations resolve inside that folder and not beside it.
            URL baseUrl = location == null ? FileUtil.getFileUrl(metaDataFile)
                                           : new File(location, ".").toURI().normalize().toURL();
            // A missing "versions" property gives no versions, and such a config knows no facet
            // version.
            List versions = StringUtil.strToList(metaData.getProperty("versions", ""), ',', true);
            for (int i = 0; i < versions.size(); i++) {
                String version = (String) versions.get(i);
                JarLibInfo info = JarLibInfo.read(metaData, version, baseUrl);
                // A listed version without jar info fails the whole config, not just that version.
                if (info == null) {
                    throw new IOException("no jars of version " + version + " in " + metaDataFile);
                }
                mJarLibInfos.put(version, info);
            }
        }
        catch (IOException ex) {
            throw new ConfigException(ex);
        }
    }

    /**
     * @return the name of the library manager that keeps the libraries made from this metadata
     */
    public String getLibraryManagerName() {
        return mLibMgrName;
    }

    /**
     * @param dir the folder downloaded jars go into
     */
    public void setDownloadScratchLocation(File dir) {
        mDownloadScratchLocation = dir;
    }

    /**
     * @return the folder downloaded jars go into, or null when none was set
     */
    public File getDownloadScratchLocation() {
        return mDownloadScratchLocation;
    }

    /**
     * @param label the label new libraries are named after, e.g. "JSTL"
     */
    public void setLibraryLabel(String label) {
        mLibraryLabel = label;
    }

    /**
     * @return the label new libraries are named after, or null
     */
    public String getLibraryLabel() {
        return mLibraryLabel;
    }

    /**
     * @return what the library is for a facet version, or null when the metadata does not know
     * that version
     */
    public JarLibInfo getJarLibInfo(String facetVersion) {
        return (JarLibInfo) mJarLibInfos.get(facetVersion);
    }

    /**
     * @return the facet versions the metadata knows (String)
     */
    public List getJarLibInfoVersions() {
        // A new list is returned, so callers cannot change the map through it.
        return new ArrayList(mJarLibInfos.keySet());
    }
}
