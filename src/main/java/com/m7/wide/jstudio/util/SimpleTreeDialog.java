/*
 * Shows a modal dialog around a caller-supplied SimpleTree and records whether the user confirmed
 * a choice. The constructor ties the tree's selection model to the OK button, so OK is enabled
 * only while the tree reports a selected value. A double click on the tree closes the dialog as
 * confirmed when a value is selected. Both buttons and the double click go through close, which
 * sets mCancelled before disposing; closing by the window frame leaves the initial true. Callers
 * show the dialog, which blocks until it is disposed, and then read isCancelled.
 */
package com.m7.wide.jstudio.util;

import com.m7.swing.SimpleTree;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * A modal dialog to choose a value in a {@link SimpleTree}: OK is enabled while a leaf is
 * selected, and a double click on a leaf chooses it.
 */
public class SimpleTreeDialog extends JDialog {

    private SimpleTree mTree;

    private JButton mOk;

    /**
     * Starts true so that dismissing the window by its frame, which never goes through close,
     * reports a cancel.
     */
    private boolean mCancelled = true;

    /**
     * @param tree the tree to choose in; its selected value is the choice
     * @param title the title of the dialog
     */
    public SimpleTreeDialog(SimpleTree tree, String title) {
        // A null owner frame with modal set to true makes showing the dialog block the calling
        // code until dispose is called.
        super((Frame) null, title, true);
        mTree = tree;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The button texts come from the look and feel's option-pane strings, so they follow its
        // locale.
        mOk = new JButton(UIManager.getString("OptionPane.okButtonText"));
        mOk.setName("ok");
        mOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });
        JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        cancel.setName("cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        });
        mTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // The enabled state follows whether getSelectedValue is non-null, not merely
                // whether some node is selected.
                mOk.setEnabled(mTree.getSelectedValue() != null);
            }
        });
        mTree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The first click of a double click has already set the selection, so the check
                // sees the node under the pointer.
                if (e.getClickCount() == 2 && mTree.getSelectedValue() != null) {
                    close(false);
                }
            }
        });
        // The listener fires only on later changes, so a tree handed in with a selection needs OK
        // enabled here.
        mOk.setEnabled(mTree.getSelectedValue() != null);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(mOk);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        content.add(new JScrollPane(mTree), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Pressing Enter in the dialog activates OK through the root pane's default button.
        getRootPane().setDefaultButton(mOk);
        // Packing first gives the dialog its size, which setLocationRelativeTo(null) needs to
        // center it on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    private void close(boolean cancelled) {
        // Set before dispose so the value is already right when the blocked show returns to the
        // caller.
        mCancelled = cancelled;
        dispose();
    }

    /**
     * @return false when the dialog was closed with OK (or a double click on a leaf), true
     * otherwise
     */
    public boolean isCancelled() {
        return mCancelled;
    }
}
