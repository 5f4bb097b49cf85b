package com.m7.wide.project.artifact.collectors;

import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.project.artifact.collectors.helper.DocArtifactCollectionHelper;

import java.io.File;

/**
 * The base of the plug-ins' artifact collectors.
 */
public abstract class AbstractCollector implements ICollector {

    /**
     * Makes the collector.
     */
    public AbstractCollector() {
    }

    /**
     * Collects the artifacts of a file into a helper.
     *
     * @param helper receives the artifacts
     * @param file the file
     * @param docIterator iterates over the documents of the file
     * @param referencesOnly true when only the references to other files are wanted
     * @return true when the file was collected
     */
    public abstract boolean collectArtifacts(DocArtifactCollectionHelper helper, File file,
                                             ElementIterator docIterator, boolean referencesOnly);
}
