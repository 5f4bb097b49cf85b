package com.m7.wide;

/**
 * The host's editor part that shows a framework editor, such as an Eclipse editor.
 */
public interface HostEditor {

    /**
     * Tells the host whether the document of its editor has unsaved changes.
     */
    void setDirty(boolean dirty);
}
