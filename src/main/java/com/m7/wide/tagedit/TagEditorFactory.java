/*
 * Chooses and instantiates the TagEditor of an element by reflection from its TagEditInfo, and
 * falls back to DefaultTagEditor.
 */
package com.m7.wide.tagedit;

import com.m7.wide.LogMgr;
import com.m7.wide.jstudio.tags.DefaultTagEditor;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;

/**
 * Makes the tag editor of an element from its tag-edit metadata.
 */
public final class TagEditorFactory {

    private TagEditorFactory() {
    }

    /**
     * @return the editor of the class the element's tag-edit metadata names, built with its
     * (DocumentElement, TagEditInfo) constructor; a DefaultTagEditor when the tag has no
     * metadata or the class cannot be built
     */
    public static TagEditor createTagEditor(DocumentElement elem) {
        // Only TagElem elements look up metadata; other elements, and tags without metadata, get
        // the default TagEditInfo.
        TagEditInfo info = elem instanceof TagElem
            ? elem.getDocument().getMetaData().getTagEditInfo((TagElem) elem) : null;
        if (info == null) {
            info = new TagEditInfo();
        }
        try {
            // Needs a public constructor taking exactly (DocumentElement, TagEditInfo); a missing
            // class, another constructor, a throwing constructor or a non-TagEditor class all land
            // in the catch.
            return (TagEditor) Class.forName(info.getEditorClassName())
                .getConstructor(new Class[] {DocumentElement.class, TagEditInfo.class})
                .newInstance(new Object[] {elem, info});
        }
        catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error("TagEditorFactory: " + info.getEditorClassName(), ex);
            // The fallback still gets the same info, so its fields and params are kept.
            return new DefaultTagEditor(elem, info);
        }
    }
}
