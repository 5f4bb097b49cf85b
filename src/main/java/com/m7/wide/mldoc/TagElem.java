/*
 * Models a start tag in the document tree, with its ordered attributes, its children (held by
 * DocumentElement) and a separate end tag element. Attributes are read and written by name; names
 * in angle brackets go to the text of a child tag instead of the attribute map. Writing an
 * attribute rescans and patches the tag's existing source text, so other attributes keep their
 * formatting, and pushes the new text into the document when the tag is adopted. A tag with no
 * text gets its start text generated from its name and attributes. validate reports unknown tags,
 * undeclared attributes and missing required ones.
 */
package com.m7.wide.mldoc;

import com.m7.wide.mldoc.elemkit.TagAttributeElem;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;
import com.m7.wide.mldoc.parser.StringPos;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tag: its start tag with the attributes, its children and its end tag.
 */
public class TagElem extends DocumentElement {

    /**
     * Attribute values by name in the order first set; replacing a value keeps its position, and
     * generateStartText writes attributes in this order.
     */
    private LinkedHashMap mAttributes = new LinkedHashMap();

    private boolean mSelfEnded;

    private TagDefinition mTagDefinition;

    private TagLibrary mTagLibrary;

    /** the end tag, or null when the tag has none */
    DocumentElement mEndTag;

    /**
     * @param doc the document the tag belongs to
     */
    public TagElem(Document doc) {
        super(doc, START_TAG);
    }

    /**
     * Binds the tag to its library and definition. A non-null library with a null definition is
     * what validate reports as an unknown tag.
     */
    void setTagInfo(String prefix, String name, TagLibrary lib, TagDefinition td) {
        mTagPrefix = prefix;
        mTagName = name;
        mTagLibrary = lib;
        mTagDefinition = td;
    }

    /**
     * @return the tag's definition in its library, or null when it has none
     */
    public TagDefinition getTagDefinition() {
        return mTagDefinition;
    }

    /**
     * @return the library of the tag, or null
     */
    public TagLibrary getTagLibrary() {
        return mTagLibrary;
    }

    /**
     * @return the name as written: prefix:name, or the name alone
     */
    public String getQualifiedName() {
        return mTagPrefix == null ? mTagName : mTagPrefix + ":" + mTagName;
    }

    /**
     * @return true when the tag is written {@code <x …/>} and has no end tag
     */
    public boolean isSelfEnded() {
        return mSelfEnded;
    }

    /**
     * Sets whether the tag is written {@code <x …/>}.
     */
    public void setSelfEnded(boolean selfEnded) {
        mSelfEnded = selfEnded;
    }

    /**
     * @return the end tag, or null
     */
    public DocumentElement getEndTag() {
        return mEndTag;
    }

    /**
     * @return the names of the attributes the tag has, in order
     */
    public List getAttributeNames() {
        return new ArrayList(mAttributes.keySet());
    }

    /**
     * @return an attribute's value, or null when the tag does not have it; the name of a child
     * tag's text (see NestedTagAttrUtil) gives that text
     */
    public AttributeValue getAttributeValue(String name) {
        // Example: "<name>" reads the text of this tag's child name through ElementUtil. Such
        // values are always marked non-dynamic and never come from mAttributes.
        String nested = NestedTagAttrUtil.getNestedTagName(name);
        if (nested != null) {
            String text = ElementUtil.getTagText(nested, this);
            return text == null ? null : new AttributeValue(text, false);
        }
        return (AttributeValue) mAttributes.get(name);
    }

    void putAttribute(String name, AttributeValue value) {
        mAttributes.put(name, value);
    }

