package com.m7.wide.mldoc;

/**
 * Makes the elements of a document type's tags: the element class its metadata registers for
 * the tag's library and name.
 */
public class DefaultElemFactory {

    /**
     * @return the element of a tag, or null when no class is registered for it
     */
    public TagElem createTagElem(Document doc, TagLibrary lib, TagDefinition td) {
        if (td == null) {
            return null;
        }
        return doc.getMetaData().createTagElem(doc, lib == null ? null : lib.getUniqueId(), td.getName());
    }
}
