/*
 * A form body split into a master tree and a details panel. The outline metadata decides which
 * tags appear: top-level kinds are matched among the content root's children, and each kind's
 * child kinds among its matches' children. Selecting a node replaces the details panel with a
 * fresh tag editor for that element. Add inserts a new tag under the root or the selection; Remove
 * deletes the selection. Both rebuild the whole tree from the document. The document must be an
 * XmlDocument, because the root tag is read through that type.
 */
package com.m7.wide.doceditor.form;

import com.m7.wide.FormUIManager;
import com.m7.wide.WideEnv;
import com.m7.wide.docoutline.OutlineMetaData;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.xml.XmlDocument;
import com.m7.wide.mldoc.xml.XmlDocumentUtil;
import com.m7.wide.tagedit.TagEditorFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A form with a master tree of the elements the outline names, with add and remove buttons, and
 * the details of the selected element: the fields of its tag editor.
 */
public abstract class MasterDetailsPane extends FormPane {

    private OutlineMetaData mOutline;

    private JTree mTree;

    private DefaultTreeModel mTreeModel;

    private JPanel mDetails;

    /** an element of the master tree and its outline kind */
    private static class Item {

        /**
         * The user object of each tree node; the default tree renderer shows its toString.
         */
        private TagElem mElem;

        private OutlineMetaData.OutlineNode mKind;

        Item(TagElem elem, OutlineMetaData.OutlineNode kind) {
            mElem = elem;
            mKind = kind;
        }

        public String toString() {
            // The label is read again each time the node is redrawn, which is why document changes
            // call nodeChanged.
            return mKind.getLabel(mElem);
        }
    }

    public MasterDetailsPane(Document doc) {
        super(doc);
    }

    /**
     * @return the title of the master section
     */
    protected abstract String getMasterTitle();

    /**
     * @return the description of the master section
     */
    protected abstract String getMasterDescription();

    /**
     * @return which elements the master tree shows
     */
    protected abstract OutlineMetaData computeOutlineMetaData();

