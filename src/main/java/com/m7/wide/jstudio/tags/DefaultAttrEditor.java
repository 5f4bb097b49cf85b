/*
 * Holds one attribute's value for a tag editor and shows it in a Swing widget: a text field, or an
 * editable combo box when the attribute has choices. Edits from the widget go through edited,
 * which updates mValue and calls changed so that the owning DefaultTagEditor writes the element.
 * Values set from code go through setValue or setEditorComponentValue, which raise
 * mSettingComponent so the widget's own events are ignored. The widget is made lazily by
 * getEditorComponent and kept, so every later display update reuses the same component. Subclasses
 * override the hooks for choices, the custom editor and navigation.
 */
package com.m7.wide.jstudio.tags;

import com.m7.wide.doceditor.marker.ElemMarker;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.tagedit.AttrEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The standard field editor: a text field, or an editable combo box when the attribute has an
 * enumeration. Subclasses add a custom editor ("..."), code-assist values and navigation.
 */
public class DefaultAttrEditor implements AttrEditor {

    /**
     * The element whose attribute is edited; setElement replaces it when the tag editor is rebound
     * to another element.
     */
    private DocumentElement mElement;

    private TagAttribute mAttribute;

    /**
     * The current edited value, which the tag editor reads back when writing the element; null
     * means the attribute is absent.
     */
    private AttributeValue mValue;

    /**
     * The widget, created on the first request and kept for the editor's lifetime.
     */
    private JComponent mComponent;

    /**
     * The owning tag editor, told of each change; while it is null, edits still update mValue but
     * reach no element.
     */
    private DefaultTagEditor mTagEditor;

    /** true while the widget is set from code, so its events are no edit */
    private boolean mSettingComponent;

    public DefaultAttrEditor(DocumentElement elem, TagAttribute ta) {
        mElement = elem;
        mAttribute = ta;
    }

    /**
     * @return the element being edited
     */
    public DocumentElement getElement() {
        return mElement;
    }

    void setElement(DocumentElement elem) {
        mElement = elem;
    }

    void setTagEditor(DefaultTagEditor tagEditor) {
        mTagEditor = tagEditor;
    }

    public TagAttribute getAttribute() {
        return mAttribute;
    }

    public AttributeValue getValue() {
        return mValue;
    }

    /**
     * Sets the value and shows it, as if typed, without telling the tag editor.
     */
    void setValue(AttributeValue value) {
        mValue = value;
        // A null value is shown as an empty field. Because changed is not called, the element is
        // not rewritten.
        setEditorComponentValue(value == null ? "" : value.getString());
    }

    /**
     * @return the choices of the combo box: the values the tag-edit metadata gives the
     * attribute; empty or null makes the field a text field
     */
    public Collection getEnumeration() {
        return mAttribute.getEnumeration();
    }

    /**
     * @return the values code assist offers for the attribute: the enumeration
     */
    public Collection getCodeAssistEnum() {
        return getEnumeration();
    }

    /**
     * @return true when the field has a "..." button running {@link #customEdit()}
     */
    public boolean hasCustomEditor() {
        return false;
    }

    /**
     * Runs the custom editor.
     *
     * @return the new value, or null when the edit is cancelled
     */
    public AttributeValue customEdit() {
        return null;
    }

    /**
     * @return true when the attribute supports navigation
     */
    public boolean isNavigable() {
        return false;
    }

    /**
     * @return true when the current value can be navigated from: it is set and fixed
     */
    public boolean isValueNavigable() {
        return mValue != null && !mValue.isDynamic();
    }

    /**
     * Navigates from the value; by default shows the edited element in its document.
     */
    public void navigateAttr() {
        if (mElement.isAdopted()) {
            new ElemMarker(mElement).open();
        }
    }

    /**
     * @return the field's widget: a JTextField, or a JComboBox for an enumeration
     */
    public JComponent createEditorComponent() {
        Collection choices = getEnumeration();
        if (choices != null && !choices.isEmpty()) {
            final JComboBox combo = new JComboBox(choices.toArray());
            combo.setEditable(true);
            // Clears the initial selection so no choice appears picked before a value is loaded.
            combo.setSelectedItem(null);
            combo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The selected item, whether picked from the list or typed and confirmed, is
                    // taken as a String.
                    edited((String) combo.getSelectedItem());
                }
            });
            return combo;
        }
        final JTextField field = new JTextField(20);
        // Every insertion or removal reports the field's whole current text, so each keystroke
        // becomes an edit.
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                edited(field.getText());
            }

            public void removeUpdate(DocumentEvent e) {
                edited(field.getText());
            }

            public void changedUpdate(DocumentEvent e) {
                edited(field.getText());
            }
        });
        return field;
    }

    public JComponent getEditorComponent() {
        // Built once, so the listeners attached in createEditorComponent stay tied to the one
        // widget that is shown.
        if (mComponent == null) {
            mComponent = createEditorComponent();
        }
        return mComponent;
    }

    /**
     * @return true when the editor is hosted in a property table; forms and dialogs host the
     * editors here
     */
    protected boolean isTableEditing() {
        return false;
    }

    /**
     * Loads the value when the editor is bound to its element, and shows it.
     */
    public void initValue(AttributeValue av) {
        setValue(av);
    }

    /**
     * Puts a text into the widget; every display update goes through here.
     */
    protected void setEditorComponentValue(String valueStr) {
        JComponent comp = getEditorComponent();
        // Set before the widget changes so that the events it fires synchronously are ignored in
        // edited; the finally clears it even if setting the text fails.
        mSettingComponent = true;
        try {
            if (comp instanceof JTextField) {
                ((JTextField) comp).setText(valueStr);
            }
            else if (comp instanceof JComboBox) {
                ((JComboBox) comp).setSelectedItem(valueStr);
            }
        }
        finally {
            mSettingComponent = false;
        }
    }

    /**
     * Runs the custom editor; a value it returns is stored, shown and passed to the tag editor.
     */
    void runCustomEdit() {
        AttributeValue value = customEdit();
        if (value != null) {
            mValue = value;
            setEditorComponentValue(value.getString());
            changed();
        }
    }

    private void edited(String text) {
        // Events caused by setEditorComponentValue are display updates, not user edits.
        if (mSettingComponent) {
            return;
        }
        if (text == null || text.isEmpty()) {
            // replacing the text empties the field before the new text comes: the value goes
            // only when the field stays empty
            SwingUtilities.invokeLater(() -> {
                // Example: selecting "abc" and typing "x" first removes the text, an empty event
                // that queues this check, then inserts "x", which sets mValue to "x". When the
                // check runs, the field holds "x" and nothing is cleared.
                if (getComponentText().isEmpty() && mValue != null) {
                    mValue = null;
                    changed();
                }
            });
        }
        else if (mValue == null || !mValue.getString().equals(text)) {
            mValue = new AttributeValue(text);
            changed();
        }
    }

    /**
     * Reads what the widget shows now, for the deferred empty check; a combo with no selection, or
     * any other widget, counts as empty.
     */
    private String getComponentText() {
        JComponent comp = getEditorComponent();
        Object text = comp instanceof JTextField ? ((JTextField) comp).getText()
            : comp instanceof JComboBox ? ((JComboBox) comp).getSelectedItem() : null;
        return text == null ? "" : text.toString();
    }

    private void changed() {
        // Without a tag editor the change stays local to this editor.
        if (mTagEditor != null) {
            mTagEditor.fieldChanged(this);
        }
    }
}
