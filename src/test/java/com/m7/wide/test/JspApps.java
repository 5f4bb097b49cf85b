package com.m7.wide.test;

import com.m7.wide.jwebapp.JavaWebApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A JSP 2.0 web app for tests: web.xml 2.4 with a taglib entry and a property group, a TLD in
 * WEB-INF with functions, a jar holding a TLD, and tag files under WEB-INF/tags.
 */
public class JspApps {

    public static final String WEB_XML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">\n"
        + "  <jsp-config>\n"
        + "    <taglib>\n"
        + "      <taglib-uri>http://example.com/util</taglib-uri>\n"
        + "      <taglib-location>/WEB-INF/util.tld</taglib-location>\n"
        + "    </taglib>\n"
        + "    <jsp-property-group>\n"
        + "      <url-pattern>/grouped/*</url-pattern>\n"
        + "      <page-encoding>UTF-8</page-encoding>\n"
        + "      <include-prelude>/WEB-INF/prelude.jspf</include-prelude>\n"
        + "    </jsp-property-group>\n"
        + "  </jsp-config>\n"
        + "</web-app>\n";

    /**
     * The out tag has an empty body and a required value attribute. The loop tag has a JSP body, a
     * NESTED variable item and an items attribute. There are two functions of example.Util.
     */
    public static final String UTIL_TLD =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<taglib xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
        + "    xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee web-jsptaglibrary_2_0.xsd\" version=\"2.0\">\n"
        + "  <tlib-version>1.0</tlib-version>\n"
        + "  <short-name>util</short-name>\n"
        + "  <uri>http://example.com/util</uri>\n"
        + "  <tag>\n"
        + "    <name>out</name>\n"
        + "    <tag-class>example.Out</tag-class>\n"
        + "    <body-content>empty</body-content>\n"
        + "    <attribute><name>value</name><required>true</required><rtexprvalue>true</rtexprvalue></attribute>\n"
        + "  </tag>\n"
        + "  <tag>\n"
        + "    <name>loop</name>\n"
        + "    <tag-class>example.Loop</tag-class>\n"
        + "    <body-content>JSP</body-content>\n"
        + "    <variable><name-given>item</name-given><variable-class>java.lang.String</variable-class>"
        + "<scope>NESTED</scope></variable>\n"
        + "    <attribute><name>items</name><rtexprvalue>true</rtexprvalue></attribute>\n"
        + "  </tag>\n"
        + "  <function>\n"
        + "    <name>upper</name>\n"
        + "    <function-class>example.Util</function-class>\n"
        + "    <function-signature>java.lang.String upper(java.lang.String)</function-signature>\n"
        + "  </function>\n"
        + "  <function>\n"
        + "    <name>now</name>\n"
        + "    <function-class>example.Util</function-class>\n"
        + "    <function-signature>long now()</function-signature>\n"
        + "  </function>\n"
        + "</taglib>\n";

    public static final String JAR_TLD =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE taglib PUBLIC \"-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.2//EN\"\n"
        + "    \"http://java.sun.com/dtd/web-jsptaglibrary_1_2.dtd\">\n"
        + "<taglib>\n"
        + "  <tlib-version>1.0</tlib-version>\n"
        + "  <jsp-version>1.2</jsp-version>\n"
        + "  <short-name>lib</short-name>\n"
        + "  <uri>http://example.com/jarred</uri>\n"
        + "  <tag><name>hello</name><tag-class>example.Hello</tag-class><body-content>empty</body-content></tag>\n"
        + "</taglib>\n";

    /**
     * A tag file with an empty body and one required attribute who.
     */
    public static final String TAG_FILE =
        "<%@ tag body-content=\"empty\" %>\n"
        + "<%@ attribute name=\"who\" required=\"true\" %>\n"
        + "Hello ${who}\n";

    /**
     * @param pathsAndTexts more files: pairs of a path and its text
     * @return the web app of a new project holding the app and the files
     */
    public static JavaWebApp create(String name, String... pathsAndTexts) throws Exception {
        // Pairs of path and text. The jar's text is in the "entry-name=text" form that
        // TestProjects expects, so lib.jar gets the single entry META-INF/lib.tld. The prelude
        // declares the util uri with prefix pre.
        List all = new ArrayList(Arrays.asList(new String[] {"WEB-INF/web.xml", WEB_XML, "WEB-INF/util.tld",
            UTIL_TLD, "WEB-INF/tags/greet.tag", TAG_FILE, "WEB-INF/prelude.jspf",
            "<%@ taglib prefix=\"pre\" uri=\"http://example.com/util\" %>", "WEB-INF/lib/lib.jar",
            "META-INF/lib.tld=" + JAR_TLD}));
        // Extra files come after the defaults and are written later, so an extra pair whose path
        // matches a default, such as WEB-INF/old.tld beside util.tld, adds a file, and a repeated
        // path replaces the default's text.
        all.addAll(Arrays.asList(pathsAndTexts));
        return TestProjects.create(name, (String[]) all.toArray(new String[all.size()]));
    }
}
