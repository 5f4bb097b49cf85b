/*
 * Keeps a page's title, description, error message and completeness, and fires a JComponent
 * property change on every set. The contents are built lazily: entering, called when the page
 * becomes current, goes through createPageContents, which runs createContents only the first time.
 * The owning wizard is recorded by Wizard.addPage.
 */
package com.m7.swing.wizard;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A page of a {@link Wizard}: a panel whose contents are made once, before the page is first
 * shown. Changes of its title, description, error message and completeness are fired as
 * property changes ("title", "description", "errorMessage", "pageComplete") for the host.
 */
public abstract class WizardPage extends JPanel {

    /** the margin around a page's contents */
    protected static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(10, 10, 10, 10);

    private String mTitle;

    private String mDescription;

    private String mErrorMessage;

    /**
     * Starts true, so a page that never calls setPageComplete(false) does not hold up
     * Wizard.canFinish.
     */
    private boolean mPageComplete = true;

    private boolean mContentsCreated;

    private Wizard mWizard;

    public WizardPage(String name) {
        setName(name);
    }

    public void setTitle(String title) {
        String old = mTitle;
        mTitle = title;
        // firePropertyChange sends nothing when the old and new values are equal and non-null, so
        // setting the same title twice notifies only once.
        firePropertyChange("title", old, title);
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the description; it may change while the page is shown.
     */
    public void setDescription(String desc) {
        String old = mDescription;
        mDescription = desc;
        firePropertyChange("description", old, desc);
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets the message of what keeps the page from being complete, or null.
     */
    public void setErrorMessage(String message) {
        String old = mErrorMessage;
        mErrorMessage = message;
        firePropertyChange("errorMessage", old, message);
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setPageComplete(boolean complete) {
        boolean old = mPageComplete;
        mPageComplete = complete;
        // The boolean overload fires only when the value actually changes.
        firePropertyChange("pageComplete", old, complete);
    }

    public boolean isPageComplete() {
        return mPageComplete;
    }

    /**
     * @return the wizard the page was added to
     */
    public Wizard getWizard() {
        return mWizard;
    }

    /**
     * Package-private, so only Wizard.addPage sets it; getWizard returns null for a page not yet
     * added.
     */
    void setWizard(Wizard wizard) {
        mWizard = wizard;
    }

    /**
     * Called each time the page becomes the current one; makes the contents if they are not
     * made yet. Subclasses override it and call it.
     */
    public void entering() {
        createPageContents();
    }

    /**
     * Builds the page's Swing contents into this panel.
     */
    protected abstract void createContents();

    /**
     * Makes the contents, once; later calls do nothing.
     */
    public void createPageContents() {
        if (!mContentsCreated) {
            // The flag is set before createContents runs, so a call back into createPageContents
            // from inside createContents does nothing instead of building a second time.
            mContentsCreated = true;
            createContents();
        }
    }
}
