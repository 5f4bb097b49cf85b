/*
 * Shows a modal choice dialog for an attribute editor and turns the picked item into a new
 * attribute value, or null when nothing is picked.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.tagedit.AttrEditor;

import java.util.Collection;

import javax.swing.JOptionPane;

/**
 * Dialogs for attribute editors.
 */
public final class AttrEditorUiUtil {

    /**
     * The class holds static helpers only and is never instantiated.
     */
    private AttrEditorUiUtil() {
    }

    /**
     * Lets the user pick one of choices in a modal list, the editor's current value selected.
     *
     * @return the value picked, or null when the dialog is cancelled
     */
    public static AttributeValue selectFromCollection(AttrEditor editor, Collection choices, String title) {
        AttributeValue current = editor.getValue();
        // Given selection values, JOptionPane shows a selection widget placed relative to the
        // editor's widget, preselecting the item equal to the current value's string, if any.
        Object choice = JOptionPane.showInputDialog(editor.getEditorComponent(), null, title,
            JOptionPane.PLAIN_MESSAGE, null, choices.toArray(), current == null ? null : current.getString());
        // The picked item's toString becomes the value.
        return choice == null ? null : new AttributeValue(choice.toString());
    }
}
