/*
 * Shows a fixed hierarchy of TreeItems as a single-selection JTree and maps the selection to and
 * from the values held by leaves. The constructor turns the item lists recursively into
 * DefaultMutableTreeNodes whose user objects are the items, under a root that holds no item.
 * setSelectedValue and getSelectedValue walk those nodes, and ItemRenderer draws each item's
 * label, tool tip and icon. An item is a leaf exactly when its children list is null, so a group
 * with an empty list is still a group and never yields a value.
 */
package com.m7.swing;

import java.awt.Component;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree to choose a value from: its leaves hold the values, its groups hold other items; each
 * item may have a label, a tool tip and an icon.
 */
public class SimpleTree extends JTree {

    /**
     * @param items the top-level {@link TreeItem}s
     * @param rootHidden true to show the top-level items without a root above them
     */
    public SimpleTree(List items, boolean rootHidden) {
        super(new DefaultTreeModel(createNode(null, items)));
        setRootVisible(!rootHidden);
        // With the root hidden, handles are shown on the top-level items so they can still be
        // expanded.
        setShowsRootHandles(rootHidden);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(new ItemRenderer());
        // A JTree shows the renderer's tool tips only while it is registered with the
        // ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    private static DefaultMutableTreeNode createNode(TreeItem item, List children) {
        // allowsChildren is true only for groups, empty ones included.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(item, children != null);
        if (children != null) {
            for (Iterator iter = children.iterator(); iter.hasNext();) {
                TreeItem child = (TreeItem) iter.next();
                node.add(createNode(child, child.getChildren()));
            }
        }
        return node;
    }

    /**
     * Selects the leaf holding a value and scrolls it into view; clears the selection when no
     * leaf holds it.
     *
     * @param value the value of the leaf
     */
    public void setSelectedValue(Object value) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
        // depthFirstEnumeration visits children before their parents and includes the root, whose
        // null item is skipped. When two leaves hold equal values, the one met first in that order
        // is selected; a null value matches nothing and clears the selection.
        for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            TreeItem item = (TreeItem) node.getUserObject();
            if (item != null && item.getChildren() == null && value != null && value.equals(item.mValue)) {
                TreePath path = new TreePath(node.getPath());
                setSelectionPath(path);
                scrollPathToVisible(path);
                return;
            }
        }
        clearSelection();
    }

    /**
     * @return the value of the selected leaf; null when nothing or a group is selected
     */
    public Object getSelectedValue() {
        TreePath path = getSelectionPath();
        if (path == null) {
            return null;
        }
        TreeItem item = (TreeItem) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        // A selected group, or the root with no item when it is visible, gives null.
        return item != null && item.getChildren() == null ? item.mValue : null;
    }

    /**
     * Shows the items with their labels, tool tips and icons.
     */
    private static class ItemRenderer extends DefaultTreeCellRenderer {

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                      boolean expanded, boolean leaf, int row,
                                                      boolean hasFocus) {
            // The superclass sets the text from the node, which shows the item's toString, and
            // sets the default leaf or folder icon, which a custom icon then replaces.
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            TreeItem item = (TreeItem) ((DefaultMutableTreeNode) value).getUserObject();
            // Set for every row, null included, because one renderer draws all rows and would
            // otherwise carry the last tool tip over.
            setToolTipText(item != null ? item.mToolTip : null);
            if (item != null && item.mIcon != null) {
                setIcon(item.mIcon);
            }
            return this;
        }
    }

    /**
     * An item of the tree: a leaf holding a value, or a group of items.
     */
    public static class TreeItem {

        private List mChildren;

        private Object mValue;

        private String mLabel;

        private String mToolTip;

        private Icon mIcon;

        /**
         * @param children the items of a group, a list of TreeItem; null for a leaf
         */
        public TreeItem(List children) {
            mChildren = children;
        }

        /**
         * @param value the value chosen when the leaf is selected
         */
        public void setValue(Object value) {
            mValue = value;
        }

        /**
         * @param toolTip the text shown when the mouse rests on the item
         */
        public void setToolTip(String toolTip) {
            mToolTip = toolTip;
        }

        /**
         * @param label the text of the item; without one the value is shown
         */
        public void setLabel(String label) {
            mLabel = label;
        }

        /**
         * @param image the icon of the item; null for the tree's default icon
         */
        public void setImage(Image image) {
            // The Image is wrapped once here rather than each time a row is drawn.
            mIcon = image != null ? new ImageIcon(image) : null;
        }

        /**
         * @return the items of a group as given; null for a leaf
         */
        public List getChildren() {
            return mChildren;
        }

        /**
         * @return the label, or else the value, as shown in the tree
         */
        public String toString() {
            // With neither label nor value, the item shows "null".
            return mLabel != null ? mLabel : String.valueOf(mValue);
        }
    }
}
