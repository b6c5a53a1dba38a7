/*
 * Configures Swing buttons, check boxes and labels from a SafeResourceBundle, and sizes components
 * by their font. Every lookup goes through get, which turns a null bundle, a null key or an empty
 * value into null; the matching property is then simply left unset. Mnemonics take the first
 * character of their value.
 */
package com.meltatra.im.client.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Builds widgets from bundle keys. Any key may be null; a missing or empty value is skipped.
 */
public class SwingUtils {

    private static String get(SafeResourceBundle bundle, String key) {
        if (bundle == null || key == null) {
            return null;
        }
        String s = bundle.getString(key);
        return (s == null || s.length() == 0) ? null : s;
    }

    public static void setupButton(AbstractButton b, SafeResourceBundle bundle, String textKey,
            String mnemonicKey, String actionCommandKey, String tooltipKey) {
        String s = get(bundle, textKey);
        if (s != null) {
            b.setText(s);
        }
        s = get(bundle, mnemonicKey);
        if (s != null) {
            // Only the first character is used, so a value "Save" gives mnemonic S; get has
            // already turned empty strings into null, so charAt(0) always has a character.
            b.setMnemonic(s.charAt(0));
        }
        s = get(bundle, actionCommandKey);
        if (s != null) {
            b.setActionCommand(s);
        }
        s = get(bundle, tooltipKey);
        if (s != null) {
            b.setToolTipText(s);
        }
    }

    public static JCheckBox checkBoxItem(SafeResourceBundle bundle, String actionKey, String textKey,
            String mnemonicKey, String tooltipKey) {
        JCheckBox chk = new JCheckBox();
        // Note the argument order: actionKey goes into setupButton's fourth parameter, the
        // action-command key.
        setupButton(chk, bundle, textKey, mnemonicKey, actionKey, tooltipKey);
        return chk;
    }

    public static JLabel makeLabelItem(SafeResourceBundle bundle, String textKey, String mnemonicKey,
            Component labelFor) {
        JLabel lbl = new JLabel();
        String s = get(bundle, textKey);
        if (s != null) {
            lbl.setText(s);
        }
        s = get(bundle, mnemonicKey);
        if (s != null) {
            lbl.setDisplayedMnemonic(s.charAt(0));
        }
        if (labelFor != null) {
            lbl.setLabelFor(labelFor);
        }
        return lbl;
    }

    /**
     * The size of cols average characters by rows lines of the component's font.
     */
    public static Dimension getComponentSize(JComponent c, int cols, int rows) {
        FontMetrics fm = c.getFontMetrics(c.getFont());
        Insets in = c.getInsets();
        // Uses the width of 'm' per column, plus the left and right insets. For example, 10 cols
        // with 'm' 8 px wide and 2 px insets on each side gives 84 px.
        return new Dimension(cols * fm.charWidth('m') + in.left + in.right,
                rows * fm.getHeight() + in.top + in.bottom);
    }

    /**
     * true when the label's and the button's mnemonics are the same key, so the label must not
     * take one.
     */
    public static boolean gotBug4919244(SafeResourceBundle bundle, String labelMnemKey,
            String buttonMnemKey) {
        String l = get(bundle, labelMnemKey);
        String b = get(bundle, buttonMnemKey);
        // Compares the first characters without regard to case, so "s" and "S" count as the same
        // key; if either value is missing the result is false.
        return l != null && b != null && Character.toUpperCase(l.charAt(0)) == Character.toUpperCase(b.charAt(0));
    }
}
