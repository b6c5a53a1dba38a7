/*
 * Extends HTMLEditorKit with an action that makes the insert-break command add a line break inside
 * the current paragraph.
 */
package com.meltatra.im.client.util;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The editor kit of the compose panes.
 */
public class IMHTMLEditorKit extends HTMLEditorKit {

    /**
     * Inserts a line break (&lt;br&gt;) at the caret, not a new paragraph.
     */
    public static class InsertBreakAction extends StyledEditorKit.StyledTextAction {
        public InsertBreakAction() {
            // The action is registered under the standard insert-break name, so adding it to an
            // action map replaces the default Enter action.
            super(DefaultEditorKit.insertBreakAction);
        }

        public void actionPerformed(ActionEvent e) {
            JEditorPane pane = getEditor(e);
            // Non-editable panes and documents that are not HTML are left alone.
            if (pane == null || !pane.isEditable() || !(pane.getDocument() instanceof HTMLDocument)) {
                return;
            }
            try {
                // Deletes any selected text first, so the break replaces it.
                pane.replaceSelection("");
                ((HTMLEditorKit) pane.getEditorKit()).insertHTML((HTMLDocument) pane.getDocument(),
                        pane.getCaretPosition(), "<br>", 0, 0, HTML.Tag.BR);
            } catch (Exception ex) {
                // Failures, such as a kit that is not an HTMLEditorKit, are printed, and the break
                // is not inserted.
                System.out.println("IMHTMLEditorKit.InsertBreakAction: " + ex);
            }
        }
    }
}
