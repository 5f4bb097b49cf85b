/*
 * Translates between web URIs and the files of a project, using folder mappings that each place a
 * project folder at a web path. The constructor normalizes every mapping once into parallel arrays
 * of absolute folders and "/"-led web paths. It also sorts two index arrays so that lookups try
 * the most specific path first: by web path for resolveUriMultiple and resolveUri, and by folder
 * path for makeAbsoluteUri and isInWebApp. The state is built only in the constructor and only
 * read afterwards, and a mapping index i refers to the same entry in mMappings, mFolders and
 * mWebPaths.
 */
package com.m7.wide.webapp;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Maps the web URIs of a web application to the folders of its project. Each mapping puts a
 * project folder (relative to the project, "" or "/" for the project folder itself) at a web URI
 * ("/" for the web root, or a sub-path such as "/extra").
 */
public class WebAppFolderMapper {

    /**
     * Never null after construction; a null argument becomes an empty array, which makes every
     * lookup return nothing.
     */
    private MappingInfo[] mMappings;

    /** the mappings' folders, in the order of mMappings */
    private File[] mFolders;

    /** the mappings' web paths ("/" or "/a/b"), in the order of mMappings */
    private String[] mWebPaths;

    /** indexes of the mappings, longest web path first (for resolving URIs) */
    private Integer[] mByWebPath;

    /** indexes of the mappings, longest folder path first (for making URIs) */
    private Integer[] mByFolder;

    /**
     * @param projectFolder the folder of the project
     * @param mappings the folder mappings of the web application
     */
    public WebAppFolderMapper(File projectFolder, MappingInfo[] mappings) {
        mMappings = mappings != null ? mappings : new MappingInfo[0];
        int n = mMappings.length;
        mFolders = new File[n];
        mWebPaths = new String[n];
        mByWebPath = new Integer[n];
        mByFolder = new Integer[n];
        // Made absolute so that the folders compare with the absolute, normalized paths that
        // makeAbsoluteUri builds from URLs.
        File base = projectFolder.getAbsoluteFile();
        for (int i = 0; i < n; i++) {
            String projectPath = trimSlashes(mMappings[i].getProjectUri());
            // An empty project path, from "", "/" or null, maps the project folder itself;
            // normalizing then folds "." and ".." segments, so "web/../docs" becomes the docs
            // folder.
            File folder = projectPath.length() == 0 ? base : new File(base, projectPath);
            mFolders[i] = folder.toPath().normalize().toFile();
            // Every web URI form reduces to one shape: "", "/" and null give "/", while "extra/"
            // and "/extra" both give "/extra".
            mWebPaths[i] = "/" + trimSlashes(mMappings[i].getWebUri());
            mByWebPath[i] = Integer.valueOf(i);
            mByFolder[i] = Integer.valueOf(i);
        }
        // Object sorting in Arrays.sort is stable, so mappings whose web paths have equal length
        // keep constructor order; longer paths come first, so "/extra" is tried before "/".
        Arrays.sort(mByWebPath, new Comparator() {
            public int compare(Object a, Object b) {
                return mWebPaths[((Integer) b).intValue()].length()
                    - mWebPaths[((Integer) a).intValue()].length();
            }
        });
        // Longest folder path first, so a folder nested inside another mapped folder claims its
        // files before the outer one does.
        Arrays.sort(mByFolder, new Comparator() {
            public int compare(Object a, Object b) {
                return mFolders[((Integer) b).intValue()].getPath().length()
                    - mFolders[((Integer) a).intValue()].getPath().length();
            }
        });
    }

    /**
     * @return the mappings given to the constructor
     */
    public MappingInfo[] getMappings() {
        return mMappings;
    }

    /**
     * @return the URL of the first folder mapped at the web root, else of the first mapped folder;
     * null when there is no mapping
     */
    public URL getRootUrl() {
        // Constructor order, not the sorted index, decides which root mapping wins when several
        // sit at "/".
        for (int i = 0; i < mMappings.length; i++) {
            if (mWebPaths[i].equals("/")) {
                return folderUrl(mFolders[i]);
            }
        }
        // With no root mapping, the first mapping in constructor order stands in.
        return mMappings.length > 0 ? folderUrl(mFolders[0]) : null;
    }

