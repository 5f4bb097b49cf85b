/*
 * Takes the map copyFiles returned and lists its new jars, all checked. After OK,
 * overwriteSelectedFiles hands each checked jar and the jar it replaces to FacetUtil.overwrite,
 * refreshing that folder. The map is the only link from a row to its target, so both the rows and
 * getText read it.
 */
package com.m7.wide.eclipse.project.facet;

import com.m7.wide.WideEnv;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/**
 * Asks which jars to replace with their new versions: the jars
 * {@link FacetUtil#copyFiles} did not copy, all checked at first.
 */
public class OverwriteFilesDialog extends CheckedListDialog {

    private Map mFiles;

    /**
     * @param shell the parent shell, or null
     * @param files the new jars (File) to the jars they would replace (File)
     */
    public OverwriteFilesDialog(Shell shell, Map files) {
        // The keys serve both as the rows and as the first checks; with the map copyFiles returns,
        // rows keep the order the jars were given.
        super(shell, files.keySet().toArray(), files.keySet().toArray(), "Overwrite Files",
              "The folder holds other versions of these jars. Check the jars to replace.");
        mFiles = files;
    }

    /**
     * Replaces the jars checked when OK was pressed with their new versions; nothing after
     * Cancel.
     *
     * @throws IOException when a jar cannot be replaced
     */
    public void overwriteSelectedFiles() throws IOException {
        Object[] selected = getSelectedList();
        for (int i = 0; i < selected.length; i++) {
            File existing = (File) mFiles.get(selected[i]);
            FacetUtil.overwrite((File) selected[i], existing);
            // Each replaced jar's folder is refreshed at once; an overwrite that throws stops the
            // jars after it.
            WideEnv.getEnv().refreshPath(existing.getParentFile());
        }
    }

    protected String getText(Object element) {
        File existing = (File) mFiles.get(element);
        // The same name shows alone; different names show as, e.g., "a-1.2.jar (replaces
        // a-1.1.jar)".
        return existing.getName().equals(((File) element).getName()) ? existing.getName()
            : ((File) element).getName() + " (replaces " + existing.getName() + ")";
    }
}
