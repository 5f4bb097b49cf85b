/*
 * Builds a read-only Swing tree model of a document's variables. The constructor collects the
 * variables visible at the document's end and the implicit objects of its scripting languages,
 * filters them, and makes one node for each under a hidden root. Each Node lazily turns the
 * display fields of its type into child nodes whose references extend the parent's field path, so
 * the tree is never built all at once. Listeners are stored, but this model fires no event.
 */
package com.m7.wide.jstudio.bind;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.VariableIterator;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The variables of a document as a tree: below a hidden root, the variables visible at the end
 * of the document (beans, tag variables, scripting variables) in page order, then the implicit
 * objects of the document's scripting languages by name; below each node, the fields of its
 * type, read when the node is first opened.
 */
public class VariablesTreeModel implements TreeModel {

    private Node mRoot;

    private EventListenerList mListeners = new EventListenerList();

    /**
     * @param document the document whose variables are shown
     * @param filter decides which variables are shown; null shows them all
     */
    public VariablesTreeModel(Document document, VariablesTreeFilter filter) {
        // A LinkedHashMap keyed by name keeps one variable per name, in page order.
        Map vars = new LinkedHashMap();
        VariableIterator iter = new VariableIterator(document, null);
        iter.setOffset(document.getLength());
        while (iter.hasNext()) {
            Variable v = iter.nextVar();
            // Removing before putting moves a redeclared name to the end with its last
            // declaration; e.g. a, b, a yields b then the second a, whereas put alone would keep a
            // first.
            vars.remove(v.getName());
            vars.put(v.getName(), v);
        }
        DocumentScriptingHandler[] handlers = document.getScriptingHandlers();
        // A TreeMap sorts the implicit objects by name; when two languages share a name, the later
        // handler's object wins.
        Map implicit = new TreeMap();
        for (int i = 0; i < handlers.length; i++) {
            implicit.putAll(document.getWebApp().getImplicitVars(handlers[i].getScriptId()));
        }
        // An implicit object whose name is already a variable replaces that variable but keeps its
        // page position, since put on an existing key keeps LinkedHashMap order.
        vars.putAll(implicit);

        List children = new ArrayList();
        for (Iterator it = vars.values().iterator(); it.hasNext();) {
            Variable v = (Variable) it.next();
            if (filter == null || filter.acceptVariable(v)) {
                children.add(new Node(new ValueReference(v), v.getName(), v.getType()));
            }
        }
        // The root has no reference or type; giving it its children here means getChildren never
        // reaches its null reference.
        mRoot = new Node(null, "", null);
        mRoot.mChildren = children;
    }

    /**
     * @return the hidden root, whose children are the variables
     */
    public Object getRoot() {
        return mRoot;
    }

    /**
     * @return the child at an index of a node
     */
    public Object getChild(Object parent, int index) {
        // Asking for children makes them on first access, so opening a node reads its type's
        // fields.
        return ((Node) parent).getChildren().get(index);
    }

    /**
     * @return the number of children of a node: the variables, or the fields of its type
     */
    public int getChildCount(Object parent) {
        return ((Node) parent).getChildren().size();
    }

    /**
     * @return true for a node whose type has no fields
     */
    public boolean isLeaf(Object node) {
        // Deciding leafness requires building the children, so each node JTree shows reads its
        // type's fields once.
        return ((Node) node).getChildren().isEmpty();
    }

    /**
     * The variables cannot be edited through the tree.
     *
     * @throws UnsupportedOperationException always
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        throw new UnsupportedOperationException("the variables tree is read-only");
    }

    /**
     * @return the index of a child in its parent, or -1
     */
    public int getIndexOfChild(Object parent, Object child) {
        // indexOf compares nodes by identity, since Node does not override equals.
        return parent == null || child == null ? -1 : ((Node) parent).getChildren().indexOf(child);
    }

    /**
     * @param l told of changes of the tree
     */
    public void addTreeModelListener(TreeModelListener l) {
        mListeners.add(TreeModelListener.class, l);
    }

    /**
     * @param l a listener added before
     */
    public void removeTreeModelListener(TreeModelListener l) {
        mListeners.remove(TreeModelListener.class, l);
    }

    /**
     * A node: a variable, or a field of the type of its parent.
     */
    static class Node {

        private ValueReference mValRef;

        private String mLabel;

        private DataType mType;

        private List mChildren;

        Node(ValueReference valRef, String label, DataType type) {
            mValRef = valRef;
            mLabel = label;
            mType = type;
        }

        /**
         * @return the reference to the variable or field; null for the root
         */
        ValueReference getValRef() {
            return mValRef;
        }

        /**
         * @return the nodes of the fields of the type, made the first time
         */
        List getChildren() {
            if (mChildren == null) {
                mChildren = new ArrayList();
                // A node without a type gets no children and shows as a leaf.
                List fields = mType != null ? mType.getDisplayFields() : Collections.EMPTY_LIST;
                // The child path is the parent's field path plus the field name, or the field name
                // alone when the parent has none; e.g. parent path time and field hours give
                // time.hours, all under the same variable.
                String path = mValRef.getFieldName();
                for (Iterator iter = fields.iterator(); iter.hasNext();) {
                    DataType.Field f = (DataType.Field) iter.next();
                    String fieldPath = path != null ? path + "." + f.getName() : f.getName();
                    mChildren.add(new Node(new ValueReference(mValRef.getVariable(), fieldPath), f.getName(),
                                           f.getType()));
                }
            }
            return mChildren;
        }

        /**
         * @return the name of the variable or field, as the tree shows it
         */
        public String toString() {
            return mLabel;
        }
    }
}
