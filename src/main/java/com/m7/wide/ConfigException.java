/*
 * Wraps a failure so that the failure's own message becomes the message shown to the user.
 */
package com.m7.wide;

/**
 * A configuration or a library could not be read. Its message is shown to the user.
 */
public class ConfigException extends Exception {

    /**
     * @param cause what went wrong
     */
    public ConfigException(Throwable cause) {
        // The message is the cause's message, so it is null when the cause has none; a null cause
        // throws NullPointerException here.
        super(cause.getMessage(), cause);
    }
}
