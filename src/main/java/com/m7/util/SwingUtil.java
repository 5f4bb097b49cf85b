/*
 * Makes Swing text panes that show fixed HTML.
 */
package com.m7.util;

import javax.swing.JTextPane;

/**
 * Helpers for Swing components.
 */
public class SwingUtil {

    /**
     * @return a read-only pane showing a piece of HTML; its links fire HyperlinkEvents whose
     * description is the href
     */
    public static JTextPane createHtmlPane(String html) {
        JTextPane pane = new JTextPane();
        // The content type must be set before the text so that the text is parsed as HTML, not
        // shown as source.
        pane.setContentType("text/html");
        pane.setText(html);
        pane.setEditable(false);
        // Not opaque, so the pane shows its parent's background behind the HTML.
        pane.setOpaque(false);
        return pane;
    }
}
