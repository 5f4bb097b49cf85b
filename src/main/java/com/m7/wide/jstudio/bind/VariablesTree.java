package com.m7.wide.jstudio.bind;

import com.m7.wide.webapp.DataType;

import java.net.URL;

import javax.swing.JTree;

/**
 * A tree of the variables visible in a document, whose nodes open into their types' fields.
 */
public class VariablesTree extends JTree {

    /**
     * @return the URL of the icon of a field of a type: a number, a date or any other value
     */
    public static URL getFieldIconUrl(DataType type) {
        String icon = type.isNumeric() ? "number.gif" : type.isDate() ? "date.gif" : "value.gif";
        return VariablesTree.class.getResource("images/" + icon);
    }
}
