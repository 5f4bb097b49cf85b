/*
 * Holds a wizard's title, its ordered pages and its finish and cancel steps, independent of the UI
 * host. A host calls addPages once, then uses getPages and canFinish to drive navigation, and
 * performFinish or performCancel to close.
 */
package com.m7.swing.wizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A host-neutral wizard: pages in order, and the work done on finish.
 */
public abstract class Wizard {

    private String mWindowTitle;

    /**
     * Filled by addPage in call order; getPages returns this list itself.
     */
    private List mPages = new ArrayList();

    public void setWindowTitle(String title) {
        mWindowTitle = title;
    }

    public String getWindowTitle() {
        return mWindowTitle;
    }

    /**
     * Adds the pages, with {@link #addPage(WizardPage)}; called once by the host.
     */
    public abstract void addPages();

    /**
     * Adds a page after the others.
     */
    public void addPage(WizardPage page) {
        // The back reference is set before the page is listed, so every listed page knows its
        // wizard.
        page.setWizard(this);
        mPages.add(page);
    }

    /**
     * @return the pages, in order
     */
    public List getPages() {
        return mPages;
    }

    /**
     * @return true when every page is complete
     */
    public boolean canFinish() {
        // With no pages the loop never runs, and canFinish returns true.
        for (Iterator iter = mPages.iterator(); iter.hasNext();) {
            if (!((WizardPage) iter.next()).isPageComplete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does the wizard's work.
     *
     * @return true when it is done and the wizard may close
     */
    public abstract boolean performFinish();

    /**
     * Undoes what the pages did so far, when the wizard is cancelled.
     *
     * @return true when the wizard may close
     */
    public boolean performCancel() {
        return true;
    }
}
