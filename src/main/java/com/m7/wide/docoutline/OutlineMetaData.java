/*
 * Reads an XML outline description into a tree of OutlineNode objects, each naming a tag, the
 * label tags tried for an element's label, and the child kinds shown under it. readNodes turns the
 * direct node children of an element into OutlineNodes, and the OutlineNode constructor calls it
 * again, so the tree mirrors the nesting of node elements. getOutlineMetaData parses a file once
 * per URL and keeps the result in a static cache shared by all callers.
 */
package com.m7.wide.docoutline;

import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Which elements an outline (the master list of a form) shows, read from an outline file:
 * <pre>
 * &lt;outline&gt;
 *   &lt;node tag="tag" label="name"&gt;
 *     &lt;node tag="attribute" label="name"/&gt;
 *   &lt;/node&gt;
 * &lt;/outline&gt;</pre>
 * The top-level nodes are children of the document's root tag; a node's label is the text of
 * the first of its label child tags that has one.
 */
public class OutlineMetaData {

    /**
     * Outlines keyed by the URL's external form; access goes through the synchronized
     * getOutlineMetaData, entries are never removed, and a URL whose read failed is not stored, so
     * it is read again on the next call.
     */
    private static Map sCache = new HashMap();

    private List mNodes;

    /**
     * A kind of element the outline shows.
     */
    public static class OutlineNode {

        private String mTagName;

        private String[] mLabelTags;

        private List mChildren;

        OutlineNode(Element node) {
            mTagName = node.getAttribute("tag");
            // The label attribute is split on commas with no trimming, so "title, name" gives
            // "title" and " name"; the tags are tried in this order.
            mLabelTags = node.getAttribute("label").split(",");
            // Recurses through readNodes, so nested node elements become this node's children at
            // any depth.
            mChildren = readNodes(node);
        }

        /**
         * @return the name of the tags of this kind
         */
        public String getTagName() {
            return mTagName;
        }

        /**
         * @return the kinds of the children shown under an element of this kind
         */
        public List getChildren() {
            return mChildren;
        }

        /**
         * @return the label of an element of this kind, or its tag name when no label tag has
         * text
         */
        public String getLabel(DocumentElement elem) {
            for (int i = 0; i < mLabelTags.length; i++) {
                String text = ElementUtil.getTagText(mLabelTags[i], elem);
                // Blank text is skipped so the next label tag is tried; the text returned is
                // trimmed.
                if (text != null && !text.trim().isEmpty()) {
                    return text.trim();
                }
            }
            // With no label text, an element of kind form is labelled "<form>".
            return "<" + mTagName + ">";
        }
    }

    private OutlineMetaData(Element outline) {
        // The parsed document's root element is read as the outline, whatever its name.
        mNodes = readNodes(outline);
    }

    private static List readNodes(Element parent) {
        List nodes = new ArrayList();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only direct element children named node count; text, comments and other tags between
            // them are skipped.
            if (child instanceof Element && "node".equals(child.getNodeName())) {
                nodes.add(new OutlineNode((Element) child));
            }
        }
        return nodes;
    }

    /**
     * @param doc the document the outline is for
     * @return the outline of an outline file, read once per URL; null when it cannot be read
     */
    public static synchronized OutlineMetaData getOutlineMetaData(URL outlineUrl, Document doc) {
        OutlineMetaData md = (OutlineMetaData) sCache.get(outlineUrl.toExternalForm());
        if (md == null) {
            // The stream is closed by try-with-resources; the default factory is not
            // namespace-aware, so node names are matched literally.
            try (InputStream in = outlineUrl.openStream()) {
                md = new OutlineMetaData(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                                         .getDocumentElement());
                sCache.put(outlineUrl.toExternalForm(), md);
            }
            catch (Exception ex) {
                // Any failure, from opening the stream to parsing, is logged and md stays null,
                // which is returned.
                LogMgr.getUnhandledExceptionLogger().error("OutlineMetaData: " + outlineUrl, ex);
            }
        }
        return md;
    }

    /**
     * @return the kinds of the top-level elements shown
     */
    public List getNodes() {
        return mNodes;
    }
}
