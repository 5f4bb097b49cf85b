/*
 * An abstract Swing editor that shows one document as tabs, one tab per pane, which the subclass
 * lists. The tabs are built on the first getComponent call. Before that, each pane is linked to
 * this editor, and only then is any pane's component made, passed through adapt, and added in
 * order. A listener added in the constructor marks the host editor dirty on every document change.
 */
package com.m7.wide.doceditor;

import com.m7.wide.HostEditor;
import com.m7.wide.mldoc.Document;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Swing document editor made of panes, one tab each; a pane's index is its place in
 * {@link #getPaneCreationInfo()}. A change of the document marks the host's editor dirty.
 */
public abstract class MultiPaneEditor {

    /**
     * A pane of the editor, as the editor is made.
     */
    public static class EditorPaneCreationInfo {

        private EditorPane mPane;

        private boolean mEnabled;

        /**
         * @param enabled false makes the pane's tab disabled
         */
        public EditorPaneCreationInfo(EditorPane pane, boolean enabled) {
            mPane = pane;
            mEnabled = enabled;
        }
    }

    private Document mDocument;

    private HostEditor mHostEditor;

    private JTabbedPane mTabs;

    private EditorPane[] mPanes;

    /**
     * @param hostEditor the host's editor showing this one, or null
     */
    public MultiPaneEditor(Document document, HostEditor hostEditor) {
        mDocument = document;
        mHostEditor = hostEditor;
        // Registered for the editor's whole life; with no host editor, changes are still heard but
        // nothing is marked.
        document.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (mHostEditor != null) {
                    mHostEditor.setDirty(true);
                }
            }
        });
    }

    /**
     * @return the panes, in order; called once
     */
    protected abstract EditorPaneCreationInfo[] getPaneCreationInfo();

    /**
     * @return the document edited
     */
    public Document getDocument() {
        return mDocument;
    }

    /**
     * @return the editor's component: a tab per pane, made on the first call
     */
    public JComponent getComponent() {
        if (mTabs == null) {
            EditorPaneCreationInfo[] infos = getPaneCreationInfo();
            // All panes are linked to this editor before any component is made, so a pane's
            // createPaneComponent may already use getEditor.
            mPanes = new EditorPane[infos.length];
            for (int i = 0; i < infos.length; i++) {
                mPanes[i] = infos[i].mPane;
                mPanes[i].setEditor(this);
            }
            mTabs = new JTabbedPane(JTabbedPane.TOP);
            for (int i = 0; i < infos.length; i++) {
                mTabs.addTab(mPanes[i].getTitle(), adapt(mPanes[i].getComponent()));
                // Tabs are added in list order, so tab index i matches info i and pane i.
                mTabs.setEnabledAt(i, infos[i].mEnabled);
            }
        }
        return mTabs;
    }

    /**
     * Gives a pane's component the editor's look; by default it keeps its own.
     */
    protected JComponent adapt(JComponent paneComponent) {
        return paneComponent;
    }

    /**
     * Shows the pane at an index.
     */
    public void activatePane(int index) {
        // Builds the tabs first if needed. An index outside the tabs makes JTabbedPane throw
        // IndexOutOfBoundsException.
        getComponent();
        mTabs.setSelectedIndex(index);
    }
}
