/*
 * Loads the document of one file of a web app, and writes its text back to the file through the
 * workspace. The document is made on the first request and kept. Every later request and save use
 * that same instance, so changes made through it are the ones saved.
 */
package com.m7.wide.doceditor;

import com.m7.util.UrlUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.webapp.WebApp;

import java.io.ByteArrayInputStream;
import java.net.URL;

/**
 * Gets the document of a file to read or change it, and saves it back.
 */
public class DocRetriever {

    private URL mUrl;

    private WebApp mWebApp;

    private Document mDocument;

    /**
     * @param url the file's URL
     * @param webApp the web app of the file
     */
    public DocRetriever(URL url, WebApp webApp) {
        mUrl = url;
        mWebApp = webApp;
    }

    /**
     * @return the document of the file, of the type its name gives
     */
    public Document getDocument() throws DocumentException {
        // If creation throws, the field stays null, and the next call tries again.
        if (mDocument == null) {
            mDocument = DocumentFactory.createDocument(mUrl, mWebApp);
        }
        return mDocument;
    }

    /**
     * Writes the document's text back to its file, through the workspace.
     */
    public void save() throws Exception {
        // Goes through getDocument, so save also works before any read; the document's current
        // source bytes replace the file content.
        WideEnv.getEnv().setFileContent(UrlUtil.getUrlFile(mUrl),
                                        new ByteArrayInputStream(DocumentUtil.getDocSourceBytes(getDocument())));
    }
}
