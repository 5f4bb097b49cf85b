package com.m7.wide.project.artifact.collectors;

import com.m7.wide.mldoc.DocumentElement;

import java.io.File;

/**
 * Receives the artifacts of the file being collected: the files it depends on and the references
 * between files.
 */
public interface IArtifactCollectionMgr {

    /** dependency kind: a tag library (descriptor or tag file) a taglib directive uses */
    byte TAG_LIBRARY_DEPENDENCY = 8;

    /** dependency kind: a configuration file (web.xml) that declares what a document uses */
    byte CONFIGURATION_REFERENCE = 1;

    /**
     * @return the file being collected
     */
    File getArtifactFileBeignCollected();

    /**
     * Records that the document being collected depends on a file through an attribute of one of
     * its elements.
     *
     * @param target the file depended on
     * @param elem the element
     * @param attrName the attribute of the element that names the file
     * @param flags the kind of dependency, e.g. {@link #TAG_LIBRARY_DEPENDENCY}
     */
    void addDocumentToFileDependancy(File target, DocumentElement elem, String attrName,
                                     byte flags);

    /**
     * Records that a file references another.
     *
     * @param from the referencing file
     * @param to the referenced file
     * @param notifyOnChange true when a change of the referenced file makes the referencing file
     * be collected and validated again
     * @param elem the element behind the reference
     * @param attrName the attribute of the element
     * @param flags the kind of reference, e.g. {@link #CONFIGURATION_REFERENCE}
     */
    void addReferencedFile(File from, File to, boolean notifyOnChange, DocumentElement elem,
                           String attrName, byte flags);
}
