/*
 * A pane that builds its component as a panel styled by the FormUIManager. The panel has an
 * 8-pixel margin, a bold large heading from getFormTitle at the top, and the subclass's form body
 * in the center.
 */
package com.m7.wide.doceditor.form;

import com.m7.wide.FormUIManager;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.Document;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A pane of a form editor: a large title over the form's body.
 */
public abstract class FormPane extends EditorPane {

    public FormPane(Document doc) {
        super(doc);
    }

    /**
     * @return the heading at the top of the form
     */
    protected abstract String getFormTitle();

    /**
     * @return the form's body
     */
    protected abstract JComponent createFormBody();

    protected JComponent createPaneComponent() {
        FormUIManager ui = WideEnv.getEnv().getFormUIManager();
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // The panel and the heading are adapted; the body is expected to style itself.
        ui.adapt(panel);
        // Bold and large; the null color gives the forms' title color.
        TitleLabel title = new TitleLabel(getFormTitle(), null, true, true, null);
        ui.adapt(title);
        panel.add(title, BorderLayout.NORTH);
        panel.add(createFormBody(), BorderLayout.CENTER);
        return panel;
    }
}