    /**
     * Resolves a web URI against every mapping that holds it, the most specific mapping first.
     *
     * @param uri a URI relative to the web root, with or without a leading "/"
     * @param existingOnly true to leave out the files and folders that do not exist
     * @return the URLs; a URI ending with "/" gives folder URLs ending with "/"
     */
    public URL[] resolveUriMultiple(String uri, boolean existingOnly) {
        List urls = new ArrayList();
        // Collapses "." and ".." so a URI cannot climb above a mapping's folder through its web
        // path; null means ".." left the web root.
        String path = normalizeWebPath(uri);
        if (path == null) {
            return new URL[0];
        }
        // Tested on the raw URI, because normalization drops the trailing slash; an empty URI
        // names the web root and so counts as a folder.
        boolean isFolder = uri.length() == 0 || uri.endsWith("/");
        for (int k = 0; k < mByWebPath.length; k++) {
            int i = mByWebPath[k].intValue();
            String webPath = mWebPaths[i];
            String rest;
            // The root mapping holds every path; substring(1) drops the leading "/", leaving ""
            // for the root itself.
            if (webPath.equals("/")) {
                rest = path.substring(1);
            }
            else if (path.equals(webPath)) {
                rest = "";
            }
            else if (path.startsWith(webPath + "/")) {
                rest = path.substring(webPath.length() + 1);
            }
            else {
                continue;
            }
            // Example with "web" at "/" and "extra" at "/extra": the URI "extra/a.js" first gives
            // extra/a.js via "/extra" (rest "a.js"), then web/extra/a.js via the root (rest
            // "extra/a.js").
            File f = rest.length() == 0 ? mFolders[i] : new File(mFolders[i], rest);
            if (existingOnly && !f.exists()) {
                continue;
            }
            // An existing directory also gets a folder URL when the URI lacked its trailing slash.
            URL url = isFolder || f.isDirectory() ? folderUrl(f) : FileUtil.getFileUrl(f);
            // Two mappings can point at the same folder; the URL is kept once, at its most
            // specific position.
            if (!urls.contains(url)) {
                urls.add(url);
            }
        }
        return (URL[]) urls.toArray(new URL[urls.size()]);
    }

    /**
     * Resolves a web URI to one URL: the first one that exists, else the most specific one.
     *
     * @param uri a URI relative to the web root ("WEB-INF/web.xml", "/WEB-INF/tags/")
     * @return the URL, or null when no mapping holds the URI
     */
    public URL resolveUri(String uri) {
        if (uri == null) {
            return null;
        }
        // Two passes: an existing file under a less specific mapping beats a missing one under a
        // more specific mapping.
        URL[] existing = resolveUriMultiple(uri, true);
        if (existing.length > 0) {
            return existing[0];
        }
        // When nothing exists, the most specific candidate is returned anyway; null comes only
        // when no mapping holds the URI or ".." leaves the web root.
        URL[] all = resolveUriMultiple(uri, false);
        return all.length > 0 ? all[0] : null;
    }

    /**
     * Makes the web URI of a file or folder of the web application, the inverse of
     * {@link #resolveUri(String)}.
     *
     * @param url a file: URL
     * @return the URI with a leading "/" and, but for the web root, no trailing "/"
     * ("/WEB-INF/tags/a.tag", "/WEB-INF/tags"); null when the URL is outside the web application
     */
    public String makeAbsoluteUri(URL url) {
        File f = url != null ? UrlUtil.getUrlFile(url) : null;
        if (f == null) {
            return null;
        }
        // Normalized like the mapped folders, so ".." segments in the URL cannot place the path
        // outside a folder it merely starts with textually.
        Path path = f.getAbsoluteFile().toPath().normalize();
        for (int k = 0; k < mByFolder.length; k++) {
            int i = mByFolder[k].intValue();
            Path folder = mFolders[i].toPath();
            // Path.startsWith compares whole name elements, so the folder "web" does not hold
            // "webx/a.jsp".
            if (path.startsWith(folder)) {
                String rest = folder.relativize(path).toString().replace(File.separatorChar, '/');
                if (rest.length() == 0) {
                    // The mapped folder itself gives its bare web path, e.g. "/" or "/extra".
                    return mWebPaths[i];
                }
                // Example: "extra" at "/extra" and the file extra/js/a.js give "/extra/js/a.js";
                // under a root mapping, web/a.jsp gives "/a.jsp".
                return mWebPaths[i].equals("/") ? "/" + rest : mWebPaths[i] + "/" + rest;
            }
        }
        return null;
    }

