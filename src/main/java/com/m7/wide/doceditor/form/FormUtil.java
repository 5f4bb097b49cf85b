/*
 * A helper that finds the form icon as a resource next to this class, for use in HTML text.
 */
package com.m7.wide.doceditor.form;

/**
 * Helpers of form editors.
 */
public final class FormUtil {

    private FormUtil() {
    }

    /**
     * @return the URL (external form) of the small form icon, for HTML texts of forms
     */
    public static String getFormIconUrl() {
        return FormUtil.class.getResource("form.gif").toExternalForm();
    }
}
