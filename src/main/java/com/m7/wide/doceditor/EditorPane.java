/*
 * Base of a pane shown as one tab of a MultiPaneEditor. The editor sets itself on each pane before
 * it asks for any pane's component. A pane's component is then made once, by the subclass, and
 * kept for later calls.
 */
package com.m7.wide.doceditor;

import com.m7.wide.mldoc.Document;

import javax.swing.JComponent;

/**
 * One pane of a {@link MultiPaneEditor}.
 */
public abstract class EditorPane {

    private Document mDocument;

    private MultiPaneEditor mEditor;

    private JComponent mComponent;

    public EditorPane(Document doc) {
        mDocument = doc;
    }

    /**
     * @return the pane's name in the editor's pane list
     */
    public abstract String getTitle();

    /**
     * @return the document the pane edits
     */
    public Document getDocument() {
        return mDocument;
    }

    /**
     * @return the editor the pane is in
     */
    protected MultiPaneEditor getEditor() {
        return mEditor;
    }

    /**
     * Package-private, so only MultiPaneEditor links a pane to its editor; until then getEditor
     * returns null.
     */
    void setEditor(MultiPaneEditor editor) {
        mEditor = editor;
    }

    /**
     * @return the pane's component, made on the first call (once the pane is in its editor)
     */
    public JComponent getComponent() {
        // Made once and reused, so the editor and later callers all get the same component.
        if (mComponent == null) {
            mComponent = createPaneComponent();
        }
        return mComponent;
    }

    /**
     * @return the pane's component
     */
    protected abstract JComponent createPaneComponent();
}
