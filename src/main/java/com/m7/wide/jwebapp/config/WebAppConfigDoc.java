/*
 * Reads a web application's deployment descriptor as an XML document, working out its version and
 * collecting the tag-library, JSP property group, welcome-file and other top-level elements from
 * the document element. Every lookup starts at getContentRootTag, so with no document element the
 * answers are empty lists, null or 0. getVersion drives the version-dependent answers: isELEnabled
 * and getTagLibsParentPath both split at rank 3, which is 2.4. getTagLibByUrl and
 * getJspPropertyGroup resolve locations through the owning WebApp and return null without one.
 * Nothing is cached, so every call walks the current element tree again.
 */
package com.m7.wide.jwebapp.config;

import com.m7.util.UrlUtil;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentMetaData;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.xml.XmlDocument;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The web.xml document of a Java web application (doc type "text/xml/webapp-config"). Tag paths
 * ("...ParentPath") are '/'-separated tag names from the document element, e.g.
 * "web-app/jsp-config".
 */
public class WebAppConfigDoc extends XmlDocument {

    /** the web.xml versions, their version numbers being their index + 1 */
    private static final String[] VERSIONS =
        {"2.2", "2.3", "2.4", "2.5", "3.0", "3.1", "4.0", "5.0", "6.0", "6.1"};

    private static final String WEB_APP = "web-app";

    /**
     * Also the tag getJspConfigs searches for, so the 2.4-and-later taglib parent path and the
     * jsp-config lookups always name the same element.
     */
    private static final String JSP_CONFIG = "jsp-config";

    /**
     * @param md the meta data of the document type
     * @param webApp the web application
     * @throws DocumentException when the document cannot be made
     */
    public WebAppConfigDoc(DocumentMetaData md, WebApp webApp) throws DocumentException {
        super(md, webApp);
    }

    /**
     * Returns the version of the configuration, from the {@code version} attribute, else from the
     * DOCTYPE public id, else from the namespace of the document element.
     *
     * @return 1 for web.xml 2.2, 2 for 2.3, 3 for 2.4, 4 for 2.5, 5 for 3.0 and so on; 0 when it
     * cannot be told (no document element)
     */
    public int getVersion() {
        // The version attribute wins over everything else; versionOf gives 0 for a missing or
        // unparsable value, and only then do the fallbacks below run.
        TagElem root = getContentRootTag();
        if (root != null) {
            int version = versionOf(ElementUtil.getFixedAttrValue(root, "version"));
            if (version > 0) {
                return version;
            }
        }
        // Only the older DTD-based descriptors are told apart by their public id; "2.2" is tested
        // before "2.3", so an id holding both gives 1.
        String publicId = getDocTypePublicId();
        if (publicId != null) {
            if (publicId.indexOf("2.2") >= 0) {
                return 1;
            }
            if (publicId.indexOf("2.3") >= 0) {
                return 2;
            }
        }
        if (root != null) {
            // Namespace fallback when neither the attribute nor the DOCTYPE tells: any jakarta.ee
            // namespace reads as 5.0 (rank 8), any javaee one as 2.5 (rank 4) and j2ee as 2.4
            // (rank 3), whatever later version shares that namespace.
            String ns = ElementUtil.getFixedAttrValue(root, "xmlns");
            if (ns != null) {
                if (ns.indexOf("jakarta.ee") >= 0) {
                    return versionOf("5.0");
                }
                if (ns.indexOf("xml/ns/javaee") >= 0) {
                    return versionOf("2.5");
                }
                if (ns.indexOf("xml/ns/j2ee") >= 0) {
                    return versionOf("2.4");
                }
            }
        }
        return 0;
    }

    /**
     * @return the {@code <taglib>} elements: at the top level (2.3 and before) and under
     * {@code <jsp-config>} (2.4 and later), in document order
     */
    public List<ConfigTagLibElem> getTagLibs() {
        TagElem root = getContentRootTag();
        if (root == null) {
            // A fresh mutable list rather than getTopLevelTags' shared empty one, so a caller may
            // add to what it gets.
            return new ArrayList<ConfigTagLibElem>();
        }
        // Copied into a new list because the jsp-config taglibs are appended to it: the root's own
        // taglibs come first, then those of each jsp-config in turn.
        List<ConfigTagLibElem> tagLibs = new ArrayList<ConfigTagLibElem>(
            ElementIteratorUtil.getTags("taglib", root, ConfigTagLibElem.class));
        for (Iterator iter = getJspConfigs().iterator(); iter.hasNext(); ) {
            TagElem jspConfig = (TagElem) iter.next();
            tagLibs.addAll(ElementIteratorUtil.getTags("taglib", jspConfig, ConfigTagLibElem.class));
        }
        return tagLibs;
    }

