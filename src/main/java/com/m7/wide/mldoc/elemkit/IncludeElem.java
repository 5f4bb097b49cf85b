/*
 * Tag element for an include. At parse time, a static include parses the included file and copies
 * its explicit tag library bindings into the including document. A request-time include, or one
 * without a uri, does nothing more. A per-thread set of URLs being parsed stops include cycles,
 * and the finally block clears an entry once its include is done.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.util.UrlUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibBinding;

import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A tag that includes another file: at request time, or statically, in which case the tag
 * libraries the included file binds are bound in the including document too.
 */
public abstract class IncludeElem extends TagElem {

    /** the files being parsed because an include asks for them, against include cycles */
    private static final ThreadLocal sIncluding = ThreadLocal.withInitial(HashSet::new);

    /**
     * @param d the document the tag belongs to
     */
    public IncludeElem(Document d) {
        super(d);
    }

    /**
     * @return the uri of the included file, or null
     */
    public abstract String getIncludeUri();

    /**
     * @return true for an include at request time, false for a static include
     */
    public abstract boolean isPageInclude();

    /**
     * @return the length of the text the include puts into the including document's model: 0,
     * since the model keeps included text out and takes only its tag-library bindings
     */
    public int getIncludeLen() {
        return 0;
    }

    /**
     * For a static include, binds in the including document the tag libraries the included
     * file binds.
     */
    public void parsed() {
        super.parsed();
        String uri = getIncludeUri();
        Document doc = getDocument();
        if (isPageInclude() || uri == null) {
            return;
        }
        // An absolute uri, or any uri in a document with no URL, is resolved by the web app;
        // otherwise it is resolved relative to the including document's URL.
        URL url = uri.startsWith("/") || doc.getDocumentUrl() == null
            ? doc.getWebApp().resolveUri(uri) : UrlUtil.resolveUri(doc.getDocumentUrl(), uri);
        Set including = (Set) sIncluding.get();
        // The include is skipped when the target cannot be resolved, is the document itself, or is
        // already being parsed on this thread. This breaks cycles such as a including b including
        // a.
        if (url == null || url.equals(doc.getDocumentUrl()) || !including.add(url)) {
            return;
        }
        try {
            // Parsing the included file runs its own includes' parsed methods, so bindings from
            // nested static includes reach it before they are copied here.
            Document included = DocumentFactory.createDocument(url, doc.getWebApp());
            for (Iterator iter = included.getTagLibBindings().iterator(); iter.hasNext();) {
                TagLibBinding b = (TagLibBinding) iter.next();
                // Implicit bindings are not copied into the including document.
                if (!b.isImplicit()) {
                    doc.addTagLibBinding(b);
                }
            }
        }
        catch (DocumentException ex) {
            // a file that cannot be read binds nothing
        }
        finally {
            // Removing the URL afterwards lets a later include of the same file, one that is not
            // nested in this one, be processed again.
            including.remove(url);
        }
    }
}
