/*
 * Static entry points that send editor requests at a document offset to the assistants of the
 * script found there. findPartition finds that script, first as a parsed script element and then
 * as a prefix typed before the offset with no suffix in between. It returns the script's handler,
 * its source range and the tag whose attribute holds it. Completion, navigation and highlighting
 * each take the script's text from that range and initialize the handler's assistant with it. When
 * the offset is in a tag but not inside an attribute's script, completion instead offers the
 * values of that attribute's editor.
 */
package com.m7.wide.mldoc.assist;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;
import com.m7.wide.mldoc.parser.SourceReader;
import com.m7.wide.mldoc.parser.StringPos;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.TagEditorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The assistants of a document's scripts, reached by offset: the script at an offset, parsed or
 * still being typed, is handed to its scripting handler's content, navigation or highlighting
 * assistant. In a tag attribute's value outside scripts, completion offers the values of the
 * attribute's editor.
 */
public class DocContentAssistant {

    /**
     * Orders proposals by their display strings; proposals that show the same are equal.
     */
    public static class ProposalComparator implements Comparator {

        /**
         * Equal display strings compare as 0; Collections.sort is stable, so such proposals keep
         * the order they were added in.
         */
        public int compare(Object a, Object b) {
            return ((ContentAssistantProposal) a).getDisplayString()
                .compareTo(((ContentAssistantProposal) b).getDisplayString());
        }
    }

    /**
     * A styled token of a script: its style and its source range.
     */
    public static class StyleRange {

        /** the style's name */
        public String mStyle;

        /** the source offset */
        public int mOffset;

        /** the length */
        public int mLength;

        /**
         * Built only by getStyleRanges, which has already turned the assistant's script-relative
         * offset into a document offset.
         */
        StyleRange(String style, int offset, int length) {
            mStyle = style;
            mOffset = offset;
            mLength = length;
        }

        public String toString() {
            return mStyle + "@" + mOffset + "+" + mLength;
        }
    }

    /** a script region: its handler, its source range and the tag of whose attribute it is part */
    private static class Partition {
        DocumentScriptingHandler mHandler;
        /**
         * mStart is where the prefix begins and mEnd is exclusive and includes the suffix, so the
         * range holds the script's whole text.
         */
        int mStart;
        int mEnd;
        DocumentElement mTag;
    }

    /**
     * @return the completions at a source offset of the document: of its script, else of the
     * attribute value it is in; none when its script's language has no content assistant
     */
    public static ContentAssistantProposal[] getProposals(Document doc, int offset) {
        Partition p = findPartition(doc, offset);
        DocumentElement elem = DocumentUtil.offsetToElement(doc, offset);
        // Example: with a tag at 100 and a script found starting at 112 inside one of its
        // attribute values, 112 > 100, so the request goes to the script's assistant instead.
        if (elem instanceof TagElem && (p == null || p.mStart <= elem.getModelOffset())) {
            // in a tag (a directive is one script): no script of an attribute value holds offset
            return getAttrValueProposals((TagElem) elem, offset);
        }
        // A partition whose handler gives no content assistant yields an empty array, not null.
        ContentAssistant assistant = p == null ? null : p.mHandler.getContentAssistant();
        if (assistant == null) {
            return new ContentAssistantProposal[0];
        }
        // The reader sees only the script's own text, while the caret is passed as a document
        // offset together with the script's start.
        assistant.initialize(new SourceReader(doc.getText(p.mStart, p.mEnd - p.mStart)), p.mStart,
                             p.mHandler.getScriptId(), doc, offset, new AssistContextInfo(p.mTag));
        return assistant.getProposals();
    }

    /**
     * @return the values the attribute editor of the tag attribute whose value holds offset
     * offers (its code-assist values) that start with the part of the value before offset;
     * none outside attribute values
     */
    private static ContentAssistantProposal[] getAttrValueProposals(TagElem elem, int offset) {
        List proposals = new ArrayList();
        Document doc = elem.getDocument();
        // Attribute positions come from rescanning the tag's own text, so they are relative to the
        // tag's start until converted below.
        ScannerTagInfo info = Scanner.scanTag(elem.getText(), doc);
        Map attrs = info == null ? Collections.EMPTY_MAP : info.getPosAttributes();
        for (Iterator iter = attrs.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            StringPos value = (StringPos) entry.getValue();
            int start = value == null ? -1 : elem.getModelOffset() + value.getStart();
            // The offset may equal the value's end. For a tag at 100 whose value "abc" starts at
            // 10 in the tag's text, start is 110 and offsets 110 to 113 match.
            if (start < 0 || offset < start || offset > start + value.getString().length()) {
                continue;
            }
            // The editor is looked up by the attribute's name. An attribute with no editor, or an
            // editor with no values, adds nothing.
            AttrEditor editor = TagEditorFactory.createTagEditor(elem)
                .getAttrEditor(((StringPos) entry.getKey()).getString());
            Collection values = editor == null ? null : editor.getCodeAssistEnum();
            // The part of the value before the caret acts as the filter: a caret at 112 in the
            // example above gives "ab".
            String typed = doc.getText(start, offset - start);
            for (Iterator v = values == null ? Collections.EMPTY_LIST.iterator() : values.iterator(); v.hasNext();) {
                String choice = String.valueOf(v.next());
                if (choice.startsWith(typed)) {
                    // Each proposal replaces the whole current value, not just the typed part, and
                    // leaves the caret after the chosen value.
                    proposals.add(new ContentAssistantProposal(choice, start, value.getString().length(),
                                                               choice.length(), null, choice, null, true));
                }
            }
        }
        Collections.sort(proposals, new ProposalComparator());
        return (ContentAssistantProposal[]) proposals.toArray(new ContentAssistantProposal[proposals.size()]);
    }

