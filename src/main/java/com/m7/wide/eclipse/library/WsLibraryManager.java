/*
 * Manages libraries of one kind as plain folders under the plug-in's state location, with no
 * cache. Each call reads or changes the disk directly, which is why separate instances for the
 * same name always agree. A folder counts as a library only once its descriptor exists, and
 * createWsLibrary writes the descriptor last. A library being made is therefore not listed until
 * it is complete.
 */
package com.m7.wide.eclipse.library;

import com.m7.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.FrameworkUtil;

/**
 * The user libraries of one kind (one manager name), kept in the plug-in's state folder under
 * "libraries/&lt;manager name&gt;", one folder per library (see {@link WsLibrary}). Managers keep
 * no state of their own: any number of them may be made for the same name.
 */
public class WsLibraryManager {

    private File mFolder;

    /**
     * @return the names of the managers that keep libraries (String), sorted
     */
    public static List getAllManagerNames() {
        List names = new ArrayList();
        // listFiles returns null when the libraries folder does not exist yet, and the result is
        // then an empty list.
        File[] folders = getLibrariesFolder().listFiles();
        for (int i = 0; folders != null && i < folders.length; i++) {
            if (folders[i].isDirectory()) {
                names.add(folders[i].getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * @param managerName the name of the libraries' kind, e.g. "jstl"
     */
    public WsLibraryManager(String managerName) {
        mFolder = new File(getLibrariesFolder(), managerName);
    }

    private static File getLibrariesFolder() {
        // The state location is the bundle's own workspace metadata folder, so libraries belong to
        // the workspace.
        File state = Platform.getStateLocation(FrameworkUtil.getBundle(WsLibraryManager.class)).toFile();
        return new File(state, "libraries");
    }

    /**
     * @return the names of the libraries (String), sorted
     */
    public List getAllWsLibraryNames() {
        List names = new ArrayList();
        File[] folders = mFolder.listFiles();
        for (int i = 0; folders != null && i < folders.length; i++) {
            // Folders without a descriptor file are skipped, e.g. one whose descriptor was never
            // written.
            if (new File(folders[i], WsLibrary.DESCRIPTOR).isFile()) {
                names.add(folders[i].getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * @return the library of that name, or null when there is none or it cannot be read
     */
    public WsLibrary getWsLibrary(String name) {
        File folder = new File(mFolder, name);
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, WsLibrary.DESCRIPTOR))) {
            props.load(in);
        }
        catch (IOException ex) {
            // A missing folder and an unreadable descriptor both give null, and callers use null
            // as "no such library".
            return null;
        }
        return new WsLibrary(folder, props);
    }

    /**
     * Makes a library from jars, copied into its folder.
     *
     * @param name the name of the library, usable as a file name
     * @param version the facet version it is for
     * @param exactVersion its exact version
     * @param jarFiles its jars (File)
     * @return the library
     * @throws IOException when a library of that name exists or a jar cannot be copied
     */
    public WsLibrary createWsLibrary(String name, String version, String exactVersion, List jarFiles)
        throws IOException {
        File folder = new File(mFolder, name);
        // Any existing entry of that name, even one without a descriptor, blocks creation.
        if (folder.exists()) {
            throw new IOException("a library named " + name + " exists");
        }
        folder.mkdirs();
        List jarNames = new ArrayList();
        for (int i = 0; i < jarFiles.size(); i++) {
            File jar = (File) jarFiles.get(i);
            // The copy keeps the jar's file name and does not replace. Two jars with the same name
            // therefore fail with an IOException, and the jars already copied stay in the folder.
            Files.copy(jar.toPath(), new File(folder, jar.getName()).toPath());
            jarNames.add(jar.getName());
        }
        Properties props = new Properties();
        props.setProperty(WsLibrary.VERSION_PROP, version);
        props.setProperty(WsLibrary.EXACT_VERSION_PROP, exactVersion);
        // The names are joined with commas, the form WsLibrary.getLibraryJars splits apart again.
        props.setProperty(WsLibrary.JARS_PROP, StringUtil.listToStr(jarNames, ','));
        // The descriptor is written after all the jars, so the library becomes visible only once
        // its jars are in place.
        try (OutputStream out = new FileOutputStream(new File(folder, WsLibrary.DESCRIPTOR))) {
            props.store(out, name);
        }
        return new WsLibrary(folder, props);
    }

    /**
     * Deletes a library and its jars; nothing when there is none of that name.
     */
    public void removeWsLibrary(String name) {
        File folder = new File(mFolder, name);
        // Only the files directly in the folder are deleted. The folder itself is removed only
        // when that leaves it empty, and a missing folder gives a null listing, so nothing
        // happens.
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        folder.delete();
    }
}
