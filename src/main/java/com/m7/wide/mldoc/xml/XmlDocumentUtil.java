package com.m7.wide.mldoc.xml;

import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;

/**
 * Helpers to edit XML documents.
 */
public final class XmlDocumentUtil {

    private XmlDocumentUtil() {
    }

    /**
     * @param path tag names from the document element, separated by '/' ("web-app/jsp-config")
     * @return the tag at the path, the missing tags made on the way
     */
    public static TagElem ensureTagPath(Document d, String path) {
        String[] names = path.split("/");
        TagElem tag = ((XmlDocument) d).getContentRootTag();
        if (tag == null) {
            tag = d.createTagElement(DocumentElement.START_TAG, null, names[0]);
            tag.setSelfEnded(false);
            d.getModifier().replace(new com.m7.wide.mldoc.Range(d.getLength(), 0), new DocFragmentElem(tag));
            tag = ((XmlDocument) d).getContentRootTag();
        }
        for (int i = 1; i < names.length; i++) {
            TagElem child = findChild(tag, names[i]);
            if (child == null) {
                child = d.createTagElement(DocumentElement.START_TAG, null, names[i]);
                child.setSelfEnded(false);
                tag.insertChildBefore(new DocFragmentElem(child), null);
            }
            tag = child;
        }
        return tag;
    }

    private static TagElem findChild(TagElem parent, String name) {
        for (int i = 0; i < parent.getChildrenCount(); i++) {
            DocumentElement child = parent.getChild(i);
            if (child instanceof TagElem && name.equals(child.getTagName())) {
                return (TagElem) child;
            }
        }
        return null;
    }

    /**
     * @return the child of parent that is the same entry as src: the same tag name, and the same
     * identifying content (all the child texts of a mapping, the first named child's text of
     * other entries, the text of a plain entry); null when there is none
     */
    public static TagElem findSameTag(TagElem src, TagElem parent) {
        for (int i = 0; i < parent.getChildrenCount(); i++) {
            DocumentElement child = parent.getChild(i);
            if (child instanceof TagElem && src.getTagName().equals(child.getTagName())
                && identity(src).equals(identity((TagElem) child))) {
                return (TagElem) child;
            }
        }
        return null;
    }

    private static String identity(TagElem tag) {
        StringBuilder buf = new StringBuilder();
        boolean hasTags = false;
        for (int i = 0; i < tag.getChildrenCount(); i++) {
            DocumentElement child = tag.getChild(i);
            if (!(child instanceof TagElem)) {
                continue;
            }
            hasTags = true;
            String name = child.getTagName();
            if (name.equals("description") || name.equals("display-name") || name.equals("icon")) {
                continue;
            }
            buf.append(name).append('=').append(ElementUtil.getTagText(name, tag)).append(';');
            if (!tag.getTagName().endsWith("-mapping")) {
                break;
            }
        }
        if (!hasTags) {
            buf.append(textOf(tag));
        }
        return buf.toString();
    }

    private static String textOf(TagElem tag) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < tag.getChildrenCount(); i++) {
            buf.append(tag.getChild(i).getText());
        }
        return buf.toString().trim();
    }

    /**
     * Inserts a tag that is not in a document under parent: before ref, or with ref null before
     * the first child tag its document orders later; else after the last child of the same name
     * (before the next tag, so that tags of one name stay together as schemas order them), else
     * as the last child.
     */
    public static void insertTag(TagElem tag, TagElem parent, TagElem ref) {
        if (ref == null) {
            ref = ElementUtil.getNextTag(parent, tag.getTagName());
        }
        for (int i = parent.getChildrenCount() - 1; ref == null && i >= 0; i--) {
            if (tag.getTagName().equals(parent.getChild(i).getTagName())) {
                for (int next = i + 1; ref == null && next < parent.getChildrenCount(); next++) {
                    if (parent.getChild(next) instanceof TagElem) {
                        ref = (TagElem) parent.getChild(next);
                    }
                }
                break;
            }
        }
        parent.insertChildBefore(new DocFragmentElem(tag), ref);
    }
}
