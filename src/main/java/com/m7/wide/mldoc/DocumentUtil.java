/*
 * Static helpers over a Document: making tag elements for a library, finding the element at an
 * offset, finding variables and tag-library bindings, resolving dotted value references, and
 * getting the source text or bytes. Model and source offsets coincide, so range conversion is a
 * plain copy. Variable lookup and value references both use the variables visible at an offset, as
 * walked by VariableIterator.
 */
package com.m7.wide.mldoc;

import com.m7.wide.ConfigException;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.io.UnsupportedEncodingException;
import java.net.URL;

/**
 * Helpers on documents.
 */
public final class DocumentUtil {

    private DocumentUtil() {
    }

    /**
     * @return a new tag element, not in the tree, for a tag of the library at tagLibUrl, with
     * the prefix the document binds the library to, else the library's default prefix
     */
    public static DocumentElement createTagElement(Document d, String tagName, URL tagLibUrl) {
        // A binding already in the document wins, so the tag gets the prefix the page declares.
        // Otherwise the library is loaded and its default prefix used; failing to load it gives
        // null, not an exception.
        TagLibBinding b = getTagLibBinding(d, tagLibUrl);
        if (b != null) {
            return d.createTagElement(DocumentElement.START_TAG, b.getPrefix(), tagName);
        }
        try {
            TagLibrary lib = TagLibrary.getTagLibrary(tagLibUrl, d);
            return lib == null ? null
                : d.newTagElem(lib.getDefaultPrefix(), tagName, lib, lib.getTagDefinition(tagName));
        }
        catch (ConfigException ex) {
            return null;
        }
    }

    /**
     * Converts a range of the source into a range of the model; the model keeps the offsets of
     * the source.
     *
     * @return result, filled in
     */
    public static Range sourceToDocRange(Document d, Range src, Range result) {
        // Fields are copied one by one, so src and result may be the same object.
        result.mOffset = src.mOffset;
        result.mLength = src.mLength;
        return result;
    }

    /**
     * Converts a range of the model into a range of the source.
     *
     * @return result, filled in
     */
    public static Range docToSourceRange(Document d, Range model, Range result) {
        // The same copy in the other direction, as the two offset systems are the same.
        return sourceToDocRange(d, model, result);
    }

    /**
     * @return the deepest element whose text holds the offset; the root when none does
     */
    public static DocumentElement offsetToElement(Document d, int modelOffset) {
        // Descends one level per pass: each pass takes the first child whose span [offset, offset
        // + total length) holds the offset, and stops when none does. Example: a child at 10 with
        // total length 5 holds offsets 10 to 14, not 15.
        DocumentElement elem = d.getRootElement();
        boolean found = true;
        while (found) {
            found = false;
            for (int i = 0; i < elem.getChildrenCount(); i++) {
                DocumentElement child = elem.getChild(i);
                if (child.mOffset <= modelOffset
                    && modelOffset < child.mOffset + child.getTotalModelLength()) {
                    elem = child;
                    found = true;
                    break;
                }
            }
        }
        return elem;
    }

    /**
     * @return the last variable of that name visible at the offset, or null
     */
    public static Variable findVariable(Document d, int modelOffset, String name) {
        // Every visible variable is scanned and a later match overwrites an earlier one, so the
        // last of that name wins.
        VariableIterator iter = new VariableIterator(d, null);
        iter.setOffset(modelOffset);
        Variable found = null;
        while (iter.hasNext()) {
            Variable var = iter.nextVar();
            if (var.getName().equals(name)) {
                found = var;
            }
        }
        return found;
    }

    /**
     * @return the latest binding of a prefix, or null
     */
    public static TagLibBinding getTagLibBinding(Document d, String prefix) {
        return prefix == null ? null : d.getTagLibBinding(prefix);
    }

    /**
     * @return the latest binding of the library at tagLibUrl, or null
     */
    public static TagLibBinding getTagLibBinding(Document d, URL tagLibUrl) {
        // Scans from the newest binding backwards, so the latest binding of the library is the one
        // returned.
        for (int i = d.getTagLibBindings().size() - 1; i >= 0; i--) {
            TagLibBinding b = (TagLibBinding) d.getTagLibBindings().get(i);
            if (b.getTagLibrary().getUrl().equals(tagLibUrl)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Resolves "var.f1.f2" against the variables visible at the offset.
     *
     * @return the reference, or null when the variable is not known
     */
    public static ValueReference createValueRef(Document d, int modelOffset, String dottedExpr) {
        return createValueRef(d, modelOffset, dottedExpr, null);
    }

    /**
     * Resolves "var.f1.f2" against the variables visible at the offset, then against the
     * implicit variables of a scripting language of the web app.
     *
     * @param scriptId the scripting language, or null for the document's variables only
     * @return the reference, or null when the variable is not known
     */
    public static ValueReference createValueRef(Document d, int modelOffset, String dottedExpr,
                                                String scriptId) {
        // Only the first segment names the variable; the rest is the field path. Example:
        // "user.address.city" looks up "user" with path "address.city", while "user" alone gives a
        // null path.
        int dot = dottedExpr.indexOf('.');
        String name = dot < 0 ? dottedExpr : dottedExpr.substring(0, dot);
        Variable var = findVariable(d, modelOffset, name);
        // Document variables shadow implicit ones: the web app's implicit variables are used only
        // when the document has none of that name and a scripting language is given.
        if (var == null && scriptId != null) {
            var = (Variable) d.getWebApp().getImplicitVars(scriptId).get(name);
        }
        if (var == null) {
            return null;
        }
        return new ValueReference(var, dot < 0 ? null : dottedExpr.substring(dot + 1));
    }

    /**
     * @return the document's source text
     */
    public static CharSequence getDocSourceText(Document d) {
        return d.getText();
    }

    /**
     * @return the source text encoded in the document's charset
     */
    public static byte[] getDocSourceBytes(Document d) throws UnsupportedEncodingException {
        // Uses the default charset when the document sets none; an unknown charset name throws
        // UnsupportedEncodingException.
        return d.getText().getBytes(d.getCharsetName() != null ? d.getCharsetName() : d.getDefaultCharsetName());
    }
}