    /**
     * @param url a file: URL, or a jar: URL whose jar file is tested
     * @return true when it lies under a mapped folder
     */
    public boolean isInWebApp(URL url) {
        // A jar: URL is reduced to the URL of its jar file, so an entry inside a jar under a
        // mapped folder counts as inside the web application.
        if (url != null && UrlUtil.isJarUrl(url)) {
            url = UrlUtil.getJarFileUrl(url);
        }
        return makeAbsoluteUri(url) != null;
    }

    /**
     * @param existingOnly true for the folders that exist only
     * @return the URLs of the WEB-INF folders, one per mapped web root
     */
    public URL[] getWebInfUrls(boolean existingOnly) {
        // The trailing "/" makes the results folder URLs; a mapping placed at "/WEB-INF" itself
        // also contributes its folder.
        return resolveUriMultiple("WEB-INF/", existingOnly);
    }

    /**
     * Finds the mapping of the web root among the mappings of a new project.
     *
     * @param mappings the mappings
     * @param projectName the name of the project; the mappings are relative to the project, so
     * the name does not change the answer
     * @return the first mapping at the web root "/", or null
     */
    public static MappingInfo findProjectRootMapping(MappingInfo[] mappings, String projectName) {
        // Null mappings give null; trimSlashes reduces "", "/" and null web URIs to "", the web
        // root.
        for (int i = 0; mappings != null && i < mappings.length; i++) {
            if (trimSlashes(mappings[i].getWebUri()).length() == 0) {
                return mappings[i];
            }
        }
        return null;
    }

    /**
     * @return "/" followed by the segments of the URI with "." and ".." applied; null when ".."
     * leaves the web root
     */
    private static String normalizeWebPath(String uri) {
        // Backslashes count as separators, and empty segments from "//" or a leading "/" are
        // dropped like ".". For example, "a/./b/../c" gives "/a/c", while "../x" or "a/../.."
        // gives null.
        String[] segments = uri.replace('\\', '/').split("/");
        List kept = new ArrayList();
        for (int i = 0; i < segments.length; i++) {
            String s = segments[i];
            if (s.length() == 0 || s.equals(".")) {
                continue;
            }
            if (s.equals("..")) {
                if (kept.isEmpty()) {
                    return null;
                }
                kept.remove(kept.size() - 1);
            }
            else {
                kept.add(s);
            }
        }
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < kept.size(); i++) {
            path.append('/').append(kept.get(i));
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    /**
     * Null becomes ""; whitespace is trimmed, backslashes become "/", and all leading and trailing
     * slashes go, so "\web\" becomes "web".
     */
    private static String trimSlashes(String s) {
        if (s == null) {
            return "";
        }
        s = s.trim().replace('\\', '/');
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * @return the file: URL of a folder, ending with "/" whether the folder exists or not
     */
    private static URL folderUrl(File folder) {
        // The trailing "/" matters because relative URIs resolved against the URL then land inside
        // the folder rather than beside it; the check covers URLs that come back without it.
        URL url = FileUtil.getFileUrl(folder);
        String s = url.toExternalForm();
        if (s.endsWith("/")) {
            return url;
        }
        try {
            return new URL(s + "/");
        }
        catch (MalformedURLException ex) {
            // On failure the URL is returned without the slash rather than failing the lookup.
            return url;
        }
    }

    /**
     * One mapping: a project folder at a web URI.
     */
    public static class MappingInfo {

        /**
         * Kept as given; trimming and normalizing happen in the WebAppFolderMapper constructor, so
         * values here may carry slashes or be null.
         */
        private String mProjectUri;

        private String mWebUri;

        /**
         * @param projectUri the folder relative to the project, "" or "/" for the project folder
         * @param webUri the web URI it is mapped at, "/" for the web root
         */
        public MappingInfo(String projectUri, String webUri) {
            mProjectUri = projectUri;
            mWebUri = webUri;
        }

        /**
         * @return the folder relative to the project
         */
        public String getProjectUri() {
            return mProjectUri;
        }

        /**
         * @return the web URI the folder is mapped at
         */
        public String getWebUri() {
            return mWebUri;
        }

        /**
         * @return "projectUri -> webUri"
         */
        public String toString() {
            return mProjectUri + " -> " + mWebUri;
        }
    }
}
