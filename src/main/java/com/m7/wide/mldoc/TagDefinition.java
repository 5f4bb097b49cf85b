/*
 * Describes one tag as a tag library declares it: names, texts, whether its body is empty, whether
 * it takes undeclared attributes, its declared attributes in declaration order, and its variable
 * metadata. TagLibrary keeps these by name, and TagElem checks its attributes against them.
 * inherit builds a merged copy from a base definition, and this definition's own values win
 * wherever it has them. Names beginning with the directive prefix mark directives, which changes
 * how TagElem writes a start tag.
 */
package com.m7.wide.mldoc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What a tag library says of one of its tags: name, attributes, body, variables.
 */
public class TagDefinition implements Serializable, Cloneable {

    /** the name prefix of the tags the JSP tag library declares for directives */
    private static final String DIRECTIVE_PREFIX = "directive-";

    private String mName;

    private String mDisplayName;

    private String mDescription;

    private boolean mEmpty;

    private boolean mDynaAttributes;

    /**
     * Keyed by attribute name; LinkedHashMap keeps declaration order, and replacing an existing
     * key keeps its first position.
     */
    private LinkedHashMap mAttributes = new LinkedHashMap();

    /**
     * Starts as an empty list; inherit treats an empty list as having no variables of its own.
     */
    private List mVariablesMetaData = new ArrayList();

    /**
     * A definition whose name is set later.
     */
    public TagDefinition() {
    }

    /**
     * @param name the tag's name
     */
    public TagDefinition(String name) {
        mName = name;
    }

    /**
     * @return the tag's name
     */
    public String getName() {
        return mName;
    }

    /**
     * @return true for the tags that stand for directives ("directive-page" for
     * {@code <%@ page %>}), which are written {@code <%@ name … %>}
     */
    public boolean isDirective() {
        return mName != null && mName.startsWith(DIRECTIVE_PREFIX);
    }

    /**
     * @return the directive name of a directive tag ("page" for "directive-page")
     */
    public String getDirectiveName() {
        // Call only when isDirective holds: the prefix length is cut off without a check, so a
        // null name throws NullPointerException and a name shorter than the prefix throws
        // StringIndexOutOfBoundsException.
        return mName.substring(DIRECTIVE_PREFIX.length());
    }

    /**
     * @return true when the tag takes attributes it does not declare
     */
    public boolean hasDynaAttributes() {
        return mDynaAttributes;
    }

    /**
     * Sets whether the tag takes attributes it does not declare.
     */
    public void setDynaAttributes(boolean dyna) {
        mDynaAttributes = dyna;
    }

    /**
     * @return the declared attribute, or null
     */
    public TagAttribute getAttribute(String name) {
        return (TagAttribute) mAttributes.get(name);
    }

    /**
     * @return the declared attributes, in order
     */
    public List getAttributes() {
        // Returns a fresh list on every call, so callers may change the list without touching the
        // definition; the TagAttribute objects in it are the same objects.
        return new ArrayList(mAttributes.values());
    }

    /**
     * Declares an attribute; one of the same name is replaced.
     */
    public void addAttribute(TagAttribute attr) {
        // Keyed by getName(); a replacement keeps the first declaration's place in the order.
        mAttributes.put(attr.getName(), attr);
    }

    /**
     * @return the VariableMetaData of the variables the tag declares, never null
     */
    public List getVariablesMetaData() {
        // Returns the stored list itself, so changes made through it also reach any definition
        // from inherit that shares it.
        return mVariablesMetaData;
    }

    /**
     * Sets the variables the tag declares.
     */
    public void setVariablesMetaData(List vmds) {
        mVariablesMetaData = vmds;
    }

    /**
     * @return true when the tag has no body
     */
    public boolean isEmpty() {
        return mEmpty;
    }

    /**
     * Sets whether the tag has no body.
     */
    public void setEmpty(boolean empty) {
        mEmpty = empty;
    }

    /**
     * @return the description, or null
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets the description.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the display name, or null
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Sets the display name.
     */
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    /**
     * Returns a new definition: a copy of this one that takes from base what it lacks, that is
     * the attributes it does not declare, base's variables when it has none, dynamic attributes,
     * the description and the display name.
     */
    public TagDefinition inherit(TagDefinition base) {
        TagDefinition td;
        try {
            // The clone is shallow, so it shares the attribute map and the variables list; the map
            // is replaced next so the copy cannot change this definition's attributes.
            td = (TagDefinition) clone();
        }
        catch (CloneNotSupportedException ex) {
            // The class implements Cloneable, so Object.clone does not throw here; the catch only
            // satisfies the checked exception.
            throw new IllegalStateException(ex);
        }
        // Base's attributes go in first and this definition's are put over them. A shared name
        // keeps base's position but takes this definition's TagAttribute, and names only this one
        // has come after base's. Example: base a, b and this b, c give a, b (this one's), c.
        td.mAttributes = new LinkedHashMap(base.mAttributes);
        td.mAttributes.putAll(mAttributes);
        // The name and the empty-body flag come only from this definition.
        if (mVariablesMetaData.isEmpty()) {
            // Base's list is shared, not copied; when this definition has variables, the copy
            // shares this definition's own list instead.
            td.mVariablesMetaData = base.mVariablesMetaData;
        }
        // Dynamic attributes are a union: either side allowing them is enough.
        td.mDynaAttributes = mDynaAttributes || base.mDynaAttributes;
        if (mDescription == null) {
            td.mDescription = base.mDescription;
        }
        if (mDisplayName == null) {
            td.mDisplayName = base.mDisplayName;
        }
        return td;
    }
}
