/*
 * Holds the registered document types, read once from the doctypes.xml resource into a shared
 * list, and answers lookups by type name or by file name. Each entry builds documents by
 * reflection on its document class and makes its element factory lazily, once. It maps a tag key
 * (library uri plus tag name, or the name alone) both to an element class name and to TagEditInfo.
 * Every static lookup loads the list on first use. If the resource fails to parse, the failure is
 * logged and the list keeps whatever was read before it.
 */
package com.m7.wide.mldoc;

import com.m7.wide.LogMgr;
import com.m7.wide.tagedit.TagEditInfo;
import com.m7.wide.webapp.WebApp;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A document type: its document class, element factory, file extensions and the element classes
 * of its tags. The types are registered in the data file doctypes.xml beside this class.
 */
public class DocumentMetaData {

    /**
     * Null until the first lookup, then never reset, even when loading failed.
     */
    private static List sMetaData;

    private String mDocType;

    private String mWebAppType;

    private String mDocClassName;

    private String mFactoryClassName;

    private List mFileExtensions;

    private List mFileNames;

    /** tag-library uri and tag name ("uri tag", or the tag name alone) → element class name */
    private Map mElemClassNames = new HashMap();

    /** tag-library uri and tag name (as for element classes) → TagEditInfo */
    private Map mTagEditInfos = new HashMap();

    private DefaultElemFactory mElemFactory;

    /**
     * DOM getAttribute gives an empty string for an absent attribute, so a missing list becomes an
     * empty list and a missing web-app-type matches every web app. getElementsByTagName searches
     * all descendants, and a later element or tag-edit with the same key replaces an earlier one.
     */
    private DocumentMetaData(Element type) {
        mDocType = type.getAttribute("type");
        mWebAppType = type.getAttribute("web-app-type");
        mDocClassName = type.getAttribute("class");
        mFactoryClassName = type.getAttribute("factory");
        mFileExtensions = split(type.getAttribute("extensions"));
        mFileNames = split(type.getAttribute("file-names"));
        NodeList elems = type.getElementsByTagName("element");
        for (int i = 0; i < elems.getLength(); i++) {
            Element elem = (Element) elems.item(i);
            mElemClassNames.put(key(elem.getAttribute("tag-lib"), elem.getAttribute("tag")),
                                elem.getAttribute("class"));
        }
        NodeList tagEdits = type.getElementsByTagName("tag-edit");
        for (int i = 0; i < tagEdits.getLength(); i++) {
            Element tagEdit = (Element) tagEdits.item(i);
            mTagEditInfos.put(key(tagEdit.getAttribute("tag-lib"), tagEdit.getAttribute("tag")),
                              new TagEditInfo(tagEdit));
        }
    }

    private static List split(String list) {
        // Empty input gives an empty list rather than a list holding one empty string; items are
        // kept as written, spaces included, and Arrays.asList gives a fixed-size list.
        return list.isEmpty() ? new ArrayList() : Arrays.asList(list.split(","));
    }

    private static String key(String tagLibUri, String tagName) {
        // Example: key("uri", "form") is "uri form", while key(null, "form") and key("", "form")
        // are both "form".
        return tagLibUri == null || tagLibUri.isEmpty() ? tagName : tagLibUri + " " + tagName;
    }

    /**
     * Synchronized so that concurrent first calls parse the resource only once and share one list.
     */
    private static synchronized List getAll() {
        if (sMetaData == null) {
            sMetaData = new ArrayList();
            try (InputStream in = DocumentMetaData.class.getResourceAsStream("doctypes.xml")) {
                NodeList types = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("doc-type");
                for (int i = 0; i < types.getLength(); i++) {
                    sMetaData.add(new DocumentMetaData((Element) types.item(i)));
                }
            }
            catch (Exception ex) {
                // The list is not cleared: types read before the failure stay, and since sMetaData
                // is no longer null the file is never parsed again.
                LogMgr.getUnhandledExceptionLogger().error("DocumentMetaData: doctypes.xml", ex);
            }
        }
        return sMetaData;
    }

    /**
     * @param webAppType the web-app type, or null for any
     * @return the metadata of a document type, or null
     */
    public static DocumentMetaData getMetaDataByType(String docType, String webAppType) {
        // The first match in file order wins; a null docType matches nothing because equals(null)
        // is false.
        for (Iterator iter = getAll().iterator(); iter.hasNext();) {
            DocumentMetaData md = (DocumentMetaData) iter.next();
            if (md.mDocType.equals(docType) && md.isForWebAppType(webAppType)) {
                return md;
            }
        }
        return null;
    }

