/*
 * Gives access to a jsp-property-group's URL patterns and page settings, and ranks how well the
 * group applies to a page path. getUrlPatterns collects the text of each url-pattern child through
 * getContentText, which flattens nested text and CDATA. getMatchRank scores every pattern against
 * the path and keeps the highest. A higher rank means a closer match, and 0 means the group does
 * not apply.
 */
package com.m7.wide.jwebapp.config;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code <jsp-property-group>} element of web.xml: properties of the pages its URL patterns
 * match.
 */
public class JspPropertyGroupElem extends TagElem {

    /** match rank of an exact pattern */
    static final int EXACT_MATCH = Integer.MAX_VALUE;

    /**
     * @param doc the web.xml document
     */
    public JspPropertyGroupElem(Document doc) {
        super(doc);
    }

    /**
     * @return the texts of the {@code <url-pattern>} elements, in document order
     */
    public List getUrlPatterns() {
        List patterns = new ArrayList();
        for (int i = 0; i < getChildrenCount(); i++) {
            DocumentElement child = getChild(i);
            if ("url-pattern".equals(child.getTagName())) {
                // Patterns are trimmed, and blank ones are skipped.
                String pattern = getContentText(child).trim();
                if (pattern.length() > 0) {
                    patterns.add(pattern);
                }
            }
        }
        return patterns;
    }

    /**
     * @return the text of {@code <page-encoding>}, or null
     */
    public String getPageEncoding() {
        return ElementUtil.getTagText("page-encoding", this);
    }

    /**
     * @return the URI of the first {@code <include-prelude>}, or null
     */
    public String getIncludePrelude() {
        return ElementUtil.getTagText("include-prelude", this);
    }

    /**
     * @return the URI of the first {@code <include-coda>}, or null
     */
    public String getIncludeCoda() {
        return ElementUtil.getTagText("include-coda", this);
    }

    /**
     * Ranks how well the group's URL patterns match a web path, as servlet mappings do: an exact
     * pattern best, then the longest "/dir/*" pattern, then a "*.ext" pattern.
     *
     * @param path the web path of a page, "/a/b.jsp"
     * @return the rank of the best matching pattern, 0 when none matches
     */
    int getMatchRank(String path) {
        int best = 0;
        List patterns = getUrlPatterns();
        for (int i = 0; i < patterns.size(); i++) {
            String pattern = (String) patterns.get(i);
            int rank = 0;
            if (pattern.equals(path)) {
                rank = EXACT_MATCH;
            }
            else if (pattern.endsWith("/*")) {
                String dir = pattern.substring(0, pattern.length() - 2);
                if (path.equals(dir) || path.startsWith(dir + "/")) {
                    rank = 1000 + dir.length();
                }
            }
            else if (pattern.startsWith("*.")) {
                if (path.endsWith(pattern.substring(1))) {
                    // Extension matches rank below any directory match, which is always at least
                    // 1000.
                    rank = 1;
                }
            }
            best = Math.max(best, rank);
        }
        return best;
    }

    /**
     * @return the text inside an element: its text and CDATA, tags entered, comments left out
     */
    private static String getContentText(DocumentElement elem) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < elem.getChildrenCount(); i++) {
            DocumentElement child = elem.getChild(i);
            String s = child.getText();
            if (child.getType() == DocumentElement.TEXT && s != null) {
                text.append(s);
            }
            else if (child.getType() == DocumentElement.CDATA && s != null
                && s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
                // Only the content between the CDATA markers is kept.
                text.append(s, "<![CDATA[".length(), s.length() - "]]>".length());
            }
            else if (child.getType() == DocumentElement.START_TAG) {
                // Nested tags are entered recursively, so their text joins the result.
                text.append(getContentText(child));
            }
        }
        return text.toString();
    }
}
