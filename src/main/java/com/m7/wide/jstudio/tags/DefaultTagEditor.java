/*
 * Builds and runs the form for editing one tag element. It gathers the tag's declared attributes
 * and the metadata's fields into an ordered map of field editors, lays them out as rows of a
 * GridBagLayout panel and loads their values from the element. When a DefaultAttrEditor reports a
 * change through fieldChanged, every field's value is compared with the element's and the
 * differing ones are written, so the element follows the form. The field editors and the panel are
 * built lazily once and reused; setElement only rebinds them and reloads their values.
 */
package com.m7.wide.jstudio.tags;

import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.TagEditInfo;
import com.m7.wide.tagedit.TagEditor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The standard tag editor: one field editor per attribute the tag declares and per field of the
 * tag-edit metadata, laid out as label, widget and "..." button rows. Every change of a field is
 * written to the element at once; a field whose name starts with "_" is a pseudo-field that no
 * attribute stores.
 */
public class DefaultTagEditor implements TagEditor {

    /**
     * The element that is read and written; setElement swaps it without rebuilding the editors.
     */
    private DocumentElement mElement;

    /**
     * Supplies the fields beyond the declared attributes, and the editor class of each field.
     */
    private TagEditInfo mTagEditInfo;

    /** field name → AttrEditor, in the order of the metadata; made on first use */
    private Map mAttrEditors;

    /**
     * Built on the first getEditPanel call and returned unchanged afterwards.
     */
    private JPanel mPanel;

    public DefaultTagEditor(DocumentElement elem, TagEditInfo info) {
        mElement = elem;
        mTagEditInfo = info;
    }

    /**
     * @return the element being edited
     */
    public DocumentElement getElement() {
        return mElement;
    }

    /**
     * @return the tag-edit metadata of the tag
     */
    protected TagEditInfo getTagEditInfo() {
        return mTagEditInfo;
    }

    /**
     * @return the editor of a field: of the class the field's metadata names, built with its
     * (DocumentElement, TagAttribute) constructor, else a DefaultAttrEditor
     */
    protected AttrEditor createFieldEditor(TagAttribute ta) {
        // A field that names an editor class gets an instance created by reflection. That class
        // needs a public (DocumentElement, TagAttribute) constructor and must implement
        // AttrEditor.
        if (ta.getEditorClassName() != null) {
            try {
                return (AttrEditor) Class.forName(ta.getEditorClassName())
                    .getConstructor(new Class[] {DocumentElement.class, TagAttribute.class})
                    .newInstance(new Object[] {mElement, ta});
            }
            catch (Exception ex) {
                // Any failure to load, construct or cast is logged, and the field falls back to
                // the default editor instead of being dropped.
                LogMgr.getUnhandledExceptionLogger().error("DefaultTagEditor: " + ta.getEditorClassName(), ex);
            }
        }
        return new DefaultAttrEditor(mElement, ta);
    }

    private Map getAttrEditors() {
        if (mAttrEditors == null) {
            // the attributes the tag declares, each as the metadata's field of its name if any,
            // then the metadata's other fields
            Map fields = new LinkedHashMap();
            // A tag with no definition contributes no declared attributes, so only the metadata's
            // fields remain.
            TagDefinition td = mElement.getTagDefinition();
            for (Iterator iter = td == null ? Collections.EMPTY_LIST.iterator() : td.getAttributes().iterator();
                 iter.hasNext();) {
                TagAttribute ta = (TagAttribute) iter.next();
                fields.put(ta.getName(), ta);
            }
            for (Iterator iter = mTagEditInfo.getFields().iterator(); iter.hasNext();) {
                TagAttribute ta = (TagAttribute) iter.next();
                // A put on a name already present replaces the TagAttribute but keeps its place.
                // For declared attributes a, b and metadata fields b, _x, the order is a, b (the
                // metadata's), _x.
                fields.put(ta.getName(), ta);
            }
            mAttrEditors = new LinkedHashMap();
            for (Iterator iter = fields.values().iterator(); iter.hasNext();) {
                TagAttribute ta = (TagAttribute) iter.next();
                AttrEditor editor = createFieldEditor(ta);
                // Only DefaultAttrEditor instances get the back link, so only they report changes
                // to fieldChanged.
                if (editor instanceof DefaultAttrEditor) {
                    ((DefaultAttrEditor) editor).setTagEditor(this);
                }
                // Keyed by field name, which is also the attribute name used when reading and
                // writing the element.
                mAttrEditors.put(ta.getName(), editor);
            }
        }
        return mAttrEditors;
    }

    public AttrEditor getAttrEditor(String attrName) {
        return (AttrEditor) getAttrEditors().get(attrName);
    }

    /**
     * @return attribute name → edited value (null removes the attribute), pseudo-fields included
     */
    protected Map getEditedAttrValues() {
        // Includes every field, unchanged ones and pseudo-fields too; a field with no value maps
        // to null.
        Map values = new LinkedHashMap();
        for (Iterator iter = getAttrEditors().entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            values.put(entry.getKey(), ((AttrEditor) entry.getValue()).getValue());
        }
        return values;
    }

