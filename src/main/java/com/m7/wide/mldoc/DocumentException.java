/*
 * Checked exception for failing to make or read a document, carrying a message and, where there is
 * one, the underlying failure as its cause.
 */
package com.m7.wide.mldoc;

/**
 * A document could not be made or read.
 */
public class DocumentException extends Exception {

    /**
     * @param message what went wrong
     */
    public DocumentException(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause the failure behind it
     */
    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
