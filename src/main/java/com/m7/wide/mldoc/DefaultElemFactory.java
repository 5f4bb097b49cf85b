/*
 * Picks the element object for one tag: it asks the document type's metadata by library id and tag
 * name, and falls back to a variable-declaring element only when nothing is registered.
 */
package com.m7.wide.mldoc;

import com.m7.wide.mldoc.elemkit.TagVarDeclElem;

/**
 * Makes the elements of a document type's tags: the element class its metadata registers for
 * the tag's library and name, else a TagVarDeclElem for a tag whose definition declares variables.
 */
public class DefaultElemFactory {

    /**
     * @return the element of a tag, or null when no class is registered for it and it declares
     * no variables
     */
    public TagElem createTagElem(Document doc, TagLibrary lib, TagDefinition td) {
        if (td == null) {
            return null;
        }
        TagElem elem = doc.getMetaData().createTagElem(doc, lib == null ? null : lib.getUniqueId(), td.getName());
        // A registered class always wins, even for a tag that declares variables.
        return elem == null && !td.getVariablesMetaData().isEmpty() ? new TagVarDeclElem(doc) : elem;
    }
}
