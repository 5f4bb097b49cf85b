/*
 * A view of one library folder and its loaded descriptor properties. It is made only by
 * WsLibraryManager, which writes the descriptor with the property names below. Missing properties
 * read as empty strings, not null.
 */
package com.m7.wide.eclipse.library;

import com.m7.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A library of a {@link WsLibraryManager}: a folder named after the library, holding its jars and
 * its descriptor {@value #DESCRIPTOR} (the facet version it is for, its exact version and the
 * names of its jars).
 */
public class WsLibrary {

    /** the descriptor of a library, in its folder */
    public static final String DESCRIPTOR = "library.properties";

    static final String VERSION_PROP = "version";

    static final String EXACT_VERSION_PROP = "exact-version";

    static final String JARS_PROP = "jars";

    private File mFolder;

    private Properties mProps;

    WsLibrary(File folder, Properties props) {
        mFolder = folder;
        mProps = props;
    }

    /**
     * @return the name of the library
     */
    public String getName() {
        // The name is the folder name, so renaming the folder renames the library.
        return mFolder.getName();
    }

    /**
     * @return the facet version the library is for, e.g. "1.2"
     */
    public String getLibraryVersion() {
        return mProps.getProperty(VERSION_PROP, "");
    }

    /**
     * @return the exact version of the library, e.g. "1.2_04"
     */
    public String getLibraryExactVersion() {
        return mProps.getProperty(EXACT_VERSION_PROP, "");
    }

    /**
     * @return the jar files of the library (File)
     */
    public List getLibraryJars() {
        List jars = new ArrayList();
        String names = mProps.getProperty(JARS_PROP, "");
        // Without a jars property, or with an empty one, the library has no jars and the list is
        // empty.
        if (names.length() > 0) {
            // The jars property is a comma-separated list, e.g. "a.jar,b.jar" gives <folder>/a.jar
            // and <folder>/b.jar. These files are not checked to exist.
            for (Object name : StringUtil.strToList(names, ',', true)) {
                jars.add(new File(mFolder, (String) name));
            }
        }
        return jars;
    }

    public String toString() {
        return getName() + " (" + getLibraryExactVersion() + ")";
    }
}
