package com.m7.wide.test;

import com.m7.wide.jsp.JspDocument;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.webapp.WebApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Opens and checks the pages of test web apps as the editor does.
 */
public class Pages {

    /**
     * @return the page at a web-app path, read and parsed
     */
    public static JspDocument open(WebApp webApp, String path) throws Exception {
        return (JspDocument) DocumentFactory.createDocument(webApp.resolveUri(path), webApp);
    }

    /**
     * @return the texts of the validation messages of a page
     */
    public static List messages(JspDocument doc) {
        List texts = new ArrayList();
        for (Iterator iter = doc.doValidate().iterator(); iter.hasNext();) {
            texts.add(((ElementMessage) iter.next()).getMessage());
        }
        return texts;
    }

    /**
     * @return the deepest element at the first occurrence of a text in the page
     */
    public static DocumentElement at(JspDocument doc, String text) {
        return DocumentUtil.offsetToElement(doc, doc.getText().indexOf(text));
    }
}
