/*
 * Builds Document instances through DocumentMetaData. A file's name picks the registered type,
 * whose document class is instantiated for the web app. The URL is then set and the file's text is
 * read if asked. A type name gives an empty document instead. Lookup misses and read failures both
 * surface as DocumentException.
 */
package com.m7.wide.mldoc;

import com.m7.util.UrlUtil;
import com.m7.wide.webapp.WebApp;

import java.io.IOException;
import java.net.URL;

/**
 * Makes the document of the right type for a file or a document type.
 */
public final class DocumentFactory {

    private DocumentFactory() {
    }

    /**
     * @return the document of the file at url, read and parsed
     */
    public static Document createDocument(URL url, WebApp w) throws DocumentException {
        return createDocument(url, w, true);
    }

    /**
     * @param load false to make the document without reading the file, which may not exist
     * @return the document of the file at url, of the type its name or extension gives
     */
    public static Document createDocument(URL url, WebApp w, boolean load) throws DocumentException {
        // The web-app type is null, so any registered type whose file name or extension matches
        // can be chosen.
        DocumentMetaData md = DocumentMetaData.getMetaDataByFileName(UrlUtil.getUrlFileName(url), null);
        if (md == null) {
            throw new DocumentException("no document type for " + url);
        }
        Document doc = md.newDocument(w);
        // Set even when load is false, so a document that has not been read still knows its file.
        doc.setDocumentUrl(url);
        if (load) {
            try {
                doc.setText(url);
            }
            catch (IOException ex) {
                throw new DocumentException("cannot read " + url, ex);
            }
        }
        return doc;
    }

    /**
     * @return an empty document of a type
     */
    public static Document createDocument(String docType, WebApp w) throws DocumentException {
        DocumentMetaData md = DocumentMetaData.getMetaDataByType(docType, null);
        if (md == null) {
            throw new DocumentException("no document type " + docType);
        }
        Document doc = md.newDocument(w);
        doc.setText("");
        return doc;
    }
}