    /**
     * Called after a field's value changed: writes the edited values that differ from the
     * element's to the element.
     */
    protected void fieldChanged(AttrEditor attrEditor) {
        // Attribute values are written only to a TagElem; for other elements, changes stay in the
        // editors.
        if (!(mElement instanceof TagElem)) {
            return;
        }
        TagElem tag = (TagElem) mElement;
        // The argument does not narrow the work: all fields are compared, so one change also
        // writes fields set earlier through setAttrEditorValue.
        for (Iterator iter = getEditedAttrValues().entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String name = (String) entry.getKey();
            AttributeValue value = (AttributeValue) entry.getValue();
            AttributeValue old = tag.getAttributeValue(name);
            // Pseudo-fields are skipped, and values are compared by their strings with null equal
            // to null. Writing "x" over "x", or null over an absent attribute, does nothing.
            if (!name.startsWith("_")
                && !Objects.equals(value == null ? null : value.getString(), old == null ? null : old.getString())) {
                tag.setAttributeValue(name, value);
            }
        }
    }

    /**
     * Sets another field's value and display.
     */
    protected void setAttrEditorValue(String attrName, AttributeValue value) {
        // Changes only the value and display; setValue does not call fieldChanged, so the element
        // is written at the next change of any field.
        AttrEditor editor = getAttrEditor(attrName);
        if (editor instanceof DefaultAttrEditor) {
            ((DefaultAttrEditor) editor).setValue(value);
        }
    }

    /**
     * The insert form is the edit form; the parent is not used.
     */
    public JPanel getInsertPanel(DocumentElement parent) {
        return getEditPanel();
    }

    public JPanel getEditPanel() {
        if (mPanel == null) {
            mPanel = new JPanel(new GridBagLayout());
            mPanel.setOpaque(false);
            // Each editor takes the next row, in map order.
            int row = 0;
            for (Iterator iter = getAttrEditors().values().iterator(); iter.hasNext(); row++) {
                addRow((AttrEditor) iter.next(), row);
            }
            // An empty label spanning all three columns with weighty 1.0 takes the spare height,
            // keeping the rows at the top of the panel.
            mPanel.add(new JLabel(), new GridBagConstraints(0, row, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            // Values are loaded once the rows are built, so they are shown in the widgets already
            // placed in the panel.
            loadValues();
        }
        return mPanel;
    }

    private void addRow(final AttrEditor editor, int row) {
        String name = editor.getAttribute().getName();
        String nested = NestedTagAttrUtil.getNestedTagName(name);
        // The label is the nested tag's name when NestedTagAttrUtil finds one, else the name
        // without a leading "_"; for example, "_children" is labelled "children:".
        JLabel label = new JLabel((nested != null ? nested : name.startsWith("_") ? name.substring(1) : name) + ":");
        if (editor instanceof DefaultAttrEditor && ((DefaultAttrEditor) editor).isNavigable()) {
            // the label of a navigable field is a link to the value's target
            final DefaultAttrEditor navigable = (DefaultAttrEditor) editor;
            label.setForeground(Color.BLUE);
            label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            label.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // The click does nothing while the value is null or dynamic.
                    if (navigable.isValueNavigable()) {
                        navigable.navigateAttr();
                    }
                }
            });
        }
        // The same padding, 2 pixels vertical and 5 horizontal, for every cell of the row.
        Insets insets = new Insets(2, 5, 2, 5);
        mPanel.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, insets, 0, 0));
        // Widgets and buttons are named after the field, so they can be found by name in the
        // component tree.
        editor.getEditorComponent().setName(name);
        // The widget column has weightx 1.0 and fills horizontally, so it takes the spare width.
        mPanel.add(editor.getEditorComponent(), new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        // The "..." button goes in a third column only for editors with a custom editor; other
        // rows leave that column empty.
        if (editor instanceof DefaultAttrEditor && ((DefaultAttrEditor) editor).hasCustomEditor()) {
            JButton button = new JButton("...");
            button.setName(name + "...");
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ((DefaultAttrEditor) editor).runCustomEdit();
                }
            });
            mPanel.add(button, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, insets, 0, 0));
        }
    }

    /**
     * Rebinds each DefaultAttrEditor to the current element and loads the element's attribute of
     * the field's name, pseudo-fields included. Other editor types are not loaded here.
     */
    private void loadValues() {
        for (Iterator iter = getAttrEditors().entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (entry.getValue() instanceof DefaultAttrEditor) {
                DefaultAttrEditor editor = (DefaultAttrEditor) entry.getValue();
                editor.setElement(mElement);
                editor.initValue(mElement.getAttributeValue((String) entry.getKey()));
            }
        }
    }

    public void setElement(DocumentElement elem) {
        // Keeps the existing editors and panel, which were built from the previous element's tag
        // definition, and only reloads the values.
        mElement = elem;
        loadValues();
    }
}
