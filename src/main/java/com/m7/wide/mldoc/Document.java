/*
 * Holds a source file's text and the element tree parsed from it, and keeps the two in step as the
 * tree is edited. setText resets the per-text state (bindings, imports, content properties, root),
 * binds the implicit libraries, then runs a parser whose handler fills the tree. newTagElem
 * resolves tags against the bindings in the order they were made. Edits go through replaceText,
 * which splices the string, shifts every later element's offset, bumps the modification count and
 * notifies change listeners; insertElement, replaceElement and removeElement build on it, using
 * DocFragmentElem for generated text.
 */
package com.m7.wide.mldoc;

import com.m7.wide.ConfigException;
import com.m7.wide.FileMessage;
import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.elemkit.ExpressionElem;
import com.m7.wide.mldoc.elemkit.ServerScriptElem;
import com.m7.wide.mldoc.parser.Parser;
import com.m7.wide.mldoc.parser.ParserEventHandler;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The model of one source file: its text and the tree of elements parsed from it, with the tag
 * libraries bound in it, its imports, charset and content properties. Subclasses come from
 * {@link DocumentFactory} through the document type's {@link DocumentMetaData}.
 */
public abstract class Document {

    private DocumentMetaData mMetaData;

    private WebApp mWebApp;

    private URL mDocumentUrl;

    /**
     * Never null: it starts empty, so getLength and getText work before any text is set.
     */
    private String mText = "";

    private DocumentElement mRoot;

    /**
     * An ordered list of TagLibBinding; getTagLibBinding scans it from the end, so a later binding
     * of a prefix hides an earlier one.
     */
    private List mTagLibBindings = new ArrayList();

    private List mImportedTypeNames = new ArrayList();

    private String mCharsetName;

    private ContentProperties mContentProperties = new ContentProperties();

    private DocumentModifier mModifier = new DocumentModifier(this);

    /**
     * Grows once per setText and once per replaceText; insertElement may call replaceText up to
     * three times, so one insertion can add up to three.
     */
    private int mModifCount;

    /**
     * Listeners are notified from a copy of this list, so a listener may add listeners during
     * notification without disturbing the loop.
     */
    private List mChangeListeners = new ArrayList();

    /**
     * @param md the document type
     * @param webApp the web app the document belongs to
     */
    protected Document(DocumentMetaData md, WebApp webApp) throws DocumentException {
        mMetaData = md;
        mWebApp = webApp;
    }

    /**
     * @return the document type
     */
    public DocumentMetaData getMetaData() {
        return mMetaData;
    }

    /**
     * @return the web app the document belongs to
     */
    public WebApp getWebApp() {
        return mWebApp;
    }

    /**
     * @return the document's URL, or null
     */
    public URL getDocumentUrl() {
        return mDocumentUrl;
    }

    void setDocumentUrl(URL url) {
        mDocumentUrl = url;
    }

    /**
     * @return the length of the text
     */
    public int getLength() {
        return mText.length();
    }

    /**
     * @return the whole text
     */
    public String getText() {
        return mText;
    }

    /**
     * @return a part of the text
     */
    public String getText(int offset, int length) {
        return mText.substring(offset, offset + length);
    }

    /**
     * Replaces the whole text and parses it: {@link #preSetText()}, then the libraries of
     * {@link #computeImplicitTagLibUrls()} are bound, then the handler of
     * {@link #createParserEventHandler()} builds the tree.
     */
    public void setText(String text) {
        // preSetText runs before any field is replaced, so a subclass still sees the previous
        // text's state while resetting its own.
        preSetText();
        mText = text;
        // New lists rather than clear(), so a list handed out earlier by getTagLibBindings or
        // getImportedTypeNames keeps its old contents.
        mTagLibBindings = new ArrayList();
        mImportedTypeNames = new ArrayList();
        mContentProperties = new ContentProperties();
        mRoot = newRoot();
        // Implicit bindings are added before parsing, so they come first in the list, and explicit
        // bindings parsed later override a prefix they use.
        for (Iterator iter = computeImplicitTagLibUrls().iterator(); iter.hasNext();) {
            URL url = (URL) iter.next();
            try {
                TagLibrary lib = TagLibrary.getTagLibrary(url, this);
                if (lib != null) {
                    addTagLibBinding(new TagLibBinding(lib, lib.getDefaultPrefix(), true));
                }
            }
            catch (ConfigException ex) {
                // A library that fails to load is logged and skipped; the remaining libraries
                // still bind and parsing continues.
                LogMgr.getUnhandledExceptionLogger().error("Document.setText: " + url, ex);
            }
        }
        // A new Parser and handler are made for every text, so no parse state carries over between
        // calls.
        new Parser(this, createParserEventHandler()).parse(text);
        mModifCount++;
        fireChanged();
    }

