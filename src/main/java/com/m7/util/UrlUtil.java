/*
 * Pulls files, file names and jar entries out of URLs, builds jar-entry URLs, and tests URLs for
 * protocol, remoteness and containment. It handles jar: URLs by splitting the path at "!/": the
 * jar's own URL lies before it and the entry after it.
 */
package com.m7.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Helpers for URLs, file: and jar: URLs in particular.
 */
public class UrlUtil {

    /**
     * Separates the jar file's URL from the entry inside it in a jar: URL.
     */
    private static final String JAR_SEPARATOR = "!/";

    /**
     * @return the file of a file: URL, or null for other protocols
     */
    public static File getUrlFile(URL url) {
        if (url == null || !isFileUrl(url)) {
            return null;
        }
        try {
            // Going through URI decodes escapes, so "file:/a%20b.jsp" gives the file "a b.jsp".
            return new File(url.toURI());
        }
        catch (Exception ex) {
            // Reached when the URL is not a valid URI, for example when it has an unescaped space,
            // or when File rejects the URI. The path is then used as written, escapes not decoded.
            return new File(url.getPath());
        }
    }

    /**
     * @return the last segment of a URL's path; for a jar: URL, of its entry
     */
    public static String getUrlFileName(URL url) {
        String path = url.getPath();
        // A trailing slash is dropped first, so "file:/a/b/" gives "b". The path "/" gives "".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // For a jar: URL the path is "file:/x.jar!/a/b.tag", so its last segment is that of the
        // entry, "b.tag".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * @return true for a jar: URL
     */
    public static boolean isJarUrl(URL url) {
        return "jar".equals(url.getProtocol());
    }

    /**
     * @return true for a file: URL
     */
    public static boolean isFileUrl(URL url) {
        return "file".equals(url.getProtocol());
    }

    /**
     * @return the URL of the jar file of a jar: URL ("jar:file:/x.jar!/e" gives "file:/x.jar"),
     * or null when the URL is no jar: URL
     */
    public static URL getJarFileUrl(URL url) {
        if (!isJarUrl(url)) {
            return null;
        }
        String path = url.getPath();
        int sep = path.indexOf(JAR_SEPARATOR);
        try {
            // Without "!/" the whole path is taken as the jar file's URL. A path that is no URL
            // gives null through the catch.
            return new URL(sep < 0 ? path : path.substring(0, sep));
        }
        catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * @return the URL of an entry of a jar file ("jar:file:/x.jar!/entry"), or null when it
     * cannot be made
     */
    public static URL getJarEntryUrl(File jarFile, String entryName) {
        // Dropping a leading slash keeps the result from holding "!//".
        if (entryName.startsWith("/")) {
            entryName = entryName.substring(1);
        }
        try {
            return new URL("jar:" + FileUtil.getFileUrl(jarFile) + JAR_SEPARATOR + entryName);
        }
        catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * @return the entry of a jar: URL ("META-INF/tags/my.tag"), or null when it has none
     */
    public static String getJarEntryFromJarUrl(URL url) {
        String path = url.getPath();
        int sep = path.indexOf(JAR_SEPARATOR);
        // The protocol is not checked, so any URL whose path holds "!/" yields what follows it; a
        // path ending in "!/" yields "".
        return sep < 0 ? null : path.substring(sep + JAR_SEPARATOR.length());
    }

    /**
     * @return true when child lies inside the folder parent
     */
    public static boolean isParentUrl(URL parent, URL child) {
        try {
            // normalize removes "." and ".." segments. For example, "file:/a/b/../c/x.jsp" becomes
            // "file:/a/c/x.jsp" before the comparison.
            URI p = parent.toURI().normalize();
            URI c = child.toURI().normalize();
            String pStr = p.toString();
            if (!pStr.endsWith("/")) {
                // The added slash keeps "file:/a/b" from counting as the parent of
                // "file:/a/bc/x.jsp".
                pStr += "/";
            }
            return c.toString().startsWith(pStr);
        }
        catch (Exception ex) {
            // A URL that is not a valid URI counts as not contained.
            return false;
        }
    }

    /**
     * Resolves a uri against a base URL as {@code new URL(base, uri)} does; an absolute uri wins.
     *
     * @return the URL, or null when it cannot be made
     */
    public static URL resolveUri(URL base, String uri) {
        try {
            // With a null base the uri itself must be absolute, or MalformedURLException gives
            // null.
            return new URL(base, uri);
        }
        catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * @return true when the uri names a network resource (http:, https:, ftp:)
     */
    public static boolean isRemote(String uri) {
        String lower = uri.toLowerCase();
        return lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("ftp:");
    }
}
