/*
 * The constructor keeps the elements and first checks. createDialogArea builds a wrapped label
 * above a checkbox table fed from the element array and labelled through the overridable getText.
 * okPressed reads the checks back into mSelected before the dialog closes, so getSelectedList
 * shows the choice only after OK.
 */
package com.m7.wide.eclipse.project.facet;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog of a list of elements, each with a check box, some checked at first.
 */
public class CheckedListDialog extends Dialog {

    private Object[] mElements;

    private Object[] mInitiallyChecked;

    private String mTitle;

    private String mMessage;

    private CheckboxTableViewer mViewer;

    /**
     * Starts empty, so after Cancel or closing the dialog getSelectedList gives no elements rather
     * than null.
     */
    private Object[] mSelected = new Object[0];

    /**
     * @param shell the parent shell, or null
     * @param elements the elements listed
     * @param initiallyChecked those of them checked at first
     * @param title the title of the dialog
     * @param message the text above the list
     */
    public CheckedListDialog(Shell shell, Object[] elements, Object[] initiallyChecked,
                             String title, String message) {
        super(shell);
        mElements = elements;
        mInitiallyChecked = initiallyChecked;
        mTitle = title;
        mMessage = message;
    }

    /**
     * @return the checked elements, in the order of the list, once OK was pressed; else none
     */
    public Object[] getSelectedList() {
        return mSelected;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(mTitle);
    }

    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        new Label(composite, SWT.WRAP).setText(mMessage);
        mViewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER);
        mViewer.setContentProvider(ArrayContentProvider.getInstance());
        // Delegates to the dialog's getText, so an override in a subclass decides each row's text.
        mViewer.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
                return CheckedListDialog.this.getText(element);
            }
        });
        mViewer.setInput(mElements);
        // Checking comes after setInput because the viewer can check only elements it already
        // shows.
        mViewer.setCheckedElements(mInitiallyChecked);
        GridData gd = new GridData(GridData.FILL_BOTH);
        // The 400 by 160 hints size the list in the dialog's first layout.
        gd.widthHint = 400;
        gd.heightHint = 160;
        mViewer.getControl().setLayoutData(gd);
        return composite;
    }

    protected void okPressed() {
        List selected = new ArrayList();
        // Walking mElements instead of asking the viewer for its checked elements keeps the result
        // in list order.
        for (int i = 0; i < mElements.length; i++) {
            if (mViewer.getChecked(mElements[i])) {
                selected.add(mElements[i]);
            }
        }
        mSelected = selected.toArray();
        // The selection is stored before super.okPressed closes the dialog, while the table still
        // exists.
        super.okPressed();
    }

    /**
     * @return the text of an element in the list: its string form
     */
    protected String getText(Object element) {
        return String.valueOf(element);
    }
}