    /**
     * Sets an attribute, or removes it when value is null; the tag's text changes with it, and
     * the document's when the tag is in it. The name of a child tag's text (see
     * NestedTagAttrUtil) sets that text.
     */
    public void setAttributeValue(String name, AttributeValue value) {
        String nested = NestedTagAttrUtil.getNestedTagName(name);
        if (nested != null) {
            // Child-text attributes return here, so this method neither patches the start text nor
            // calls invalidateCache for them.
            ElementUtil.setTagText(nested, this, value == null ? null : value.getString());
            return;
        }
        // The map is updated first, so it holds the new value even for a tag with no text, whose
        // getText generates its text from the map.
        if (value == null) {
            mAttributes.remove(name);
        }
        else {
            mAttributes.put(name, value);
        }
        // mText is null for a tag made in code; its text is then generated on demand, so only
        // written text needs patching.
        if (mText != null) {
            String text = patchAttribute(mText, name, value == null ? null : value.getString());
            // Only an adopted tag is in the document. Its old span, mOffset with the old mLength,
            // is replaced first, and only then is mLength set to the new text's length. A tag
            // outside the document only keeps the new text.
            if (isAdopted()) {
                getDocument().replaceText(mOffset, mLength, text, this);
                mLength = text.length();
            }
            mText = text;
        }
        invalidateCache(true);
    }

    /**
     * Returns the start tag text with one attribute replaced, added or removed, the rest as it
     * was written.
     */
    private String patchAttribute(String text, String name, String value) {
        // Rescans the start text to get each attribute's name and value as a StringPos with its
        // start offset in text. When the scan fails or finds no positions, the attribute is
        // treated as absent and handled below.
        ScannerTagInfo info = Scanner.scanTag(text, getDocument());
        Map pos = info == null ? null : info.getPosAttributes();
        if (pos != null) {
            for (Iterator iter = pos.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                StringPos key = (StringPos) entry.getKey();
                if (!key.getString().equals(name)) {
                    continue;
                }
                StringPos val = (StringPos) entry.getValue();
                // end is just past the value, or just past the name for an attribute written
                // without a value.
                int end = val == null ? key.getStart() + key.getString().length()
                                      : val.getStart() + val.getString().length();
                int valStart = val == null ? end : val.getStart();
                // A quote right before the value widens the span by one on each side, so the old
                // quotes go with the old value. Example: in <a x="1"> the value 1 starts at 6, so
                // valStart becomes 5 and end 8, and the new quoted value replaces "1".
                if (val != null && valStart > 0 && "\"'".indexOf(text.charAt(valStart - 1)) >= 0) {
                    valStart--;
                    end++;
                }
                if (value == null) {
                    // Removal cuts from the whitespace before the name through the end of the
                    // value. Example: <a x="1" y="2"> without x gives start 2 and end 8, so the
                    // result is <a y="2">.
                    int start = key.getStart();
                    while (start > 0 && Character.isWhitespace(text.charAt(start - 1))) {
                        start--;
                    }
                    return text.substring(0, start) + text.substring(end);
                }
                if (val == null) {
                    // A name written without a value gets "=" and the quoted value right after it.
                    return text.substring(0, end) + "=" + quote(value) + text.substring(end);
                }
                return text.substring(0, valStart) + quote(value) + text.substring(end);
            }
        }
        // Removing an attribute the text does not have leaves the text unchanged.
        if (value == null) {
            return text;
        }
        // A new attribute goes before the closing ">", "/>" or "%>", ahead of any whitespace that
        // precedes it, with one space in front. Example: "<a >" gives close 3, then 2 after the
        // space, so the result is <a x="1" >.
        int close = text.length() - (text.endsWith("/>") || text.endsWith("%>") ? 2 : 1);
        while (close > 0 && Character.isWhitespace(text.charAt(close - 1))) {
            close--;
        }
        return text.substring(0, close) + " " + name + "=" + quote(value) + text.substring(close);
    }

    static String quote(String value) {
        // Picks single quotes only when the value holds a double quote and no single quote, else
        // double quotes; the value itself is not escaped. Example: a"b gives 'a"b', and a'b gives
        // "a'b".
        char q = value.indexOf('"') >= 0 && value.indexOf('\'') < 0 ? '\'' : '"';
        return q + value + q;
    }

    /**
     * @return the start tag text made from the tag's name and attributes, for a tag made in code
     */
    String generateStartText(boolean selfEnded) {
        StringBuilder buf = new StringBuilder();
        // A directive definition is written as <%@ name attrs %>, using the name after the
        // directive prefix, and never self-ends. Other tags are written <prefix:name attrs> or
        // <prefix:name attrs/>.
        boolean directive = mTagDefinition != null && mTagDefinition.isDirective();
        buf.append(directive ? "<%@ " + mTagDefinition.getDirectiveName() : "<" + getQualifiedName());
        for (Iterator iter = mAttributes.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            buf.append(' ').append(entry.getKey()).append('=')
                .append(quote(((AttributeValue) entry.getValue()).getString()));
        }
        buf.append(directive ? " %>" : selfEnded ? "/>" : ">");
        return buf.toString();
    }