    /**
     * @param uri a tag-library URI
     * @return the {@code <taglib>} of that {@code <taglib-uri>}, or null
     */
    public ConfigTagLibElem getTagLibByUri(String uri) {
        if (uri == null) {
            return null;
        }
        List<ConfigTagLibElem> tagLibs = getTagLibs();
        for (int i = 0; i < tagLibs.size(); i++) {
            // The first taglib with an equal URI wins, so a duplicate declared later is never
            // returned; the comparison is exact and case-sensitive.
            if (uri.equals(tagLibs.get(i).getTagLibUri())) {
                return tagLibs.get(i);
            }
        }
        return null;
    }

    /**
     * Finds the {@code <taglib>} whose location is a descriptor. A location resolves against the
     * web root, and a relative one also against WEB-INF; a jar location stands for its
     * META-INF/taglib.tld.
     *
     * @param tldUrl the URL of the descriptor
     * @return the {@code <taglib>}, or null
     */
    public ConfigTagLibElem getTagLibByUrl(URL tldUrl) {
        if (tldUrl == null || getWebApp() == null) {
            return null;
        }
        URL target = tldUrl;
        // A descriptor inside a jar only counts when it is the jar's META-INF/taglib.tld; it is
        // then matched as the jar file itself, since a location naming a jar stands for that
        // entry.
        if (UrlUtil.isJarUrl(tldUrl)) {
            if (!"META-INF/taglib.tld".equals(UrlUtil.getJarEntryFromJarUrl(tldUrl))) {
                return null;
            }
            target = UrlUtil.getJarFileUrl(tldUrl);
        }
        List<ConfigTagLibElem> tagLibs = getTagLibs();
        for (int i = 0; i < tagLibs.size(); i++) {
            String location = tagLibs.get(i).getTagLibLocation().trim();
            // A blank location names no descriptor and is skipped.
            if (location.length() == 0) {
                continue;
            }
            // Example: location "tlds/a.tld" is tried as the web-root path and, being relative,
            // also as "WEB-INF/tlds/a.tld"; "/WEB-INF/a.tld" is tried only the first way. The
            // first taglib that matches is returned.
            if (sameFile(getWebApp().resolveUri(location), target)
                || (!location.startsWith("/")
                    && sameFile(getWebApp().resolveUri("WEB-INF/" + location), target))) {
                return tagLibs.get(i);
            }
        }
        return null;
    }

    /**
     * @return true for a 2.4 or later configuration, where pages evaluate EL by default
     */
    public boolean isELEnabled() {
        // Rank 3 is 2.4; a descriptor whose version cannot be told (0) counts as not EL-enabled.
        return getVersion() >= 3;
    }

    /**
     * @return the {@code <jsp-property-group>} elements of every {@code <jsp-config>}
     */
    public List getJspPropertyGroups() {
        // Holds JspPropertyGroupElem items, gathered jsp-config by jsp-config in the order
        // getJspConfigs returns them.
        List groups = new ArrayList();
        for (Iterator iter = getJspConfigs().iterator(); iter.hasNext(); ) {
            TagElem jspConfig = (TagElem) iter.next();
            groups.addAll(ElementIteratorUtil.getTags("jsp-property-group", jspConfig,
                                                      JspPropertyGroupElem.class));
        }
        return groups;
    }

    /**
     * Finds the property group of a page: the one with the best matching URL pattern (an exact
     * pattern, else the longest "/dir/*", else "*.ext"; the first group on a tie).
     *
     * @param docUrl the URL of the page
     * @return the group, or null when none matches or the page is outside the web application
     */
    public JspPropertyGroupElem getJspPropertyGroup(URL docUrl) {
        // makeAbsoluteUri turns the page URL into a web-application path; a null path, from no
        // URL, no WebApp or a page outside the application, ends the search.
        String path = docUrl != null && getWebApp() != null
            ? getWebApp().makeAbsoluteUri(docUrl) : null;
        if (path == null) {
            return null;
        }
        JspPropertyGroupElem best = null;
        // Starting at 0 means a group ranking 0, which matches nothing, is never chosen; the
        // strict greater-than keeps the earlier group when ranks are equal.
        int bestRank = 0;
        List groups = getJspPropertyGroups();
        for (int i = 0; i < groups.size(); i++) {
            JspPropertyGroupElem group = (JspPropertyGroupElem) groups.get(i);
            int rank = group.getMatchRank(path);
            if (rank > bestRank) {
                best = group;
                bestRank = rank;
            }
        }
        return best;
    }

    /**
     * @return the tag path of the parent of the {@code <taglib>} elements: "web-app/jsp-config"
     * from version 2.4 on, else "web-app"
     */
    public String getTagLibsParentPath() {
        // Example: version "2.3" gives rank 2 and so "web-app"; "3.0" gives 5 and so
        // "web-app/jsp-config"; an untold version (0) also gives "web-app".
        return getVersion() >= 3 ? WEB_APP + "/" + JSP_CONFIG : WEB_APP;
    }

    /**
     * @return the tag path of the parent of the {@code <context-param>} elements
     */
    public static String getContextParamsParentPath() {
        return WEB_APP;
    }

