package com.m7.wide.jsp.project.artifact;

import com.m7.util.FileUtil;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.internal.DocumentCollector;
import com.m7.wide.project.artifact.collectors.AbstractCollector;
import com.m7.wide.project.artifact.collectors.ArtifactCollectionMgr;
import com.m7.wide.project.artifact.collectors.helper.DocArtifactCollectionHelper;
import com.m7.wide.webapp.WebApp;

import java.io.File;

/**
 * Collect data from JSP files in support of the attached projects.
 */
public class JspCollector extends AbstractCollector {

    public JspCollector() {
        super();
    }

    /**
     * @see com.m7.wide.project.artifact.collectors.AbstractCollector#collectArtifacts
     */
    public boolean collectArtifacts(DocArtifactCollectionHelper helper, File file, ElementIterator docIterator, boolean referencesOnly) {
        // Note that it is assumed that for a JSP document (represented by Document)
        // 'docIterator' will just iterate over the document itself.
        DocumentCollector.collectArtifacts(new ArtifactCollectionMgr(helper), docIterator.getDocument(), true);
        // Always reports success; the document is collected as a whole.
        return true;
    }

    /**
     * @see com.m7.wide.project.artifact.collectors.ICollector#fileNeedsCollectionOrValidation
     */
    public boolean fileNeedsCollectionOrValidation(File file, WebApp webApp) {
        // Only files with the "tld" extension need collection or validation, and only inside a web
        // app. A null webApp always gives false.
        return webApp != null && "tld".equals(FileUtil.getFileExtension(file.getName()));
    }

}
