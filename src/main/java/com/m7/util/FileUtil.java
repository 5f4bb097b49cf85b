/*
 * Static helpers over java.io.File and java.nio.file: listing files and folders, splitting
 * extensions from names, and reading or writing whole files. The listing methods return raw lists
 * of File in the order listFiles gives at each level, with a subfolder's entries placed where that
 * subfolder was met.
 */
package com.m7.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for files.
 */
public class FileUtil {

    /**
     * Returns the files at any depth under a folder whose names end with a suffix.
     *
     * @return a list of File, empty when the folder does not exist
     */
    public static List getDeepFiles(File dir, String suffix) {
        return getFiles(dir, suffix, true);
    }

    /**
     * Returns the files under a folder whose names end with a suffix.
     *
     * @param recursive false for the folder's own files only
     * @return a list of File, empty when the folder does not exist
     */
    public static List getFiles(File dir, String suffix, boolean recursive) {
        List files = new ArrayList();
        // listFiles returns null for a missing path, a plain file or an unreadable folder; the
        // loop guard turns each of these into an empty result.
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            File child = children[i];
            if (child.isDirectory()) {
                if (recursive) {
                    files.addAll(getFiles(child, suffix, true));
                }
            }
            else if (child.getName().endsWith(suffix)) {
                files.add(child);
            }
        }
        return files;
    }

    /**
     * Returns the sub-folders of a folder.
     *
     * @param recursive false for the direct sub-folders, true for every descendant folder
     * @return a list of File
     */
    public static List getDirectories(File dir, boolean recursive) {
        List dirs = new ArrayList();
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].isDirectory()) {
                // Each folder is added before its descendants, so a parent always comes before its
                // children in the list.
                dirs.add(children[i]);
                if (recursive) {
                    dirs.addAll(getDirectories(children[i], true));
                }
            }
        }
        return dirs;
    }

    /**
     * @return the extension of a file name without the dot, or null when it has none
     */
    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "gz", and "name." gives an empty extension.
        return dot < 0 ? null : fileName.substring(dot + 1);
    }

    /**
     * @return the file name without its last extension ("price.tag" gives "price")
     */
    public static String removeFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * @return the file: URL of a file; a folder's URL ends with "/"
     */
    public static URL getFileUrl(File f) {
        try {
            // toURI appends "/" for an existing folder; a MalformedURLException is rethrown
            // unchecked.
            return f.toURI().toURL();
        }
        catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * @return the whole content of a file
     */
    public static byte[] readFile(File f) throws IOException {
        // The whole file is read into memory at once.
        return Files.readAllBytes(f.toPath());
    }

    /**
     * Creates or overwrites a file with a text in UTF-8.
     */
    public static void writeTextFile(File f, String text) throws IOException {
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
