/*
 * A MultiPaneEditor whose adapt step styles each pane component with the workspace's FormUIManager
 * before it is added as a tab.
 */
package com.m7.wide.doceditor.form;

import com.m7.wide.HostEditor;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.MultiPaneEditor;
import com.m7.wide.mldoc.Document;

import javax.swing.JComponent;

/**
 * A multi-pane editor whose panes are forms, with the look of the FormUIManager.
 */
public abstract class FormBasedEditor extends MultiPaneEditor {

    public FormBasedEditor(Document document, HostEditor parentEditor) {
        super(document, parentEditor);
    }

    protected JComponent adapt(JComponent paneComponent) {
        // Changes the component in place and returns the same instance.
        WideEnv.getEnv().getFormUIManager().adapt(paneComponent);
        return paneComponent;
    }
}
