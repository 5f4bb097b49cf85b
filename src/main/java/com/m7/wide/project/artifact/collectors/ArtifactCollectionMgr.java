/*
 * Adapts a DocArtifactCollectionHelper to IArtifactCollectionMgr; both recording methods end in
 * the helper's addDependency, so its null checks and duplicate removal apply to them.
 */
package com.m7.wide.project.artifact.collectors;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.project.artifact.collectors.helper.DocArtifactCollectionHelper;

import java.io.File;

/**
 * Hands the artifacts of the elements of a document to the helper that collects its file.
 */
public class ArtifactCollectionMgr implements IArtifactCollectionMgr {

    private DocArtifactCollectionHelper mHelper;

    /**
     * @param helper the helper of the file being collected
     */
    public ArtifactCollectionMgr(DocArtifactCollectionHelper helper) {
        mHelper = helper;
    }

    /**
     * @return the file being collected
     */
    public File getArtifactFileBeignCollected() {
        return mHelper.getFile();
    }

    /**
     * Records a dependency of the collected file on a target; a change of the target makes the
     * collected file be collected again.
     */
    public void addDocumentToFileDependancy(File target, DocumentElement elem, String attrName,
                                            byte flags) {
        // The source is always the helper's file and notifyOnChange is always true, unlike
        // addReferencedFile, which passes both through.
        mHelper.addDependency(mHelper.getFile(), target, true, elem, attrName, flags);
    }

    /**
     * Records a reference between two files.
     */
    public void addReferencedFile(File from, File to, boolean notifyOnChange, DocumentElement elem,
                                  String attrName, byte flags) {
        // Here from may be any file, not only the one being collected.
        mHelper.addDependency(from, to, notifyOnChange, elem, attrName, flags);
    }
}