    /**
     * @return the metadata of the document type of a file, by its name or extension, or null
     */
    static DocumentMetaData getMetaDataByFileName(String fileName, String webAppType) {
        int dot = fileName.lastIndexOf('.');
        // Only the extension is lower-cased; the whole file name is compared as given. Example:
        // "Index.JSP" gives ext "jsp".
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
        DocumentMetaData byExt = null;
        for (Iterator iter = getAll().iterator(); iter.hasNext();) {
            DocumentMetaData md = (DocumentMetaData) iter.next();
            if (!md.isForWebAppType(webAppType)) {
                continue;
            }
            // An exact file-name match returns at once and beats an extension match, even one from
            // an earlier entry; otherwise the first entry with the extension is kept.
            if (md.mFileNames.contains(fileName)) {
                return md;
            }
            if (byExt == null && md.mFileExtensions.contains(ext)) {
                byExt = md;
            }
        }
        return byExt;
    }

    private boolean isForWebAppType(String webAppType) {
        // A null argument accepts every entry, and an entry with no web-app-type accepts every
        // argument.
        return webAppType == null || mWebAppType.isEmpty() || mWebAppType.equals(webAppType);
    }

    /**
     * @return the document type
     */
    public String getDocType() {
        return mDocType;
    }

    /**
     * @return the extensions of the type's files, without dots
     */
    public List getFileExtensions() {
        return mFileExtensions;
    }

    Document newDocument(WebApp webApp) throws DocumentException {
        try {
            // The document class needs a public constructor taking exactly (DocumentMetaData,
            // WebApp); any reflection failure, including an exception thrown inside that
            // constructor, is wrapped in DocumentException.
            Constructor ctor = Class.forName(mDocClassName)
                .getConstructor(new Class[] {DocumentMetaData.class, WebApp.class});
            return (Document) ctor.newInstance(new Object[] {this, webApp});
        }
        catch (Exception ex) {
            throw new DocumentException("cannot make a document of type " + mDocType, ex);
        }
    }

    synchronized DefaultElemFactory getElemFactory() {
        // Made once per type and shared. A configured class must extend DefaultElemFactory and
        // have a public no-argument constructor. When it does not, the error is logged and a plain
        // DefaultElemFactory is cached instead, so the failure is not retried.
        if (mElemFactory == null) {
            try {
                mElemFactory = mFactoryClassName.isEmpty() ? new DefaultElemFactory()
                    : (DefaultElemFactory) Class.forName(mFactoryClassName).getConstructor().newInstance();
            }
            catch (Exception ex) {
                LogMgr.getUnhandledExceptionLogger().error("DocumentMetaData: " + mFactoryClassName, ex);
                mElemFactory = new DefaultElemFactory();
            }
        }
        return mElemFactory;
    }

    /**
     * @return the element class registered for a tag, or null when none is
     */
    Class getElemClass(String tagLibUri, String tagName) {
        // The class is resolved on every call, not cached; an unknown class name is logged and
        // treated like no registration.
        String className = (String) mElemClassNames.get(key(tagLibUri, tagName));
        try {
            return className == null ? null : Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            LogMgr.getUnhandledExceptionLogger().error("DocumentMetaData: " + className, ex);
            return null;
        }
    }

    /**
     * @return the tag-edit metadata of a tag element (by its library and definition, else by its
     * name), or null when the type has none for it
     */
    public TagEditInfo getTagEditInfo(TagElem elem) {
        TagLibrary lib = elem.getTagLibrary();
        TagDefinition td = elem.getTagDefinition();
        // The library-qualified key, built from the library's unique id, is tried first. The bare
        // tag name is the fallback when the element lacks a library or definition, or that key is
        // not registered.
        TagEditInfo info = lib == null || td == null ? null
            : (TagEditInfo) mTagEditInfos.get(key(lib.getUniqueId(), td.getName()));
        return info != null ? info : (TagEditInfo) mTagEditInfos.get(key(null, elem.getTagName()));
    }

    /**
     * @return the element of the class registered for a tag, or null when none is
     */
    TagElem createTagElem(Document doc, String tagLibUri, String tagName) {
        Class elemClass = getElemClass(tagLibUri, tagName);
        try {
            // The element class needs a public constructor taking a Document; any failure is
            // logged and gives null, the same result as no registration.
            return elemClass == null ? null
                : (TagElem) elemClass.getConstructor(new Class[] {Document.class}).newInstance(new Object[] {doc});
        }
        catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error("DocumentMetaData: " + elemClass, ex);
            return null;
        }
    }
}
