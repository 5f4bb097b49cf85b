/*
 * Checks that a JSP web application exposes its JSP plug-in and the services that plug-in hands
 * out. It also checks that the JSP version the plug-in reports comes from the DOCTYPE of
 * WEB-INF/web.xml. Each test builds its own project by name, so the tests share no state.
 */
package com.m7.wide.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.wide.jsp.project.artifact.JspCollector;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.TestProjects;
import com.m7.wide.webapp.Variable;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class JspPluginTest {

    @Test
    public void theWebAppLoadsThePluginWithItsServices() throws Exception {
        JavaWebApp webApp = JspApps.create("plugin");
        // The plug-in is looked up by type and then cast, so a plug-in of another class fails here
        // with a ClassCastException rather than an assertion.
        JspPlugin plugin = (JspPlugin) webApp.getPlugin(JspPlugin.PLUGIN_TYPE);
        assertEquals(JspPlugin.VERSION_2, plugin.getJSPVersion());
        // Thirteen implicit variables are expected for EL, keyed by dotted names such as
        // pageContext.request, while scriptlets get an empty map.
        Map vars = plugin.getImplicitVars("el-expression");
        assertEquals(13, vars.size());
        assertEquals("javax.servlet.http.HttpServletRequest",
                     ((Variable) vars.get("pageContext.request")).getType().getName());
        assertTrue(plugin.getImplicitVars("jsp-scriptlet").isEmpty());
        DocumentScriptingHandler[] handlers = plugin.getDocScriptingHandlers("text/jsp");
        assertEquals(3, handlers.length);
        assertTrue(plugin.getDocBinder("text/jsp") instanceof JspBinder);
        assertTrue(plugin.getArtifactCollectors().iterator().next() instanceof JspCollector);
        assertTrue(plugin.getTagLibHandler() instanceof JspTagLibHandler);
    }

    @Test
    public void theJspVersionFollowsWebXml() throws Exception {
        assertEquals(JspPlugin.VERSION_1_2, version("v23", "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, "
            + "Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\"><web-app/>"));
        assertEquals(JspPlugin.VERSION_1_1, version("v22", "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, "
            + "Inc.//DTD Web Application 2.2//EN\" \"http://java.sun.com/j2ee/dtds/web-app_2_2.dtd\"><web-app/>"));
        // With no web.xml written at all, the version is undefined rather than some default.
        assertEquals(JspPlugin.VERSION_UNDEFINED, version("none", null));
    }

    /**
     * Returns the JSP version a fresh project named name reports; a null webXml skips writing
     * WEB-INF/web.xml, which is how the undefined case is produced.
     */
    private static int version(String name, String webXml) throws Exception {
        JavaWebApp webApp = webXml == null ? TestProjects.create(name)
                                           : TestProjects.create(name, "WEB-INF/web.xml", webXml);
        return ((JspPlugin) webApp.getPlugin(JspPlugin.PLUGIN_TYPE)).getJSPVersion();
    }
}
