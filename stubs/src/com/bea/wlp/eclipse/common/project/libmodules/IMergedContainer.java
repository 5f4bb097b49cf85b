/*
 * Stand-in for a class of another product that no registry serves: a folder of the merged view of
 * a project's web content. Only the members the plug-in uses.
 */
package com.bea.wlp.eclipse.common.project.libmodules;

/**
 * A folder of a merged view of web content; its hash code is stable for a given folder.
 */
public interface IMergedContainer extends IMergedResource {

    /**
     * @return the files and folders in it
     */
    IMergedResource[] getChildren();

    /**
     * @param name the name of a child
     * @return the child of that name, or null
     */
    IMergedResource findByName(String name);
}
