/*
 * Scans every tag library bound in a document and collects the tags whose element class is the
 * named type or a subtype. The element class is looked up in the document's metadata by library id
 * and tag name. Results are TagId pairs of tag name and library URL.
 */
package com.m7.wide.mldoc;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the tags whose element class is of a given type among the libraries bound in a
 * document.
 */
public class TagFinder {

    /**
     * A tag of a library.
     */
    public static class TagId {

        /** the tag's name */
        public String mTagName;

        /** the library's URL */
        public URL mTagLibUrl;

        TagId(String tagName, URL tagLibUrl) {
            mTagName = tagName;
            mTagLibUrl = tagLibUrl;
        }
    }

    /**
     * @param elemTypeName the name of a class or interface the element class must be of
     * @return the tags, in binding order, or null when there are none
     */
    public static TagId[] getTagsByType(Document d, String elemTypeName) {
        List ids = new ArrayList();
        Class type;
        try {
            type = Class.forName(elemTypeName);
        }
        catch (ClassNotFoundException ex) {
            // An unknown type name gives null, the same answer as finding no matching tags.
            return null;
        }
        for (Iterator iter = d.getTagLibBindings().iterator(); iter.hasNext();) {
            TagLibrary lib = ((TagLibBinding) iter.next()).getTagLibrary();
            for (Iterator tds = lib.getTagDefinitions().iterator(); tds.hasNext();) {
                TagDefinition td = (TagDefinition) tds.next();
                // Tags with no element class in the metadata are skipped. A library bound under
                // two prefixes is visited twice, so its tags appear twice.
                Class elemClass = d.getMetaData().getElemClass(lib.getUniqueId(), td.getName());
                if (elemClass != null && type.isAssignableFrom(elemClass)) {
                    ids.add(new TagId(td.getName(), lib.getUrl()));
                }
            }
        }
        // Returns null rather than an empty array, so callers must check for null.
        return ids.isEmpty() ? null : (TagId[]) ids.toArray(new TagId[ids.size()]);
    }
}