    /**
     * @return the start tag text
     */
    public String getText() {
        // Generated text self-ends only while the tag is marked self-ended and has no children, so
        // adding a child turns the generated text into an open tag.
        return mText != null ? mText : generateStartText(mSelfEnded && getChildrenCount() == 0);
    }

    /**
     * @return the length of the start tag, the children and the end tag
     */
    public int getTotalModelLength() {
        // With an end tag, the total runs from this tag's offset to the end of the end tag,
        // covering children and the text between them; without one, DocumentElement computes it.
        if (mEndTag != null) {
            return mEndTag.mOffset + mEndTag.mLength - mOffset;
        }
        return super.getTotalModelLength();
    }

    /**
     * Inserts the element of a fragment as a child before ref, or as the last child when ref is
     * null; the text of a tag in the document changes with it.
     */
    public void insertChildBefore(DocFragmentElem frag, DocumentElement ref) {
        // ref must be a child of this tag or null; a ref that is not a child gives indexOf -1, and
        // that index is passed on as is.
        int index = ref == null ? getChildrenCount() : mChildren.indexOf(ref);
        getDocument().insertElement(this, index, frag.getRoot());
    }

    /**
     * Checks the tag against its definition: a tag its library does not have, attributes the
     * tag does not declare, required attributes that are not set (a child that sets an attribute,
     * such as jsp:attribute, counts).
     */
    public void validate(List errors) {
        // A tag with a library but no definition is an unknown tag of that library; a tag with
        // neither is plain markup and is not checked.
        if (mTagDefinition == null) {
            if (mTagLibrary != null) {
                errors.add(new ElementMessage(this, Messages.get("unknownTag", getQualifiedName()),
                                              ElementMessage.WANNABE_ERROR));
            }
            return;
        }
        // The library's implicit attribute is accepted on every tag even when the definition does
        // not declare it.
        String implicitAttr = mTagLibrary == null ? null : mTagLibrary.getImplicitAttrName();
        // Undeclared attributes are reported only when the definition does not allow dynamic
        // attributes.
        if (!mTagDefinition.hasDynaAttributes()) {
            for (Iterator iter = mAttributes.keySet().iterator(); iter.hasNext();) {
                String name = (String) iter.next();
                if (mTagDefinition.getAttribute(name) == null && !name.equals(implicitAttr)) {
                    errors.add(new ElementMessage(this, Messages.get("unknownAttribute", name,
                                                  getQualifiedName()), ElementMessage.WANNABE_ERROR));
                }
            }
        }
        for (Iterator iter = mTagDefinition.getAttributes().iterator(); iter.hasNext();) {
            TagAttribute attr = (TagAttribute) iter.next();
            // A required attribute also counts as set when a child TagAttributeElem names it; only
            // direct children are searched.
            if (attr.isRequired() && !mAttributes.containsKey(attr.getName())
                && !isSetByChild(attr.getName())) {
                errors.add(new ElementMessage(this, Messages.get("requiredAttribute", attr.getName(),
                                              getQualifiedName()), ElementMessage.WANNABE_ERROR));
            }
        }
    }

    private boolean isSetByChild(String attrName) {
        for (int i = 0; i < getChildrenCount(); i++) {
            DocumentElement child = getChild(i);
            if (child instanceof TagAttributeElem
                && attrName.equals(((TagAttributeElem) child).getAttributeName())) {
                return true;
            }
        }
        return false;
    }

    public Object clone() {
        // The attribute map and the end tag are given copies of their own here; the AttributeValue
        // objects, the definition and the library are the same objects in both tags.
        TagElem copy = (TagElem) super.clone();
        copy.mAttributes = new LinkedHashMap(mAttributes);
        if (mEndTag != null) {
            copy.mEndTag = (DocumentElement) mEndTag.clone();
        }
        return copy;
    }
}
