package com.m7.wide.mldoc;

import com.m7.wide.FileMessage;

import java.util.List;

/**
 * A plug-in's own validation of a document type, run after the elements validate themselves.
 */
public interface DocumentValidator {

    /**
     * Called before the elements.
     */
    void startValidation(Document d);

    /**
     * Called for each element in document order.
     */
    void validateElem(DocumentElement e, List<FileMessage> messages);

    /**
     * Called after the elements.
     */
    void validateDocument(Document d, List messages);
}
