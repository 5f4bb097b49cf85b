/*
 * The prefix field is the state shared between the two steps. getPages builds a page that holds
 * it, and addContent later reads whatever it then contains, which is "u" unless it was edited.
 */
package com.m7.wide.jsp.newwizards;

import com.m7.swing.wizard.WizardPage;
import com.m7.wide.jsp.JspPlugin;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.WebApp;

import javax.swing.JTextField;

/**
 * The tests' contributor to the new JSP file wizard (fragment.xml): a Swing page asking for a
 * prefix, and a taglib directive of the util library with that prefix after the first directive.
 */
public class TaglibContributor extends NewJSPWizardContributor {

    private JTextField mPrefix = new JTextField("u");

    public TaglibContributor(WebApp webApp) {
        super(webApp);
        // Gives the field a component name, so a search by name can find it on the page.
        mPrefix.setName("prefix");
    }

    protected String getPluginType() {
        return JspPlugin.PLUGIN_TYPE;
    }

    public WizardPage[] getPages() {
        WizardPage page = new WizardPage("taglibPage") {
            protected void createContents() {
                add(mPrefix);
            }
        };
        page.setTitle("Tag library");
        return new WizardPage[] {page};
    }

    public void addContent(Document document) {
        TagElem taglib = document.createTagElement(3, null, "directive-taglib");
        taglib.setAttributeValue("prefix", new AttributeValue(mPrefix.getText()));
        taglib.setAttributeValue("uri", new AttributeValue("http://example.com/util"));
        // The directive goes just past the first "%>". For a page starting "<%@ page %>", indexOf
        // gives 9 and the offset is 11. With no "%>" in the text, indexOf gives -1 and the offset
        // is 1.
        int offset = document.getText().indexOf("%>") + 2;
        // A zero-length range inserts the directive without replacing any existing text.
        document.getModifier().replace(new Range(offset, 0), new DocFragmentElem(taglib));
    }
}