    /**
     * @return the navigation assistant of the script at a source offset, set up for it, or null
     * when there is nothing to navigate to from there
     */
    public static NavigationAssistant getNavigationAssistant(Document doc, int offset) {
        Partition p = findPartition(doc, offset);
        NavigationAssistant assistant = p == null ? null : p.mHandler.getNavigationAssistant();
        if (assistant == null) {
            return null;
        }
        assistant.initialize(doc, doc.getText(p.mStart, p.mEnd - p.mStart), p.mHandler.getScriptId(),
                             p.mStart, offset, new AssistContextInfo(p.mTag));
        // Returning null when there is no link lets callers treat "no assistant" and "nothing to
        // follow" the same way.
        return assistant.getNavigationRange() == null ? null : assistant;
    }

    /**
     * @return the styled tokens of the script at a source offset, empty when it is in no script
     * or its language has no highlighter
     */
    public static List getStyleRanges(Document doc, int offset) {
        List ranges = new ArrayList();
        Partition p = findPartition(doc, offset);
        SyntaxHiliteAssistant assistant = p == null ? null : p.mHandler.getSyntaxAssistant();
        if (assistant == null) {
            return ranges;
        }
        // The third argument tells the highlighter whether the script sits in a tag attribute.
        assistant.initialize(doc, new SourceReader(doc.getText(p.mStart, p.mEnd - p.mStart)), p.mTag != null);
        for (String style = assistant.getNextTokenStyle(); style != null; style = assistant.getNextTokenStyle()) {
            // The assistant reports offsets within the script's text, so the partition's start is
            // added to make them document offsets.
            ranges.add(new StyleRange(style, p.mStart + assistant.getStyleOffset(), assistant.getStyleLength()));
        }
        return ranges;
    }

    /**
     * @return the script at a source offset: a parsed script element holding it, else a script
     * still being typed whose prefix is before it with no suffix in between; null when there is
     * none
     */
    private static Partition findPartition(Document doc, int offset) {
        DocumentScriptingHandler[] handlers = doc.getScriptingHandlers();
        String text = doc.getText();
        DocumentElement elem = DocumentUtil.offsetToElement(doc, offset);
        for (int i = 0; i < handlers.length; i++) {
            // The first pass matches a parsed script, meaning an element with no tag name that is
            // not plain text, whose text begins with a handler's prefix. The first handler in the
            // array that matches wins.
            if (elem.getTagName() == null && elem.getType() != DocumentElement.TEXT
                && elem.getText().startsWith(handlers[i].getScriptPrefix())) {
                Partition p = new Partition();
                p.mHandler = handlers[i];
                p.mStart = elem.getModelOffset();
                p.mEnd = p.mStart + elem.getModelLength();
                // A script with an attribute name sits in an attribute's value, so its parent is
                // the tag that owns that attribute.
                p.mTag = elem.getAttrName() != null ? elem.getParent() : null;
                return p;
            }
        }
        // The second pass looks in the raw text for a script still being typed, which the parser
        // has not yet made into an element.
        Partition best = null;
        for (int i = 0; i < handlers.length; i++) {
            // Searching from offset - 1 means the prefix must start before the offset.
            int start = text.lastIndexOf(handlers[i].getScriptPrefix(), offset - 1);
            // A candidate is dropped when its prefix is no later than the best one so far, so the
            // handler whose prefix is nearest before the offset wins and ties go to the earlier
            // handler. It is also dropped when a suffix lies between the end of its prefix and the
            // offset, because that script is already closed. With "<%" at 50 and the caret at 60,
            // text 52 to 60 is checked. Math.min covers a caret inside the prefix, as at 51, which
            // gives an empty check.
            if (start < 0 || best != null && start <= best.mStart
                || text.substring(Math.min(offset, start + handlers[i].getScriptPrefix().length()), offset)
                    .contains(handlers[i].getScriptSuffix())) {
                continue;
            }
            int suffix = text.indexOf(handlers[i].getScriptSuffix(), offset);
            best = new Partition();
            best.mHandler = handlers[i];
            best.mStart = start;
            // With no suffix after the offset, the unfinished script runs to the end of the
            // document.
            best.mEnd = suffix < 0 ? text.length() : suffix + handlers[i].getScriptSuffix().length();
            DocumentElement at = DocumentUtil.offsetToElement(doc, start);
            // The partition belongs to a tag only when the element at the prefix is a tag whose
            // range still contains the prefix.
            best.mTag = at instanceof TagElem && start < at.getModelOffset() + at.getModelLength() ? at : null;
        }
        return best;
    }
}
