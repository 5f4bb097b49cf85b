/*
 * Checks that a 2.4 web.xml is read into the web app's configuration document. The test builds a
 * project with the descriptor and an empty index.jsp, then checks the EL setting, the taglib
 * mapping, the property group matched by page URI and that validation finds nothing.
 */
package com.m7.wide.jwebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.jwebapp.config.JspPropertyGroupElem;
import com.m7.wide.jwebapp.config.WebAppConfigDoc;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.TestProjects;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class WebAppConfigTest {

    /**
     * A 2.4 descriptor with one taglib mapping and one property group for every *.jsp page, which
     * sets an encoding and a prelude but no coda.
     */
    static final String WEB_XML_24 =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">\n"
        + "  <jsp-config>\n"
        + "    <taglib>\n"
        + "      <taglib-uri>http://example.com/tags</taglib-uri>\n"
        + "      <taglib-location>/WEB-INF/tags.tld</taglib-location>\n"
        + "    </taglib>\n"
        + "    <jsp-property-group>\n"
        + "      <url-pattern>*.jsp</url-pattern>\n"
        + "      <page-encoding>UTF-8</page-encoding>\n"
        + "      <include-prelude>/WEB-INF/prelude.jspf</include-prelude>\n"
        + "    </jsp-property-group>\n"
        + "  </jsp-config>\n"
        + "</web-app>\n";

    @Test
    public void webXmlIsReadIntoTheAppConfig() throws Exception {
        // index.jsp gets empty text; it only has to exist so that its URI matches the *.jsp group.
        JavaWebApp webApp = TestProjects.create("config", "WEB-INF/web.xml", WEB_XML_24, "index.jsp", "");
        WebAppConfigDoc config = webApp.getAppConfig();
        assertEquals(3, config.getVersion());
        assertTrue(config.isELEnabled());
        assertEquals("/WEB-INF/tags.tld", config.getTagLibByUri("http://example.com/tags").getTagLibLocation());
        // The group is looked up by the page's resolved URI and matched against the url-pattern
        // *.jsp.
        JspPropertyGroupElem group = config.getJspPropertyGroup(webApp.resolveUri("index.jsp"));
        assertNotNull(group);
        assertEquals("UTF-8", group.getPageEncoding());
        assertEquals("/WEB-INF/prelude.jspf", group.getIncludePrelude());
        // The group declares no include-coda, so none is expected.
        assertNull(group.getIncludeCoda());
        // The descriptor is expected to produce no validation messages.
        assertTrue(config.doValidate().isEmpty());
    }
}
