/*
 * A form body that edits a single element: the first element in the document that is of a given
 * class and has a given tag name. createContentComponent builds the body and must name, through
 * setTagPanelContainer, the container for the fields. The element's tag-editor fields are then
 * placed there. When no element matches, the body is shown with no fields.
 */
package com.m7.wide.doceditor.form;

import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.Range;
import com.m7.wide.tagedit.TagEditorFactory;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A form that edits one element: the first of a class and tag name, such as the root tag. The
 * fields of its tag editor go into the tag panel container.
 */
public abstract class MonoTagFormPane extends FormPane {

    private Class mElemClass;

    private String mTagName;

    /**
     * Must be set by createContentComponent before createFormBody uses it, or a found element
     * cannot be shown.
     */
    private JComponent mTagPanelContainer;

    public MonoTagFormPane(Document doc, Class elemClass, String tagName) {
        super(doc);
        mElemClass = elemClass;
        mTagName = tagName;
    }

    /**
     * @return the body of the form; by default the standard panel, which is the tag panel
     * container
     */
    protected JComponent createContentComponent() {
        // By default the whole body is the container, so the fields fill the form.
        JPanel panel = new JPanel(new BorderLayout());
        WideEnv.getEnv().getFormUIManager().adapt(panel);
        setTagPanelContainer(panel);
        return panel;
    }

    /**
     * Sets where the fields of the element go.
     */
    protected void setTagPanelContainer(JComponent container) {
        mTagPanelContainer = container;
    }

    /**
     * @return the border of the tag panel
     */
    protected Border getTagPanelBorder() {
        return BorderFactory.createEmptyBorder(5, 5, 5, 5);
    }

    protected JComponent createFormBody() {
        JComponent content = createContentComponent();
        DocumentElement elem = findElement();
        if (elem != null) {
            // The layout and border are reset here, whatever the subclass's container had before.
            mTagPanelContainer.setLayout(new BorderLayout());
            mTagPanelContainer.setBorder(getTagPanelBorder());
            // NORTH keeps the fields at their preferred height instead of stretching them over the
            // form.
            mTagPanelContainer.add(TagEditorFactory.createTagEditor(elem).getEditPanel(), BorderLayout.NORTH);
        }
        return content;
    }

    private DocumentElement findElement() {
        ElementIterator iter = getDocument().getElementIterator(new Range(0, getDocument().getLength()),
                                                                1 | ElementIterator.DEEP, null);
        while (iter.hasNext()) {
            DocumentElement elem = iter.nextElement();
            // The first match in iterator order is returned; later matches are ignored.
            if (mElemClass.isInstance(elem) && mTagName.equals(elem.getTagName())) {
                return elem;
            }
        }
        return null;
    }
}
