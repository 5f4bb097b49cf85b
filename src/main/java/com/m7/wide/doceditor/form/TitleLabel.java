/*
 * A JLabel whose font is derived from its default font. It is bold or plain, 1.5 times larger when
 * asked, with a 4-pixel space above and below.
 */
package com.m7.wide.doceditor.form;

import com.m7.wide.FormUIManager;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A heading of a form.
 */
public class TitleLabel extends JLabel {

    /**
     * @param icon an icon before the text, or null
     * @param bold true for a bold heading
     * @param large true for a heading larger than the text
     * @param color the text's color, or null for the forms' title color
     */
    public TitleLabel(String text, Icon icon, boolean bold, boolean large, Color color) {
        super(text, icon, LEADING);
        Font font = getFont();
        // The size scales from the default font: for example, 12 points becomes 18 when large, and
        // stays 12 otherwise.
        setFont(font.deriveFont(bold ? Font.BOLD : Font.PLAIN, large ? font.getSize2D() * 1.5f : font.getSize2D()));
        // null uses FormUIManager.TITLE_COLOR.
        setForeground(color != null ? color : FormUIManager.TITLE_COLOR);
        setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
    }
}
