/*
 * Reads and holds the download description of one facet version of a library. read pulls the
 * version's exact version, jar names and jar URLs out of the metadata properties and builds a
 * JarLibInfo whose list of LibraryJar entries cannot be changed; the getters only return what was
 * read.
 */
package com.m7.wide.webapp.jarlib;

import com.m7.util.StringUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * What a downloadable library is for one version of its facet, as its metadata file says: the
 * exact version that can be downloaded and the jars it is made of.
 * <p>
 * The metadata file is a properties file: {@code versions} lists the facet versions it knows
 * (comma separated), and for each version V, {@code V.exact-version} is the downloadable version,
 * {@code V.jars} the names of the jars (comma separated) and {@code V.jar.NAME} the URL a jar is
 * downloaded from, relative to a download location or absolute.
 */
public class JarLibInfo {

    private String mVersion;

    private String mExactVersion;

    private List mJars;

    /**
     * @param version the facet version
     * @param exactVersion the downloadable version, e.g. "1.2_04"
     * @param jars the jars (LibraryJar)
     */
    public JarLibInfo(String version, String exactVersion, List jars) {
        mVersion = version;
        mExactVersion = exactVersion;
        // The list is copied and then wrapped, so later changes to the caller's list do not show
        // here and callers cannot change the jars.
        mJars = Collections.unmodifiableList(new ArrayList(jars));
    }

    /**
     * Reads the entry of a facet version from library metadata.
     *
     * @param metaData the properties of the metadata file
     * @param version a facet version
     * @param baseUrl the download location, against which jar URLs are resolved
     * @return the entry, or null when the metadata lists no jars for that version
     * @throws IOException when the entry has no exact version or a jar URL is malformed
     */
    public static JarLibInfo read(Properties metaData, String version, URL baseUrl)
        throws IOException {
        // A version with no jars, or one absent from the file, is not an error and gives null.
        String jarNames = metaData.getProperty(version + ".jars", "").trim();
        if (jarNames.length() == 0) {
            return null;
        }
        String exactVersion = metaData.getProperty(version + ".exact-version");
        // Listed jars without an exact version make the entry invalid, which is reported as an
        // IOException.
        if (exactVersion == null) {
            throw new IOException("no " + version + ".exact-version");
        }
        List jars = new ArrayList();
        // Each name is looked up under "V.jar.NAME"; for version "1.2" and jar "core.jar" the key
        // is "1.2.jar.core.jar".
        for (Object name : StringUtil.strToList(jarNames, ',', true)) {
            String url = metaData.getProperty(version + ".jar." + name);
            // new URL(baseUrl, url) resolves a relative value against the download location and
            // keeps an absolute one as it is. A jar with no URL key gets null, and a malformed
            // value throws MalformedURLException, which is an IOException.
            jars.add(new LibraryJar((String) name, url == null ? null : new URL(baseUrl, url)));
        }
        return new JarLibInfo(version, exactVersion.trim(), jars);
    }

    /**
     * @return the facet version, e.g. "1.2"
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * @return the exact version that can be downloaded, e.g. "1.2_04"
     */
    public String getBeaUrlVersion() {
        // Returns the exact version read from "V.exact-version", trimmed.
        return mExactVersion;
    }

    /**
     * @return the jars the library is made of (LibraryJar)
     */
    public List getAllRequiredJars() {
        return mJars;
    }

    /**
     * A jar of a library.
     */
    public static class LibraryJar {

        private String mJarName;

        private URL mUrl;

        /**
         * @param jarName the file name of the jar
         * @param url where it is downloaded from, or null when it cannot be
         */
        public LibraryJar(String jarName, URL url) {
            mJarName = jarName;
            mUrl = url;
        }

        /**
         * @return the file name of the jar, as in WEB-INF/lib
         */
        public String getJarName() {
            return mJarName;
        }

        /**
         * @return where the jar is downloaded from, or null when it cannot be
         */
        public URL getUrl() {
            return mUrl;
        }
    }
}