    protected JComponent createFormBody() {
        // Computed once, when the body is built; later reloads reuse it.
        mOutline = computeOutlineMetaData();
        FormUIManager ui = WideEnv.getEnv().getFormUIManager();
        JPanel master = new JPanel(new BorderLayout());
        JPanel heading = new JPanel(new GridLayout(2, 1));
        heading.add(new TitleLabel(getMasterTitle(), null, true, false, null));
        heading.add(new JLabel(getMasterDescription()));
        master.add(heading, BorderLayout.NORTH);
        // An empty root that is never shown; the root handles make the top-level items expandable.
        mTreeModel = new DefaultTreeModel(new DefaultMutableTreeNode());
        mTree = new JTree(mTreeModel);
        mTree.setName("master");
        mTree.setRootVisible(false);
        mTree.setShowsRootHandles(true);
        mTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                showDetails();
            }
        });
        master.add(new JScrollPane(mTree), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JButton add = new JButton("Add...");
        add.setName("add");
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The menu is built again on each press, so it matches the current selection.
                createAddMenu().show(add, 0, add.getHeight());
            }
        });
        buttons.add(add);
        JButton remove = new JButton("Remove");
        remove.setName("remove");
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Item item = getSelectedItem();
                if (item != null) {
                    getDocument().removeElement(item.mElem);
                    // null selects nothing, so the details panel is emptied.
                    reload(null);
                }
            }
        });
        buttons.add(remove);
        master.add(buttons, BorderLayout.SOUTH);
        mDetails = new JPanel(new BorderLayout());
        // The tree and its scroll pane are not adapted; they keep their default look.
        for (JComponent c : new JComponent[] {master, heading, buttons, mDetails}) {
            ui.adapt(c);
        }
        // a changed field may change the label of the element shown
        getDocument().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (mTree.getSelectionPath() != null) {
                    // Only the selected node is redrawn, because edits come from its details
                    // fields.
                    mTreeModel.nodeChanged((DefaultMutableTreeNode) mTree.getSelectionPath().getLastPathComponent());
                }
            }
        });
        // Fills the tree before the split is shown. mOutline must be set before this call, since
        // reload reads it.
        reload(null);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, master, mDetails);
        split.setResizeWeight(0.4);
        return split;
    }

    private TagElem getRootTag() {
        // A ClassCastException here means the document is not an XmlDocument.
        return ((XmlDocument) getDocument()).getContentRootTag();
    }

    private Item getSelectedItem() {
        TreePath path = mTree.getSelectionPath();
        return path == null ? null : (Item) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    }

    /**
     * Builds the master tree again from the document, and selects elem's node.
     */
    private void reload(TagElem elem) {
        // A new root each time, so nothing from the old tree, including its selection, carries
        // over.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        TagElem rootTag = getRootTag();
        if (rootTag != null && mOutline != null) {
            addNodes(root, rootTag, mOutline.getNodes());
        }
        mTreeModel.setRoot(root);
        // getRowCount is read again each pass, so rows that appear after an expansion are expanded
        // too, and the whole tree opens. For example, two top items with one child each start as 2
        // rows; expanding row 0 makes 3, and the loop continues until all 4 are shown.
        for (int row = 0; row < mTree.getRowCount(); row++) {
            mTree.expandRow(row);
        }
        for (int row = 0; row < mTree.getRowCount(); row++) {
            Object node = mTree.getPathForRow(row).getLastPathComponent();
            // Matched by identity. With null, no row ever matches, since every Item holds a real
            // tag.
            if (((Item) ((DefaultMutableTreeNode) node).getUserObject()).mElem == elem) {
                mTree.setSelectionRow(row);
            }
        }
        // Needed for the no-selection case; when a row was selected, the selection listener has
        // already shown its details.
        showDetails();
    }

    /**
     * Walks the children in document order and skips non-tag children. A child that matches
     * several kinds with the same tag name gets one node per kind.
     */
    private void addNodes(DefaultMutableTreeNode parent, TagElem parentTag, List kinds) {
        for (int i = 0; i < parentTag.getChildrenCount(); i++) {
            DocumentElement child = parentTag.getChild(i);
            for (Iterator iter = kinds.iterator(); iter.hasNext();) {
                OutlineMetaData.OutlineNode kind = (OutlineMetaData.OutlineNode) iter.next();
                if (child instanceof TagElem && kind.getTagName().equals(child.getTagName())) {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Item((TagElem) child, kind));
                    parent.add(node);
                    // Recurses with the matching kind's child kinds, so the tree's depth follows
                    // the outline, not the document.
                    addNodes(node, (TagElem) child, kind.getChildren());
                }
            }
        }
    }

    private void showDetails() {
        // The old fields are always removed, so the panel is left empty when nothing is selected.
        mDetails.removeAll();
        Item item = getSelectedItem();
        if (item != null) {
            // A new tag editor is built on every selection change; its fields edit the element
            // directly.
            JComponent fields = TagEditorFactory.createTagEditor(item.mElem).getEditPanel();
            JPanel top = new JPanel(new BorderLayout());
            top.setOpaque(false);
            top.add(new TitleLabel(item.mKind.getTagName(), null, true, false, null), BorderLayout.NORTH);
            top.add(fields, BorderLayout.CENTER);
            mDetails.add(new JScrollPane(top), BorderLayout.CENTER);
        }
        // The children changed after layout, so the panel must be laid out and painted again.
        mDetails.revalidate();
        mDetails.repaint();
    }

    /**
     * @return the menu of the kinds of elements that can be added: the top-level kinds, and the
     * kinds of children of the selected element
     */
    private JPopupMenu createAddMenu() {
        JPopupMenu menu = new JPopupMenu();
        // Top-level kinds are always offered and go under the content root tag.
        addMenuItems(menu, mOutline.getNodes(), getRootTag());
        Item item = getSelectedItem();
        if (item != null) {
            // Child kinds of the selected kind go under the selected element itself, after the
            // top-level items.
            addMenuItems(menu, item.mKind.getChildren(), item.mElem);
        }
        return menu;
    }

    private void addMenuItems(JPopupMenu menu, List kinds, final TagElem parent) {
        for (Iterator iter = kinds.iterator(); iter.hasNext();) {
            final String tagName = ((OutlineMetaData.OutlineNode) iter.next()).getTagName();
            JMenuItem menuItem = new JMenuItem(tagName);
            menuItem.setName(tagName);
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    TagElem tag = getDocument().createTagElement(TagElem.START_TAG, null, tagName);
                    // Inserted with no reference element, under the parent captured when the menu
                    // was built.
                    XmlDocumentUtil.insertTag(tag, parent, null);
                    // Rebuilds the tree and selects the new tag, so its fields open at once.
                    reload(tag);
                }
            });
            menu.add(menuItem);
        }
    }
}
