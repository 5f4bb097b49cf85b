/*
 * Checks the JSP artifact collector against a page that binds a tag library by uri and a tag
 * directory by tagdir, and uses a tag from that directory. It asks which files need collection,
 * then collects the whole page through a DocArtifactCollectionHelper. Finally it compares the
 * dependencies the helper recorded, as paths relative to the project folder, in the order they
 * were recorded.
 */
package com.m7.wide.jsp.project.artifact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.Range;
import com.m7.wide.project.artifact.ArtifactMgr;
import com.m7.wide.project.artifact.collectors.helper.DocArtifactCollectionHelper;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class JspCollectorTest {

    @Test
    public void artifactsAreCollectedForTagLibraries() throws Exception {
        // Uses one library bound by uri and one by tagdir, and the t:greet tag makes the tag
        // directory's greet.tag a dependency.
        String page = "<%@ taglib prefix=\"u\" uri=\"http://example.com/util\" %>"
            + "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %><t:greet who=\"x\"/>";
        JavaWebApp webApp = JspApps.create("collect", "p.jsp", page);
        File folder = webApp.getProject().getProjectFolder();
        JspCollector collector = new JspCollector();
        // The library's TLD under WEB-INF needs collection, while the page file itself is reported
        // as not needing it.
        assertTrue(collector.fileNeedsCollectionOrValidation(new File(folder, "WEB-INF/util.tld"), webApp));
        assertFalse(collector.fileNeedsCollectionOrValidation(new File(folder, "p.jsp"), webApp));
        // the artifact manager collects a TLD through the JSP plug-in's collector: it depends on nothing
        assertTrue(ArtifactMgr.collectArtifacts(new File(folder, "WEB-INF/util.tld"), webApp).isEmpty());
        // a page collected as a whole records its tag libraries and the web.xml that declares one
        JspDocument doc = Pages.open(webApp, "p.jsp");
        File pageFile = new File(folder, "p.jsp");
        DocArtifactCollectionHelper helper = new DocArtifactCollectionHelper(pageFile, webApp);
        // The element iterator spans the whole document, from 0 to its length, so every directive
        // and tag on the page is visited.
        assertTrue(collector.collectArtifacts(helper, pageFile,
                                              doc.getElementIterator(new Range(0, doc.getLength()), -1, null), false));
        List targets = new ArrayList();
        // Each dependency's target is made relative to the project folder, so the expected list
        // does not depend on where the workspace lives.
        for (Iterator iter = helper.getDependencies().iterator(); iter.hasNext();) {
            DocArtifactCollectionHelper.Dependency dep = (DocArtifactCollectionHelper.Dependency) iter.next();
            targets.add(folder.toPath().relativize(dep.getTo().toPath()).toString());
        }
        // The order follows the page: the uri library's TLD, then the web.xml declaring it, then
        // the tag file used by t:greet.
        assertEquals("[WEB-INF/util.tld, WEB-INF/web.xml, WEB-INF/tags/greet.tag]", targets.toString());
    }
}