    /**
     * @return the tag path of the parent of the {@code <servlet>} elements
     */
    public static String getServletsParentPath() {
        return WEB_APP;
    }

    /**
     * @return the tag path of the parent of the {@code <servlet-mapping>} elements
     */
    public static String getServletMappingsParentPath() {
        return WEB_APP;
    }

    /**
     * @return the tag path of the parent of the {@code <listener>} elements
     */
    public static String getListenersParentPath() {
        return WEB_APP;
    }

    /**
     * @return the tag path of the parent of the {@code <filter>} elements
     */
    public static String getFiltersParentPath() {
        return WEB_APP;
    }

    /**
     * @return the tag path of the parent of the {@code <filter-mapping>} elements
     */
    public static String getFilterMappingsParentPath() {
        return WEB_APP;
    }

    /**
     * @return the tag path of the parent of the {@code <welcome-file>} elements
     */
    public static String getWelcomeFilesParentPath() {
        return WEB_APP + "/welcome-file-list";
    }

    /**
     * @return the {@code <context-param>} elements (TagElem)
     */
    public List getContextParams() {
        return getTopLevelTags("context-param");
    }

    /**
     * @return the {@code <servlet>} elements (TagElem)
     */
    public List getServlets() {
        return getTopLevelTags("servlet");
    }

    /**
     * @return the {@code <servlet-mapping>} elements (TagElem)
     */
    public List getServletMappings() {
        return getTopLevelTags("servlet-mapping");
    }

    /**
     * @return the {@code <listener>} elements (TagElem)
     */
    public List getListeners() {
        return getTopLevelTags("listener");
    }

    /**
     * @return the {@code <filter>} elements (TagElem)
     */
    public List getFilters() {
        return getTopLevelTags("filter");
    }

    /**
     * @return the {@code <filter-mapping>} elements (TagElem)
     */
    public List getFilterMappings() {
        return getTopLevelTags("filter-mapping");
    }

    /**
     * @return the {@code <welcome-file>} elements (TagElem) of every
     * {@code <welcome-file-list>}
     */
    public List getWelcomeFiles() {
        // Collects the welcome-file children list by list across every welcome-file-list, so
        // getFirstWelcomeFile returns the first file of the first list.
        List files = new ArrayList();
        List lists = getTopLevelTags("welcome-file-list");
        for (int i = 0; i < lists.size(); i++) {
            files.addAll(ElementIteratorUtil.getTags("welcome-file", (TagElem) lists.get(i),
                                                     TagElem.class));
        }
        return files;
    }

    /**
     * @return the first {@code <welcome-file>}, or null
     */
    public TagElem getFirstWelcomeFile() {
        List files = getWelcomeFiles();
        return files.isEmpty() ? null : (TagElem) files.get(0);
    }

    /**
     * Looks tagName up under the document element; without one it returns the shared immutable
     * empty list, so callers must copy before adding.
     */
    private List getTopLevelTags(String tagName) {
        TagElem root = getContentRootTag();
        if (root == null) {
            return Collections.EMPTY_LIST;
        }
        return ElementIteratorUtil.getTags(tagName, root, TagElem.class);
    }

    private List getJspConfigs() {
        return getTopLevelTags(JSP_CONFIG);
    }

    /**
     * "2.4" gives 3; a later unlisted version ranks above the listed ones; 0 for none.
     */
    private static int versionOf(String version) {
        if (version == null) {
            return 0;
        }
        version = version.trim();
        // An exact match against VERSIONS comes first, after trimming: "2.4" is at index 2 and
        // gives 3.
        for (int i = 0; i < VERSIONS.length; i++) {
            if (VERSIONS[i].equals(version)) {
                return i + 1;
            }
        }
        // Otherwise a number is ranked by how many listed versions lie below it, and only a value
        // above every listed one gets a rank of its own. Example: "7.0" is above all ten, so rank
        // 10 is returned as 11; "abc" or "3.0.0" fails to parse and gives 0.
        try {
            double v = Double.parseDouble(version);
            int rank = 0;
            for (int i = 0; i < VERSIONS.length; i++) {
                if (Double.parseDouble(VERSIONS[i]) < v) {
                    rank = i + 1;
                }
            }
            return rank == VERSIONS.length ? rank + 1 : rank;
        }
        catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static boolean sameFile(URL a, URL b) {
        if (a == null || b == null) {
            return false;
        }
        File fa = UrlUtil.getUrlFile(a);
        File fb = UrlUtil.getUrlFile(b);
        // When both URLs map to files, their absolute normalized paths are compared, so
        // "x/./a.tld" matches "x/a.tld"; otherwise the external forms must be equal character for
        // character.
        if (fa != null && fb != null) {
            return fa.getAbsoluteFile().toPath().normalize().equals(
                fb.getAbsoluteFile().toPath().normalize());
        }
        return a.toExternalForm().equals(b.toExternalForm());
    }
}
