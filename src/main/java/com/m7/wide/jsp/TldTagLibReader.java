package com.m7.wide.jsp;

import com.m7.util.UrlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;
import com.m7.wide.jsp.tld.TagFileElem;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.jsp.tld.TldTagElem;
import com.m7.wide.jsp.tld.TldTagLibElem;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibReader;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * TldTagLibReader provides a TagLibReader implementation for tld files.
 */
public class TldTagLibReader implements TagLibReader {

    /**
     * The tld document to read
     */
    private TldDocument mTldDocument;

    /**
     * The tag declarations defined in this tld doc
     */
    private Collection mTags;




    /*
     * The tld document's inherit tag attribute name
     */
    private static final String INHERIT_ATTR = "m7-inherit";

    /**
     * Given a tld doc, return a map of all the tag declarations inherited
     * from the tld it declares in its m7-inherit attribute, or null
     * if there aren't any.
     */
    private Map getInheritedTags(TldDocument tldDoc) {
        TagElem rootTag = tldDoc.getContentRootTag();
        if (rootTag == null)
            return null;

        String inheritedUri =
            ElementUtil.getFixedAttrValue(rootTag, INHERIT_ATTR);
        if (inheritedUri == null)
            return null;

        // A relative m7-inherit value is resolved against this tld's own URL.
        URL url = UrlUtil.resolveUri(
            tldDoc.getDocumentUrl(), inheritedUri
            );

        TldDocument inheritedDoc;
        try {
            inheritedDoc =
                (TldDocument) DocumentFactory.createDocument(
                    url, tldDoc.getWebApp()
                    );
        }
        catch (DocumentException ex) {
            LogMgr.getUnhandledExceptionLogger().error
                ("TldTagLibReader.getInheritedTags", ex);
            return null;
        }

        //
        // get inherited tags we import so we can override
        // their inherited tags with our inherited tags
        //
        Map map = tagsMap(inheritedDoc.getTags());
        // Recursion collects the whole ancestor chain, and nearer tlds override farther ones. For
        // A inherits B inherits C, C's tags go in first and B's replace any of the same name.
        Map result = getInheritedTags(inheritedDoc);
        if (result != null)
            result.putAll(map);
        else
            result = map;

        return result;
    }

    /**
     * Given a Collection of tag declarations, return a Map of these
     * tag declarations keyed by their names.
     */
    private Map tagsMap(Collection tags) {
        // When two tags share a name, the later one replaces the earlier.
        Map map = new HashMap(tags.size());
        Iterator iter = tags.iterator();
        while (iter.hasNext()) {
            TldTagElem tagElem = (TldTagElem) iter.next();
            map.put(tagElem.getName(), tagElem);
        }
        return map;
    }

    /**
     * Return the first tag declaration found in this tld document with
     * the given tag name or null if none found.
     */
    private TldTagElem findTldTagElem(String tagName) {
        Iterator iter = mTags.iterator();
        while (iter.hasNext()) {
            TldTagElem tldTag = (TldTagElem) iter.next();
            // tagName must be non-null here.
            if (tagName.equals(tldTag.getName()))
                return tldTag;
        }
        return null;
    }




    public TldTagLibReader(TldDocument document) {
        mTldDocument = document;
    }

    public void parse(URL url) throws ConfigException {
        //
        // parse any inherited tag declarations and include them
        // in our tag declarations (we should have overridden
        // inherited tag decls already, but we guarantee it if not)
        //
        mTags = mTldDocument.getTags();
        // This tld's own tags are put last so they win over inherited ones of the same name. mTags
        // then follows HashMap order, not document order.
        Map inheritedTags = getInheritedTags(mTldDocument);
        if (inheritedTags != null) {
            inheritedTags.putAll(tagsMap(mTags));
            mTags = inheritedTags.values();
        }
    }

    public String getTagLibUniqueId() {
        TldTagLibElem tldTagLib = mTldDocument.getTldTagLib();
        return
            tldTagLib != null ?
                tldTagLib.getUri() :
                null;
    }

    public String getDefaultPrefix() {
        TldTagLibElem tldTagLib = mTldDocument.getTldTagLib();
        String shortName =
            tldTagLib != null ?
                tldTagLib.getShortName() :
                null;
        // A short name containing a space is not used as a prefix; otherwise it is lowercased, so
        // "Core" gives "core".
        if (shortName != null && shortName.indexOf(' ') < 0)
            return shortName.toLowerCase();
        return null;
    }

    public String getTagLibDisplayName() {
        TldTagLibElem tldTagLib = mTldDocument.getTldTagLib();
        if (tldTagLib == null)
            return null;

        String name = tldTagLib.getDisplayName();
        if (name == null)
            name = tldTagLib.getShortName();
        return name;
    }

    public String getTagLibDescription() {
        TldTagLibElem tldTagLib = mTldDocument.getTldTagLib();
        return
            tldTagLib != null ?
                tldTagLib.getDescription() :
                null;
    }

    public Collection getTagDefinitions() {
        List tagFiles = mTldDocument.getTagFiles();
        // parse must run first, since mTags is only set there.
        List result = new ArrayList(mTags.size() + tagFiles.size());

        Iterator iter = mTags.iterator();
        while (iter.hasNext()) {
            TldTagElem tldTag = (TldTagElem) iter.next();
            TagDefinition td = tldTag.toTagDefinition();
            String inheritedTagName =
                ElementUtil.getFixedAttrValue(tldTag, INHERIT_ATTR);
            if (inheritedTagName != null) {
                // The named tag is searched among all of mTags, including tags inherited from
                // other tlds.
                TldTagElem inheritedTagElem = findTldTagElem(inheritedTagName);
                // A name that no tld declares inherits nothing.
                if (inheritedTagElem != null) {

                    //
                    // we should have overridden inherited tag declarations
                    // in parse() so maybe it's not correct to not allow tld tags
                    // to inherit more tag declarations
                    //
                    assert ElementUtil.getFixedAttrValue(inheritedTagElem, INHERIT_ATTR) == null;

                    // Only one level of tag inheritance is applied here.
                    td = td.inherit(inheritedTagElem.toTagDefinition());
                }
            }
            result.add(td);
        }
        iter = tagFiles.iterator();
        while (iter.hasNext()) {
            TagFileElem tagFile = (TagFileElem) iter.next();
            TagDefinition td = tagFile.toTagDefinition();
            // Tag files that yield no definition are left out.
            if (td != null)
                result.add(td);
        }
        return result;
    }

    public String getImplicitAttrName() {
        return "id";
    }

}
