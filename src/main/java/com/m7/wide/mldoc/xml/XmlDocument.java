package com.m7.wide.mldoc.xml;

import com.m7.wide.mldoc.CharsetFinder;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentMetaData;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.WebApp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An XML document: a document element, perhaps a DOCTYPE, and the charset of the XML
 * declaration.
 */
public class XmlDocument extends Document {

    private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"|'([^']*)'");

    /**
     * @param md the document type
     * @param w the web app the document belongs to
     */
    public XmlDocument(DocumentMetaData md, WebApp w) throws DocumentException {
        super(md, w);
    }

    /**
     * @return the document element, or null when there is none
     */
    public TagElem getContentRootTag() {
        DocumentElement root = getRootElement();
        for (int i = 0; i < root.getChildrenCount(); i++) {
            if (root.getChild(i) instanceof TagElem) {
                return (TagElem) root.getChild(i);
            }
        }
        return null;
    }

    /**
     * @return the quoted ids of the DOCTYPE declaration: the public id then the system id, or
     * the system id alone; empty when there is none
     */
    private List getDocTypeIds() {
        List ids = new ArrayList();
        DocumentElement root = getRootElement();
        for (int i = 0; i < root.getChildrenCount(); i++) {
            DocumentElement child = root.getChild(i);
            if (child.getType() == DocumentElement.DECLARATION && child.getText().startsWith("<!DOCTYPE")) {
                Matcher m = QUOTED.matcher(child.getText());
                while (m.find()) {
                    ids.add(m.group(1) != null ? m.group(1) : m.group(2));
                }
            }
        }
        return ids;
    }

    /**
     * @return the public id of the DOCTYPE, or null
     */
    public String getDocTypePublicId() {
        List ids = getDocTypeIds();
        return ids.size() == 2 ? (String) ids.get(0) : null;
    }

    /**
     * @return the file name of the DTD (the DOCTYPE's system id) or of the schema
     * (xsi:schemaLocation) the document names, or null
     */
    public String getTagLibFileName() {
        List ids = getDocTypeIds();
        String location = ids.isEmpty() ? null : (String) ids.get(ids.size() - 1);
        TagElem root = getContentRootTag();
        if (location == null && root != null && root.getAttributeValue("xsi:schemaLocation") != null) {
            String[] parts = root.getAttributeValue("xsi:schemaLocation").getString().trim().split("\\s+");
            location = parts[parts.length - 1];
        }
        return location == null ? null : location.substring(location.lastIndexOf('/') + 1);
    }

    /**
     * @return a finder of the encoding of the XML declaration
     */
    protected CharsetFinder getCharsetFinder(byte[] docBytes) {
        return new CharsetFinder(docBytes, this) {
            public String findCharsetName() {
                String head = new String(getDocBytes(), 0, Math.min(200, getDocBytes().length),
                                         StandardCharsets.ISO_8859_1);
                Matcher m = ENCODING.matcher(head);
                return m.find() ? m.group(1) : null;
            }
        };
    }
}
