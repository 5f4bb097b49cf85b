package com.m7.wide.project.artifact.collectors;

import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.project.artifact.collectors.helper.DocArtifactCollectionHelper;
import com.m7.wide.webapp.WebApp;

import java.io.File;

/**
 * Collects the artifacts (dependencies and references) of the files of a kind. Web-application
 * plug-ins offer collectors through {@link com.m7.wide.webapp.WebAppPlugin#getArtifactCollectors()}.
 */
public interface ICollector {

    /**
     * @param file a file of the project
     * @param webApp the web application it belongs to, or null
     * @return true when the collector collects or validates that file
     */
    boolean fileNeedsCollectionOrValidation(File file, WebApp webApp);

    /**
     * Collects the artifacts of a file into a helper.
     *
     * @param helper receives the artifacts
     * @param file the file
     * @param docIterator iterates over the documents of the file
     * @param referencesOnly true when only the references to other files are wanted
     * @return true when the file was collected
     */
    boolean collectArtifacts(DocArtifactCollectionHelper helper, File file,
                             ElementIterator docIterator, boolean referencesOnly);
}
