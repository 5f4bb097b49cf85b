package com.m7.wide.mldoc;

/**
 * Chooses the elements a walk over a document considers.
 */
public interface ElementFilter {

    /** the element is considered */
    int ACCEPT = 1;

    /** the element and its children are left out */
    int REJECT = 2;

    /**
     * @return {@link #ACCEPT} or {@link #REJECT}
     */
    int acceptElement(DocumentElement element);
}
