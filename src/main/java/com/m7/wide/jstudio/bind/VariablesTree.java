/*
 * Shows a VariablesTreeModel as a single-selection tree with a hidden root, so the variables
 * appear as top-level rows. It maps the selected row back to its value reference and picks a
 * field's icon from its data type.
 */
package com.m7.wide.jstudio.bind;

import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;

import java.net.URL;

import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree of the variables visible in a document, whose nodes open into their types' fields.
 */
public class VariablesTree extends JTree {

    /**
     * @param model the variables shown; its root is hidden
     */
    public VariablesTree(VariablesTreeModel model) {
        super(model);
        setRootVisible(false);
        setShowsRootHandles(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    /**
     * @return the URL of the icon of a field of a type: a number, a date or any other value
     */
    public static URL getFieldIconUrl(DataType type) {
        // Numeric is tested before date, so a type that is both gets number.gif.
        String icon = type.isNumeric() ? "number.gif" : type.isDate() ? "date.gif" : "value.gif";
        return VariablesTree.class.getResource("images/" + icon);
    }

    /**
     * @return the reference to the selected variable or field, e.g. today.time; null when
     * nothing is selected
     */
    public ValueReference getSelectedValRef() {
        TreePath path = getSelectionPath();
        // Every row is a VariablesTreeModel.Node, so the last path component is cast and asked for
        // its reference.
        return path != null ? ((VariablesTreeModel.Node) path.getLastPathComponent()).getValRef() : null;
    }
}
