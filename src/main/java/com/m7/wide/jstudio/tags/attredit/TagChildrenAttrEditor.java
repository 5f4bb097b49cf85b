/*
 * Edits a tag's child elements through a single read-only pseudo-attribute field. initValue and
 * customEdit build the field's text from the children found by the TagPath, and customEdit opens a
 * modal table with one row per child and one column per configured attribute. On OK every old
 * child is removed and a self-ended tag is built for each kept row; the new text is returned so
 * runCustomEdit shows it and tells the tag editor. The first column decides whether a row is kept,
 * and each column fills the attribute at the same index.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.xml.TagPath;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Edits the child tags at a path under the element (such as the {@code <jsp:param name value>}
 * of an include) as the rows of a table, one column per attribute. The field shows the children
 * ("name=value, …"); its "..." button opens the table.
 */
public class TagChildrenAttrEditor extends DefaultAttrEditor {

    /**
     * Locates the children under the edited element and names the tag made for each new row.
     */
    private TagPath mChildPath;

    private URL mTagLibUrl;

    /**
     * Attribute names of the columns, in column order; index 0 decides whether a row is kept.
     */
    private String[] mColumnAttrNames;

    /**
     * Same length as mColumnAttrNames.
     */
    private String[] mColumnTitles;

    /**
     * May stay null, in which case an empty label is shown.
     */
    private String mDescription;

    /**
     * @param childPath the path of the child tags under the element
     * @param tagLibUrl the tag library new child tags are made in (with the document's prefix
     * of it)
     * @param columnAttrNames the attributes of the child tags, one column each
     * @param columnTitles the column headings, or null for the attribute names
     */
    public TagChildrenAttrEditor(DocumentElement elem, TagAttribute ta, TagPath childPath, URL tagLibUrl,
                                 String[] columnAttrNames, String[] columnTitles) {
        super(elem, ta);
        mChildPath = childPath;
        mTagLibUrl = tagLibUrl;
        mColumnAttrNames = columnAttrNames;
        // Without titles, the headings are the attribute names.
        mColumnTitles = columnTitles != null ? columnTitles : columnAttrNames;
    }

    /**
     * Sets the text shown above the table.
     */
    public void setDescription(String text) {
        mDescription = text;
    }

    public boolean hasCustomEditor() {
        return true;
    }

    /**
     * @return a text field that shows the children and is not typed into
     */
    public JComponent createEditorComponent() {
        // The cast relies on the attribute having no enumeration, since only then does the
        // superclass make a JTextField. The text is read-only because changes go through the
        // table.
        JComponent comp = super.createEditorComponent();
        ((JTextField) comp).setEditable(false);
        return comp;
    }

    /**
     * Shows the child tags of the element, whatever the pseudo-attribute's value.
     */
    public void initValue(AttributeValue av) {
        // The value passed in is ignored; the field always shows the text built from the children.
        super.initValue(new AttributeValue(describeChildren()));
    }

    /**
     * Joins the children with ", " and each child's column values with "=", an absent attribute as
     * empty. Children (a, 1) and (b, 2) with columns name and value give "a=1, b=2"; three columns
     * give "x=y=z".
     */
    private String describeChildren() {
        StringBuilder buf = new StringBuilder();
        for (Iterator iter = mChildPath.getTags(getElement()).iterator(); iter.hasNext();) {
            DocumentElement child = (DocumentElement) iter.next();
            buf.append(buf.length() > 0 ? ", " : "");
            for (int c = 0; c < mColumnAttrNames.length; c++) {
                AttributeValue value = child.getAttributeValue(mColumnAttrNames[c]);
                buf.append(c > 0 ? "=" : "").append(value == null ? "" : value.getString());
            }
        }
        return buf.toString();
    }

    /**
     * Shows the table of the child tags; on OK the child tags are replaced by the rows (a row
     * with an empty first column is left out).
     *
     * @return the value showing the new children, or null when cancelled
     */
    public AttributeValue customEdit() {
        final DefaultTableModel model = new DefaultTableModel(mColumnTitles, 0);
        // Kept so that the children shown in the table are the ones removed when OK is pressed.
        List children = mChildPath.getTags(getElement());
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            DocumentElement child = (DocumentElement) iter.next();
            Object[] row = new Object[mColumnAttrNames.length];
            for (int c = 0; c < row.length; c++) {
                AttributeValue value = child.getAttributeValue(mColumnAttrNames[c]);
                row[c] = value == null ? "" : value.getString();
            }
            model.addRow(row);
        }
        // Modal, so setVisible below blocks until a button disposes the dialog.
        final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(getEditorComponent()),
                                           getAttribute().getName(), JDialog.DEFAULT_MODALITY_TYPE);
        final JTable table = new JTable(model);
        table.setName("table");
        // A one-element array lets the listener set the result that is read after the dialog
        // closes.
        final boolean[] ok = new boolean[1];
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(button("add", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A new row holds nulls, which count as empty when written.
                model.addRow(new Object[mColumnAttrNames.length]);
            }
        }));
        buttons.add(button("remove", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With no row selected, the button does nothing.
                if (table.getSelectedRow() >= 0) {
                    model.removeRow(table.getSelectedRow());
                }
            }
        }));
        buttons.add(button("ok", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Commits the cell being typed into, so its text is in the model before the rows
                // are read.
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }
                ok[0] = true;
                dialog.dispose();
            }
        }));
        buttons.add(button("cancel", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        }));
        dialog.getContentPane().add(new JLabel(mDescription == null ? "" : mDescription), BorderLayout.NORTH);
        dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(getEditorComponent());
        dialog.setVisible(true);
        // Cancel or closing the window leaves ok false and the document untouched.
        if (!ok[0]) {
            return null;
        }
        writeChildren(children, model);
        return new AttributeValue(describeChildren());
    }

    private static JButton button(String name, ActionListener listener) {
        // The name doubles as the label with its first letter raised, so "ok" reads "Ok"; the
        // button can also be found by its name.
        JButton button = new JButton(name.substring(0, 1).toUpperCase() + name.substring(1));
        button.setName(name);
        button.addActionListener(listener);
        return button;
    }

    /**
     * The old children go first, so afterwards the element's children at this path are only the
     * rows.
     */
    private void writeChildren(List oldChildren, DefaultTableModel model) {
        for (Iterator iter = oldChildren.iterator(); iter.hasNext();) {
            DocumentElement child = (DocumentElement) iter.next();
            child.getDocument().removeElement(child);
        }
        for (int r = 0; r < model.getRowCount(); r++) {
            Object first = model.getValueAt(r, 0);
            // A row whose first column is null or empty is dropped, so clearing the first cell
            // deletes that child.
            if (first == null || first.toString().isEmpty()) {
                continue;
            }
            TagElem child = (TagElem) DocumentUtil.createTagElement(getElement().getDocument(),
                mChildPath.getLastTagName(), mTagLibUrl);
            for (int c = 0; c < mColumnAttrNames.length; c++) {
                Object value = model.getValueAt(r, c);
                // An empty cell leaves that attribute unset rather than writing an empty value.
                child.setAttributeValue(mColumnAttrNames[c],
                    value == null || value.toString().isEmpty() ? null : new AttributeValue(value.toString()));
            }
            // New children are self-ended tags, each wrapped in a DocFragmentElem and inserted
            // into the edited element itself.
            child.setSelfEnded(true);
            ((TagElem) getElement()).insertChildBefore(new DocFragmentElem(child), null);
        }
    }
}
