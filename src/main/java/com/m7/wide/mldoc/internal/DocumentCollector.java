/*
 * Hands a collection manager to each element of a document, in the iterator's order, so each
 * element can record what it depends on.
 */
package com.m7.wide.mldoc.internal;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.Range;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;

/**
 * Collects the artifacts a document depends on, element by element.
 */
public class DocumentCollector {

    /**
     * Calls collectArtifacts(mgr) on the elements of d.
     *
     * @param deep true for every element, false for the top-level ones only
     */
    public static void collectArtifacts(IArtifactCollectionMgr mgr, Document d, boolean deep) {
        // -1 sets every flag bit; ~DEEP sets all of them but DEEP, which keeps the iterator to the
        // top level.
        ElementIterator iter = d.getElementIterator(new Range(0, d.getLength()),
                                                    deep ? -1 : ~ElementIterator.DEEP, null);
        while (iter.hasNext()) {
            iter.nextElement().collectArtifacts(mgr);
        }
    }
}