    /**
     * Reads the text at url, decoded in the charset that {@link #getCharsetFinder(byte[])} finds
     * (else {@link #getDefaultCharsetName()}), and parses it.
     */
    public void setText(URL url) throws IOException {
        byte[] bytes;
        // try-with-resources closes the stream even when reading fails; the IOException reaches
        // the caller, and the document is left unchanged.
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        }
        CharsetFinder finder = getCharsetFinder(bytes);
        String charset = finder == null ? null : finder.findCharsetName();
        // With no finder, or a finder that answers null, the default from getDefaultCharsetName is
        // used and recorded.
        mCharsetName = charset != null ? charset : getDefaultCharsetName();
        try {
            setText(new String(bytes, mCharsetName));
        }
        catch (UnsupportedEncodingException ex) {
            // A declared charset that the JVM does not know falls back to the default charset for
            // decoding.
            setText(new String(bytes, getDefaultCharsetName()));
        }
    }

    private DocumentElement newRoot() {
        DocumentElement root = new DocumentElement(this, DocumentElement.ROOT);
        // The root counts as adopted, so children added under it are marked as part of the tree
        // and text edits on them change the document.
        root.mAdopted = true;
        return root;
    }

    /**
     * @return the root of the element tree; the top-level elements are its children
     */
    public DocumentElement getRootElement() {
        // Created lazily, so a document that was never given text still has a root to add to.
        if (mRoot == null) {
            mRoot = newRoot();
        }
        return mRoot;
    }

    /**
     * Resets what a text sets while it is parsed; called before each new text.
     */
    protected void preSetText() {
    }

    /**
     * @return the URLs of the tag libraries the document binds without a directive; none here
     */
    protected List computeImplicitTagLibUrls() {
        return Collections.EMPTY_LIST;
    }

    /**
     * @return the names of the child tags of parent in the order its type wants them, or null
     * when any order goes
     */
    public List getChildTagOrder(TagElem parent) {
        return null;
    }

    /**
     * @return a new handler that builds the tree of one parse
     */
    protected ParserEventHandler createParserEventHandler() {
        return new ParserEventHandler();
    }

    /**
     * @return the finder of the charset of the raw bytes, or null for the default charset
     */
    protected CharsetFinder getCharsetFinder(byte[] docBytes) {
        return null;
    }

    /**
     * @return the charset of a text that declares none
     */
    protected String getDefaultCharsetName() {
        return "UTF-8";
    }

    /**
     * @return the scripting handlers that the enabled plug-ins of the web app give for the
     * document's type, the one with the longest prefix first
     */
    public DocumentScriptingHandler[] getScriptingHandlers() {
        List handlers = new ArrayList();
        // Without a web app there are no plug-ins, so the result is an empty array.
        WebAppPlugin[] plugins = mWebApp == null ? new WebAppPlugin[0] : mWebApp.getPlugins();
        for (int i = 0; i < plugins.length; i++) {
            if (plugins[i].isEnabled()) {
                DocumentScriptingHandler[] some = plugins[i].getDocScriptingHandlers(mMetaData.getDocType());
                if (some != null) {
                    handlers.addAll(Arrays.asList(some));
                }
            }
        }
        // Sorted by descending prefix length, e.g. a prefix of length 5 comes before one of length
        // 2; the sort is stable, so handlers with equal lengths keep plug-in order.
        Collections.sort(handlers, (a, b) -> ((DocumentScriptingHandler) b).getScriptPrefix().length()
                                            - ((DocumentScriptingHandler) a).getScriptPrefix().length());
        return (DocumentScriptingHandler[]) handlers.toArray(new DocumentScriptingHandler[handlers.size()]);
    }

    /**
     * Validates the whole tree: each element's {@code validate}, then the validators the
     * enabled plug-ins give for the document's type.
     *
     * @return a mutable list of ElementMessage
     */
    public List doValidate() {
        List errors = new ArrayList();
        // Elements are collected once into a list, so each validator below sees the same sequence
        // without walking the tree again.
        ElementIterator iter = getElementIterator(new Range(0, getLength()), -1, null);
        List elems = new ArrayList();
        while (iter.hasNext()) {
            elems.add(iter.nextElement());
        }
        for (Iterator it = elems.iterator(); it.hasNext();) {
            ((DocumentElement) it.next()).validate(errors);
        }
        WebAppPlugin[] plugins = mWebApp == null ? new WebAppPlugin[0] : mWebApp.getPlugins();
        for (int i = 0; i < plugins.length; i++) {
            DocumentValidator validator = plugins[i].isEnabled()
                ? plugins[i].getDocValidator(mMetaData.getDocType()) : null;
            if (validator == null) {
                continue;
            }
            // Each validator gets startValidation, then every element, then validateDocument, in
            // that order, before the next plug-in's validator starts.
            validator.startValidation(this);
            for (Iterator it = elems.iterator(); it.hasNext();) {
                validator.validateElem((DocumentElement) it.next(), (List<FileMessage>) errors);
            }
            validator.validateDocument(this, errors);
        }
        return errors;
    }

    /**
     * Tells every element that a Java type changed.
     *
     * @return the highest answer: 2 when the document must be validated again
     */
    public int typeChanged(String typeName) {
        int action = 0;
        ElementIterator iter = getElementIterator(new Range(0, getLength()), -1, null);
        while (iter.hasNext()) {
            // Keeps the highest answer, e.g. answers 0, 2, 0 give 2; every element is still told,
            // even after one answers 2.
            action = Math.max(action, iter.nextElement().typeChanged(typeName));
        }
        return action;
    }

    /**
     * @return an iterator over the elements of a range chosen by flags (see ElementIterator)
     */
    public ElementIterator getElementIterator(Range r, int flags, ElementFilter f) {
        return new ElementIterator(this, r, flags, f);
    }

    /**
     * @return the Java types and packages imported so far
     */
    public List getImportedTypeNames() {
        return mImportedTypeNames;
    }

    /**
     * Adds imports.
     */
    public void addImportedTypeNames(List names) {
        mImportedTypeNames.addAll(names);
    }

    /**
     * @return the charset of the text, or null
     */
    public String getCharsetName() {
        return mCharsetName;
    }

    /**
     * Sets the charset of the text.
     */
    public void setCharsetName(String cs) {
        mCharsetName = cs;
    }

    /**
     * Binds a prefix to a library for the tags parsed after it.
     */
    public void addTagLibBinding(TagLibBinding b) {
        mTagLibBindings.add(b);
    }

    /**
     * @return the TagLibBindings, implicit and explicit, in the order they were made
     */
    public List getTagLibBindings() {
        return mTagLibBindings;
    }

    /**
     * @return the latest binding of a prefix, or null
     */
    TagLibBinding getTagLibBinding(String prefix) {
        // Scanned from the end, so when "c" is bound twice the later binding wins; prefix must not
        // be null, or equals throws.
        for (int i = mTagLibBindings.size() - 1; i >= 0; i--) {
            TagLibBinding b = (TagLibBinding) mTagLibBindings.get(i);
            if (prefix.equals(b.getPrefix())) {
                return b;
            }
        }
        return null;
    }

    /**
     * @return the document's content properties
     */
    public ContentProperties getContentProperties() {
        return mContentProperties;
    }

    /**
     * @return the editing API of the document
     */
    public DocumentModifier getModifier() {
        return mModifier;
    }

    /**
     * @return the number of changes made to the text so far
     */
    public int getModifCount() {
        return mModifCount;
    }

    /**
     * Makes a tag element that is not in the tree yet, for a tag of the libraries bound in the
     * document: a prefix picks its binding; without one, the implicit libraries bound without
     * prefix, and the directives of any implicit library, are used.
     */
    public TagElem createTagElement(int type, String prefix, String tagName) {
        return newTagElem(prefix, tagName);
    }

    /**
     * Makes the element for a tag as the bindings of the document resolve it.
     */
    public TagElem newTagElem(String prefix, String tagName) {
        TagLibrary lib = null;
        TagDefinition td = null;
        // With a prefix, only its latest binding counts; an unknown prefix leaves lib and td null,
        // so a fallback element is made.
        if (prefix != null) {
            TagLibBinding b = getTagLibBinding(prefix);
            if (b != null) {
                lib = b.getTagLibrary();
                td = lib.getTagDefinition(tagName);
            }
        }
        else {
            // Without a prefix, bindings are tried in the order they were made. The first implicit
            // one that defines the tag, and either has no prefix or defines the tag as a
            // directive, wins; explicit bindings are never used here.
            for (int i = 0; td == null && i < mTagLibBindings.size(); i++) {
                TagLibBinding b = (TagLibBinding) mTagLibBindings.get(i);
                TagDefinition def = b.getTagLibrary().getTagDefinition(tagName);
                if (b.isImplicit() && def != null && (b.getPrefix() == null || def.isDirective())) {
                    lib = b.getTagLibrary();
                    td = def;
                }
            }
        }
        return newTagElem(prefix, tagName, lib, td);
    }

    /**
     * Makes the element for a tag of a library: the class the document type's element factory
     * gives, else the class it registers for the tag's name, else a plain TagElem.
     */
    TagElem newTagElem(String prefix, String tagName, TagLibrary lib, TagDefinition td) {
        // The element factory is asked first; a tag with no definition then gets the class the
        // metadata registers by name alone. The base createDefaultTagElem is the last resort and
        // never returns null.
        TagElem elem = mMetaData.getElemFactory().createTagElem(this, lib, td);
        if (elem == null && td == null) {
            elem = mMetaData.createTagElem(this, null, tagName);
        }
        if (elem == null) {
            elem = createDefaultTagElem(prefix, tagName);
        }
        elem.setTagInfo(prefix, tagName, lib, td);
        return elem;
    }

    /**
     * @return the element of a tag that no factory makes
     */
    protected TagElem createDefaultTagElem(String prefix, String tagName) {
        return new TagElem(this);
    }

    /**
     * @return a new element of a type other than a tag, not in the tree yet: a ServerScriptElem
     * for a script, else a plain element
     */
    public DocumentElement createElement(int type) {
        return type == DocumentElement.SCRIPT ? new ServerScriptElem(this)
                                              : new DocumentElement(this, type);
    }

    /**
     * @return a new expression element, not in the tree yet
     */
    public ExpressionElem createExprElement() {
        return new ExpressionElem(this);
    }

    /**
     * Replaces a part of the text; the elements after it move with the text. The element whose
     * own text it is (exclude) sets its own length.
     */
    void replaceText(int offset, int length, String newText, DocumentElement exclude) {
        // offset + length must lie within the text, or substring throws.
        mText = mText.substring(0, offset) + newText + mText.substring(offset + length);
        // Elements starting at or after the end of the replaced span move by the change in length;
        // e.g. replacing 3 chars at 10 with 5 moves elements at 13 or later by +2. The excluded
        // element keeps its offset, and its caller sets its length.
        shift(getRootElement(), offset + length, newText.length() - length, exclude);
        mModifCount++;
        fireChanged();
    }

    /**
     * Adds a listener told after each change of the text.
     */
    public void addChangeListener(ChangeListener l) {
        mChangeListeners.add(l);
    }

    private void fireChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (Iterator iter = new ArrayList(mChangeListeners).iterator(); iter.hasNext();) {
            ((ChangeListener) iter.next()).stateChanged(event);
        }
    }

    private static void shift(DocumentElement elem, int from, int delta, DocumentElement exclude) {
        // The root is never moved, so it stays at 0; the excluded element keeps its offset, but
        // its children and end tag are still shifted.
        if (elem != exclude && elem.mOffset >= from && elem.getType() != DocumentElement.ROOT) {
            elem.mOffset += delta;
        }
        for (int i = 0; i < elem.getChildrenCount(); i++) {
            shift(elem.getChild(i), from, delta, exclude);
        }
        // End tags are not in the children list, so they are shifted separately.
        if (elem instanceof TagElem && ((TagElem) elem).mEndTag != null) {
            shift(((TagElem) elem).mEndTag, from, delta, exclude);
        }
    }

    /**
     * Puts an element made in code into the tree as the child at index of parent, and its
     * generated text into the document's text: before the next child, else before the parent's
     * end tag, on a line of its own when the parent's children are on lines of their own.
     */
    void insertElement(TagElem parent, int index, DocumentElement child) {
        // A parent not yet in the tree has no text in the document, so the child is only attached.
        if (!parent.isAdopted()) {
            parent.addChild(index, child);
            return;
        }
        // A parent with no end tag is opened first. E.g. "<p/>" at 20 gets "</p>" inserted at 24,
        // after its whole extent, and then its start tag is rewritten to "<p>". The end tag is
        // inserted first, so the start-tag edit, which shortens the text by one, shifts the end
        // tag back to 23.
        if (parent.mEndTag == null) {
            String start = parent.getText();
            if (start.endsWith("/>")) {
                start = start.substring(0, start.length() - 2).trim() + ">";
            }
            DocumentElement end = new DocumentElement(this, DocumentElement.END_TAG);
            end.mTagPrefix = parent.mTagPrefix;
            end.mTagName = parent.mTagName;
            end.mText = "</" + parent.getQualifiedName() + ">";
            end.mParent = parent.mParent;
            end.mAdopted = true;
            int at = parent.mOffset + parent.getTotalModelLength();
            replaceText(at, 0, end.mText, null);
            end.mOffset = at;
            end.mLength = end.mText.length();
            parent.mEndTag = end;
            parent.setSelfEnded(false);
            replaceText(parent.mOffset, parent.mLength, start, parent);
            parent.mLength = start.length();
            parent.mText = start;
        }
        int at = index < parent.getChildrenCount() ? parent.getChild(index).mOffset : parent.mEndTag.mOffset;
        String indent = "";
        int lineStart = mText.lastIndexOf('\n', at - 1) + 1;
        // The child gets its own line when only whitespace precedes the insertion point on its
        // line and that line starts after the parent, e.g. when an end tag sits on a line of its
        // own.
        boolean ownLine = mText.substring(lineStart, at).trim().isEmpty() && lineStart > parent.mOffset;
        if (ownLine) {
            indent = mText.substring(lineStart, at);
            int parentLine = mText.lastIndexOf('\n', parent.mOffset - 1) + 1;
            String parentIndent = mText.substring(parentLine, parent.mOffset);
            // When appending before an end tag that is indented like the parent, e.g. both at two
            // spaces, the child goes at the start of that line, two spaces deeper, and a newline
            // keeps the end tag on its own line.
            if (index == parent.getChildrenCount() && indent.equals(parentIndent)) {
                indent = parentIndent + "  ";
                at = lineStart;
            }
        }
        StringBuilder buf = new StringBuilder();
        // When at is a line start, the indent is written here. Otherwise the existing whitespace
        // before at already indents the child, and a newline plus indent is added after it for the
        // element that follows.
        if (ownLine && at == lineStart) {
            buf.append(indent);
        }
        new DocFragmentElem(child).generate(buf, indent);
        if (ownLine) {
            buf.append(at == lineStart ? "\n" : "\n" + indent);
        }
        replaceText(at, 0, buf.toString(), null);
        // The fragment's offsets are relative to buf, so moving every element by at makes them
        // document offsets. This runs after replaceText, which cannot move the child while it is
        // not in the tree; addChild then adopts the child.
        shift(child, 0, at, null);
        parent.addChild(index, child);
    }

    /**
     * Replaces an element of the tree and its text with another element made in code.
     */
    void replaceElement(DocumentElement old, DocumentElement elem) {
        DocumentElement parent = old.getParent();
        int index = parent.mChildren.indexOf(old);
        int at = old.mOffset;
        int length = old.getTotalModelLength();
        // The old element leaves the children before replaceText, so its offsets are not shifted,
        // and the generated text starts with no indent.
        parent.mChildren.remove(index);
        StringBuilder buf = new StringBuilder();
        new DocFragmentElem(elem).generate(buf, "");
        replaceText(at, length, buf.toString(), null);
        shift(elem, 0, at, null);
        parent.addChild(index, elem);
    }

    /**
     * Removes an element of the tree and, when it is in the document, its text.
     */
    public void removeElement(DocumentElement old) {
        // The element is detached before its text is cut, so shifting moves only what follows; old
        // must have a parent, or this throws.
        old.getParent().mChildren.remove(old);
        if (old.isAdopted()) {
            replaceText(old.mOffset, old.getTotalModelLength(), "", null);
        }
    }
}
