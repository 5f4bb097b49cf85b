/*
 * Gathers the dependencies of one file of a web application by offering the file to the artifact
 * collectors of each enabled plug-in, in plug-in order. Every collector that wants the file walks
 * the file's parsed document and records into one shared DocArtifactCollectionHelper, whose list
 * of Dependency objects is returned.
 */
package com.m7.wide.project.artifact;

import com.m7.util.FileUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.Range;
import com.m7.wide.project.artifact.collectors.AbstractCollector;
import com.m7.wide.project.artifact.collectors.helper.DocArtifactCollectionHelper;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPlugin;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the artifacts of a web app's files: what each file depends on, through the
 * collectors of the web app's plug-ins.
 */
public class ArtifactMgr {

    /** the time spent parsing JSP documents for compilation, in milliseconds */
    public static long jspCompTime;

    /** the whole time spent compiling JSP documents, in milliseconds */
    public static long jspCompTolalTime;

    /**
     * Collects the dependencies of a file: each collector of an enabled plug-in that wants the
     * file collects from its document.
     *
     * @return the dependencies (DocArtifactCollectionHelper.Dependency)
     */
    public static List collectArtifacts(File file, WebApp webApp) throws DocumentException {
        // One helper serves all collectors, so a dependency found by two collectors is kept once
        // and the result holds the findings of all of them.
        DocArtifactCollectionHelper helper = new DocArtifactCollectionHelper(file, webApp);
        // The document is parsed on the first collector that wants the file and then reused, so a
        // file that no collector wants is never parsed.
        Document doc = null;
        WebAppPlugin[] plugins = webApp.getPlugins();
        for (int i = 0; i < plugins.length; i++) {
            Collection collectors = plugins[i].isEnabled() ? plugins[i].getArtifactCollectors() : null;
            // A disabled plug-in, or one without collectors, leaves iter null and the loop is
            // skipped.
            for (Iterator iter = collectors == null ? null : collectors.iterator(); iter != null && iter.hasNext();) {
                AbstractCollector collector = (AbstractCollector) iter.next();
                if (collector.fileNeedsCollectionOrValidation(file, webApp)) {
                    if (doc == null) {
                        doc = DocumentFactory.createDocument(FileUtil.getFileUrl(file), webApp);
                    }
                    // Each collector gets its own iterator over the whole document, from offset 0
                    // to its length, rather than one left where the previous collector stopped.
                    ElementIterator elems = doc.getElementIterator(new Range(0, doc.getLength()), -1, null);
                    collector.collectArtifacts(helper, file, elems, false);
                }
            }
        }
        return helper.getDependencies();
    }
}
