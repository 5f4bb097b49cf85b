/*
 * Shows a modal error box with no owner window from any thread, and waits until the user closes
 * it. On the Swing event thread the box is shown directly; from any other thread it is handed to
 * that thread with invokeAndWait, and the caller blocks. The Throwable overload picks a text and
 * passes it to the String overload.
 */
package com.m7.wide.dialog;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

/**
 * Modal message boxes that need no host window: they are shown by Swing, from any thread.
 */
public class MessageDialog {

    private static final String ERROR_TITLE = "Error";

    /**
     * Shows an error message and waits until the user closes it.
     *
     * @param message the text of the error
     */
    public static void showError(final String message) {
        Runnable show = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(null, message, ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
            }
        };
        // invokeAndWait throws an Error when called from the event thread itself, so on that
        // thread the box is shown directly.
        if (EventQueue.isDispatchThread()) {
            show.run();
            return;
        }
        try {
            EventQueue.invokeAndWait(show);
        }
        catch (InterruptedException ex) {
            // The interrupt flag is set again for the caller; the method then returns, possibly
            // before the box is closed.
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException ex) {
            // The cause is what the dialog code itself threw.
            throw new IllegalStateException(ex.getCause());
        }
    }

    /**
     * Shows the message of an exception, or its class name when it has none.
     *
     * @param ex the failure
     */
    public static void showError(Throwable ex) {
        String message = ex.getMessage();
        // A null or empty message falls back to the class name.
        showError(message != null && message.length() > 0 ? message : ex.getClass().getName());
    }
}
