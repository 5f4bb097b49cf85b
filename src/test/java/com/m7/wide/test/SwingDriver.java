/*
 * Small helpers for tests that drive Swing UIs from a non-event thread. edt runs work
 * synchronously on the event thread and carries its result or exception back. find searches a
 * component tree by type and optional name. whenShown hands modal dialogs to Editors.whenShown.
 */
package com.m7.wide.test;

import com.m7.wide.example.Editors;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Drives Swing UIs in tests: work on the event thread, components by type and name, and modal
 * dialogs answered once they show.
 */
public class SwingDriver {

    /**
     * Runs work on the event thread and returns its result.
     */
    public static <T> T edt(Callable<T> work) throws Exception {
        // One-element arrays, so the lambda run on the event thread can hand back its result and
        // its exception.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        // invokeAndWait blocks until work has run, so edt must be called from a thread other than
        // the event thread. An Error thrown by work, such as an AssertionError, is not caught here
        // and comes out wrapped by invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = work.call();
            }
            catch (Exception ex) {
                // Any Exception, checked or runtime, is kept and rethrown as it is on the calling
                // thread, so test failures show the original exception.
                failure[0] = ex;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        return (T) result[0];
    }

    /**
     * @param name the component's name, or null for any
     * @return the first component of a type under parent, depth first, or null
     */
    public static <T extends Component> T find(Container parent, Class<T> type, String name) {
        // The search is depth first in pre-order. A matching component is returned before its
        // children, and a child's whole subtree is searched before the next sibling.
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (name == null || name.equals(c.getName()))) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Answers the next modal dialog: once one shows, action runs with it on the event thread,
     * then the dialog is closed if action did not close it.
     */
    public static void whenShown(Consumer<Window> action) {
        Editors.whenShown(action);
    }
}
