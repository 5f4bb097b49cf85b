/*
 * Checks that TLD files in a test web app are read into tag libraries, and that the TLD validator
 * reports the expected errors. Both tests build their project with JspApps.create, which always
 * adds util.tld beside any extra file. The first test looks up libraries by resolved URI through
 * the web app's tag library handler. The second parses a broken TLD directly with DocumentFactory
 * and collects the texts of the messages from doValidate.
 */
package com.m7.wide.jsp.tld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.jsp.JspTagDefinition;
import com.m7.wide.jsp.TldTagLibrary;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.webapp.VariableMetaData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class TldDocumentTest {

    /**
     * A 1.1 TLD that uses the old element names (tlibversion, shortname, tagclass, teiclass,
     * bodycontent), has a shortname with a space and one function, and names util.tld in
     * m7-inherit.
     */
    static final String TLD_11 = "<!DOCTYPE taglib PUBLIC \"-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN\" "
        + "\"http://java.sun.com/j2ee/dtds/web-jsptaglibrary_1_1.dtd\">\n"
        + "<taglib m7-inherit=\"util.tld\"><tlibversion>1.0</tlibversion><shortname>Old Lib</shortname>"
        + "<info>An old library</info>"
        + "<tag><name>old</name><tagclass>x.Old</tagclass><teiclass>x.OldTei</teiclass><bodycontent>empty</bodycontent></tag>"
        + "<function><name>f</name></function></taglib>";

    @Test
    public void aTldIsReadIntoATagLibrary() throws Exception {
        // old.tld sits in WEB-INF beside the util.tld that JspApps always writes, so its
        // m7-inherit="util.tld" has a library to resolve.
        JavaWebApp webApp = JspApps.create("tld", "WEB-INF/old.tld", TLD_11);
        // util.tld holds JspApps.UTIL_TLD; its uri and short-name are expected back as the unique
        // id and the default prefix.
        TagLibrary util = webApp.getTagLibHandler().getTagLibrary(webApp.resolveUri("WEB-INF/util.tld"));
        assertEquals("http://example.com/util", util.getUniqueId());
        assertEquals("util", util.getDefaultPrefix());
        JspTagDefinition loop = (JspTagDefinition) util.getTagDefinition("loop");
        assertEquals("example.Loop", loop.getTagClassName());
        // The loop tag declares one variable, with name-given item, so it is the first entry of
        // the variable metadata.
        assertEquals("item", ((VariableMetaData) loop.getVariablesMetaData().get(0)).getNameGiven());
        assertTrue(util.getTagDefinition("out").isEmpty());
        assertTrue(((TldTagLibrary) util).hasFunctions());
        // upper is one of the two functions that UTIL_TLD declares.
        assertNotNull(((TldTagLibrary) util).getTldDocument().getFunction("upper"));
        // a 1.1 TLD with the old tag names; its shortname has a space, so no default prefix; its
        // function is ignored; it inherits the tags of the library it names
        TagLibrary old = webApp.getTagLibHandler().getTagLibrary(webApp.resolveUri("WEB-INF/old.tld"));
        assertNull(old.getDefaultPrefix());
        assertEquals("x.OldTei", ((JspTagDefinition) old.getTagDefinition("old")).getTeiClassName());
        assertTrue(old.getTagDefinition("old").isEmpty());
        assertFalse(((TldTagLibrary) old).hasFunctions());
        // TLD_11 declares only the tag old, so loop can come only from the inherited util.tld.
        assertNotNull(old.getTagDefinition("loop"));
    }

    @Test
    public void tldChecks() throws Exception {
        // Appends a second tag named out to UTIL_TLD, which already has one. The tag also has two
        // attributes named a and two variables given v. It has a name-from-attribute variable
        // naming n, which is int, not required and takes rtexprvalue, and so draws all three n
        // messages. Its last variable names the missing attribute nosuch. The tag's body is empty.
        String tld = JspApps.UTIL_TLD.replace("</taglib>",
            "<tag><name>out</name><body-content>empty</body-content>"
            + "<attribute><name>a</name></attribute><attribute><name>a</name></attribute>"
            + "<attribute><name>n</name><type>int</type><rtexprvalue>true</rtexprvalue></attribute>"
            + "<variable><name-given>v</name-given></variable><variable><name-given>v</name-given></variable>"
            + "<variable><name-from-attribute>n</name-from-attribute></variable>"
            + "<variable><name-from-attribute>nosuch</name-from-attribute><scope>AT_END</scope></variable>"
            + "</tag></taglib>");
        JavaWebApp webApp = JspApps.create("tldchecks", "WEB-INF/bad.tld", tld);
        List messages = new ArrayList();
        // The document is made directly rather than through the tag library handler, so doValidate
        // can be called on the TldDocument itself.
        TldDocument doc = (TldDocument) DocumentFactory.createDocument(webApp.resolveUri("WEB-INF/bad.tld"), webApp);
        for (Iterator iter = doc.doValidate().iterator(); iter.hasNext();) {
            messages.add(((ElementMessage) iter.next()).getMessage());
        }
        // The whole list is the assertion message, so a failing check shows every message
        // produced; contains lets other messages pass.
        String all = messages.toString();
        assertTrue(all, messages.contains("The value \"out\" of \"name\" is already used."));
        assertTrue(all, messages.contains("The value \"a\" of \"name\" is already used."));
        assertTrue(all, messages.contains("The value \"v\" of \"name-given\" is already used."));
        assertTrue(all, messages.contains("A NESTED variable needs a tag with a body or with a fragment attribute."));
        assertTrue(all, messages.contains("The attribute named by name-from-attribute must be of type java.lang.String."));
        assertTrue(all, messages.contains("The attribute named by name-from-attribute must be required."));
        assertTrue(all, messages.contains("The attribute named by name-from-attribute cannot take a runtime expression."));
        assertTrue(all, messages.contains("The tag has no attribute \"nosuch\"."));
    }
}
