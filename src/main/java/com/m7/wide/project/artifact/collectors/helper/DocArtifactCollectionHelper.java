/*
 * Accumulates the dependencies that collectors find for one file while they walk its documents.
 * Collectors call addDependency as they go, which drops null ends and repeats, and the caller then
 * reads a snapshot through getDependencies. The file and the web application are fixed at
 * construction and are only handed back.
 */
package com.m7.wide.project.artifact.collectors.helper;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the artifacts of one file of a web application: the dependencies of the file, and the
 * references between files, found while its documents are walked.
 */
public class DocArtifactCollectionHelper {

    private File mFile;

    private WebApp mWebApp;

    /** the Dependency objects, in the order found */
    private List mDependencies = new ArrayList();

    /**
     * @param file the file being collected
     * @param webApp its web application
     */
    public DocArtifactCollectionHelper(File file, WebApp webApp) {
        mFile = file;
        mWebApp = webApp;
    }

    /**
     * @return the file being collected
     */
    public File getFile() {
        return mFile;
    }

    /**
     * @return its web application
     */
    public WebApp getWebApp() {
        return mWebApp;
    }

    /**
     * Records that a file depends on another; nothing is recorded when either is null or when the
     * same dependency was recorded already.
     *
     * @param from the depending file
     * @param to the file depended on
     * @param notifyOnChange true when a change of to makes from be collected again
     * @param elem the element behind the dependency, or null
     * @param attrName the attribute of the element, or null
     * @param flags the kind of dependency
     */
    public synchronized void addDependency(File from, File to, boolean notifyOnChange,
                                           DocumentElement elem, String attrName, byte flags) {
        // A dependency without both ends is dropped silently rather than stored; the method is
        // synchronized with getDependencies, so a snapshot never sees the list partway through an
        // append.
        if (from == null || to == null) {
            return;
        }
        Dependency dep = new Dependency(from, to, notifyOnChange, elem, attrName, flags);
        // Linear scan against every stored dependency, so recording n dependencies costs about
        // n²/2 comparisons; only an exact match under sameAs counts as a repeat.
        for (Iterator iter = mDependencies.iterator(); iter.hasNext(); ) {
            if (dep.sameAs((Dependency) iter.next())) {
                return;
            }
        }
        mDependencies.add(dep);
    }

    /**
     * @return the recorded dependencies (Dependency objects), in the order found
     */
    public synchronized List getDependencies() {
        // Returns a copy, so the caller may change it, and dependencies added later do not appear
        // in it.
        return new ArrayList(mDependencies);
    }

    /**
     * One dependency of a file on another.
     */
    public static class Dependency {

        private File mFrom;

        private File mTo;

        private boolean mNotifyOnChange;

        private DocumentElement mElement;

        private String mAttrName;

        private byte mFlags;

        /**
         * Package-private, so Dependency objects come only from code of this package, such as
         * addDependency.
         */
        Dependency(File from, File to, boolean notifyOnChange, DocumentElement elem,
                   String attrName, byte flags) {
            mFrom = from;
            mTo = to;
            mNotifyOnChange = notifyOnChange;
            mElement = elem;
            mAttrName = attrName;
            mFlags = flags;
        }

        /**
         * @return the depending file
         */
        public File getFrom() {
            return mFrom;
        }

        /**
         * @return the file depended on
         */
        public File getTo() {
            return mTo;
        }

        /**
         * @return true when a change of getTo() makes getFrom() be collected again
         */
        public boolean isNotifyOnChange() {
            return mNotifyOnChange;
        }

        /**
         * @return the element behind the dependency, or null
         */
        public DocumentElement getElement() {
            return mElement;
        }

        /**
         * @return the attribute of the element, or null
         */
        public String getAttrName() {
            return mAttrName;
        }

        /**
         * @return the kind of dependency
         */
        public byte getFlags() {
            return mFlags;
        }

        /**
         * Files compare with equals, elements by identity and the attribute name null-safely, and
         * all six fields must match. For example, the same from, to and flags through two distinct
         * element objects give two dependencies, and so does the same element with notifyOnChange
         * true and false.
         */
        boolean sameAs(Dependency d) {
            return mFrom.equals(d.mFrom) && mTo.equals(d.mTo) && mElement == d.mElement
                && mFlags == d.mFlags && mNotifyOnChange == d.mNotifyOnChange
                && (mAttrName == null ? d.mAttrName == null : mAttrName.equals(d.mAttrName));
        }

        /**
         * @return "from -> to"
         */
        public String toString() {
            // Shows only the two files, so dependencies that differ in element, attribute, flags
            // or notifyOnChange print alike.
            return mFrom + " -> " + mTo;
        }
    }
}
