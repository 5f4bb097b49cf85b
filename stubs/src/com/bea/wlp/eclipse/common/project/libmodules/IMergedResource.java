/*
 * Stand-in for a class of another product that no registry serves: a file or folder of the merged
 * view of a project's web content. Only the members the plug-in uses.
 */
package com.bea.wlp.eclipse.common.project.libmodules;

import java.io.File;

/**
 * A file or folder of a merged view of web content.
 */
public interface IMergedResource {

    /**
     * The kinds of merged resources.
     */
    enum Type {
        /** a file */
        FILE,
        /** a folder */
        FOLDER
    }

    /**
     * @return the name of the file or folder
     */
    String getName();

    /**
     * @return FILE or FOLDER
     */
    Type getType();

    /**
     * @return true when a workspace resource backs it (local content), false for content of a
     * library module
     */
    boolean isResource();

    /**
     * @return the file or folder on disk behind it
     */
    File getUnderlyingFile();
}
