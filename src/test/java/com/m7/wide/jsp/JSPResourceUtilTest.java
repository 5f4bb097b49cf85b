/*
 * Checks that JSPResourceUtil formats messages from the plugin's resource bundles, filling
 * placeholders from either separate arguments or an Object array.
 */
package com.m7.wide.jsp;

import static org.junit.Assert.assertEquals;

import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.test.EquinoxRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class JSPResourceUtilTest {

    @Test
    public void messagesComeFromThePluginBundles() {
        JSPResourceUtil util = JSPResourceUtil.getInstance();
        // Arguments passed one by one replace the placeholders in order.
        assertEquals("The attribute \"var\" is already set on the tag \"c:set\".",
                     util.getMessage(ResourceKeys.baseName(), "error.attrAlreadyExists", "var", "c:set"));
        // An Object array works the same way, with the Integer formatted as plain "1".
        assertEquals("The function \"fn:trim\" takes 1 argument(s).",
                     util.getMessage(ResourceKeys.baseName(), "error.el.wrongCountArgs",
                                     new Object[] {"fn:trim", Integer.valueOf(1)}));
        // A second bundle, named through tldBaseName, is read through the same util with no
        // arguments.
        assertEquals("Add a taglib entry to web.xml",
                     util.getMessage(ResourceKeys.tldBaseName(), "newWizard.tldfile.webxmlPage.checkboxLabel"));
    }
}
