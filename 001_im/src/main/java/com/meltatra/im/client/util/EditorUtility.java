/*
 * Reads and sets character formats on a JTextPane through its input attributes, which the pane
 * gives to newly typed text. Each setter builds a one-attribute set and passes it to apply(),
 * which merges it into the selected text and into the input attributes. The isCurrent… and
 * getCurrent… readers report only the input attributes. The class also rebinds Enter in a compose
 * pane and can show a string in a read-only window.
 */
package com.meltatra.im.client.util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Formatting helpers for the HTML compose panes. Formats apply to the selection, if any, and to
 * the text typed next.
 */
public class EditorUtility {

    /**
     * Enter presses the window's default button (Send) instead of inserting a break. The binding
     * lives in a child keymap, so going back to the parent keymap removes it.
     */
    public static void installEnterBinding(final JTextPane pane) {
        // addKeymap with a null name makes an unnamed keymap whose parent is the pane's current
        // keymap, so every other key keeps its old action.
        Keymap map = JTextComponent.addKeymap(null, pane.getKeymap());
        map.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JRootPane root = SwingUtilities.getRootPane(pane);
                JButton b = (root == null) ? null : root.getDefaultButton();
                // When the window has no default button, or that button is disabled, Enter does
                // nothing, so no line break is inserted either.
                if (b != null && b.isEnabled()) {
                    b.doClick();
                }
            }
        });
        pane.setKeymap(map);
    }

    /**
     * Input attributes describe the format that the next typed text will receive at the caret, not
     * the format of any selected text.
     */
    private static AttributeSet caret(JTextPane pane) {
        return pane.getInputAttributes();
    }

    public static boolean isCurrentCaretBold(JTextPane pane) {
        return StyleConstants.isBold(caret(pane));
    }

    public static boolean isCurrentCaretUnderline(JTextPane pane) {
        return StyleConstants.isUnderline(caret(pane));
    }

    public static boolean isCurrentCaretItalic(JTextPane pane) {
        return StyleConstants.isItalic(caret(pane));
    }

    /**
     * StyleConstants falls back to size 12 when no size is set, to black when no colour is set,
     * and to false for bold, italic and underline.
     */
    public static int getCurrentCaretFontSize(JTextPane pane) {
        return StyleConstants.getFontSize(caret(pane));
    }

    public static Color getCurrentCaretFontColor(JTextPane pane) {
        return StyleConstants.getForeground(caret(pane));
    }

    private static void apply(JTextPane pane, MutableAttributeSet a) {
        int p0 = pane.getSelectionStart();
        int p1 = pane.getSelectionEnd();
        // Example: a selection from 3 to 8 changes the 5 characters starting at 3. With no
        // selection, only the text typed next is affected.
        if (p0 != p1) {
            // replace false merges the attribute into the existing ones, so the text's other
            // formats are kept.
            pane.getStyledDocument().setCharacterAttributes(p0, p1 - p0, a, false);
        }
        // Also updates the caret format, so text typed after the selection continues in the same
        // format.
        pane.getInputAttributes().addAttributes(a);
    }

    public static void setTextBold(JTextPane pane, boolean b) {
        MutableAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setBold(a, b);
        apply(pane, a);
    }

    public static void setTextUnderline(JTextPane pane, boolean b) {
        MutableAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setUnderline(a, b);
        apply(pane, a);
    }

    public static void setTextItalic(JTextPane pane, boolean b) {
        MutableAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setItalic(a, b);
        apply(pane, a);
    }

    public static void setFontSize(JTextPane pane, int size) {
        MutableAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setFontSize(a, size);
        apply(pane, a);
    }

    public static void setFontColor(JTextPane pane, Color c) {
        // A null colour changes nothing.
        if (c == null) {
            return;
        }
        MutableAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setForeground(a, c);
        apply(pane, a);
    }

    /**
     * The whole document as HTML.
     */
    public static String getHtmlDocumentText(JTextPane pane) {
        return pane.getText();
    }

    /**
     * Shows the text read-only in a window of its own.
     */
    public static void viewSource(String html, String title) {
        // 20 rows by 60 columns sets the preferred size that pack() uses to size the window.
        JTextArea txt = new JTextArea(html, 20, 60);
        txt.setEditable(false);
        JFrame f = new JFrame(title);
        // Closing disposes the window instead of only hiding it.
        f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        f.getContentPane().add(new JScrollPane(txt));
        f.pack();
        f.setVisible(true);
    }
}
