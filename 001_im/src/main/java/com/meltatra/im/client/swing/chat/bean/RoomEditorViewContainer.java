/*
 * Builds the compose panel of a room around a RoomEditorViewBean and keeps its toolbar and the
 * bean in step. Toolbar clicks set bold, italic and underline on the bean or insert an emoticon
 * shortcut. Caret events from the bean set the toggle buttons back to the style at the caret.
 * Files added through addAttachment are listed in a label until takeAttachments hands them over
 * and empties the list.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.manager.EmoticonsManager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * The compose area of a room: a format bar (bold, italic, underline, emoticons), the editor bean
 * and the files waiting to go with the next message.
 */
public class RoomEditorViewContainer extends JPanel implements ActionListener, RoomEditorUIListener {
	static SafeResourceBundle chatBundle = Chat.chatPanelBundle;
	private RoomEditorViewBean bean;
	private JPanel formatBar = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 0));
	private JToggleButton btnBold = new JToggleButton("B");
	private JToggleButton btnItalic = new JToggleButton("I");
	private JToggleButton btnUnderline = new JToggleButton("U");
	private JButton btnEmoticons = new JButton(":-)");
	private JLabel lblAttach = new JLabel();
	private Vector attachments = new Vector();

	public RoomEditorViewContainer(JFrame frame, RoomView rv) {
		setLayout(new BorderLayout(0, 2));
		btnBold.setFont(btnBold.getFont().deriveFont(Font.BOLD));
		btnItalic.setFont(btnItalic.getFont().deriveFont(Font.ITALIC));
		JToggleButton[] tb = { btnBold, btnItalic, btnUnderline };
		for (int i = 0; i < tb.length; i++) {
			// The format buttons take no focus, so clicking them leaves the keyboard focus in the
			// editor.
			tb[i].setFocusable(false);
			tb[i].addActionListener(this);
			formatBar.add(tb[i]);
		}
		btnEmoticons.setFocusable(false);
		btnEmoticons.addActionListener(this);
		formatBar.add(btnEmoticons);
		formatBar.add(lblAttach);
		// This panel listens for the bean's UI events so that caret moves can update the toggle
		// buttons.
		bean = new RoomEditorViewBean(frame, this, rv);
		bean.addRoomEditorUIListener(this);
		add(formatBar, BorderLayout.NORTH);
		add(bean, BorderLayout.CENTER);
	}

	public RoomEditorViewBean getEditorBean() {
		return bean;
	}

	/**
	 * True when no file waits to be sent.
	 */
	public boolean isNotAttached() {
		return attachments.isEmpty();
	}

	public JButton getDefaultButton() {
		return bean.getDefaultButton();
	}

	public void addAttachment(File f) {
		// Any number of files may be queued, duplicates included, and each one shows by name in
		// the label.
		attachments.addElement(f);
		showAttachments();
		bean.getDefaultButton().getAction().setEnabled(true);
	}

	/**
	 * Hands the pending files over and forgets them.
	 */
	public File[] takeAttachments() {
		// Copies before clearing, so the returned array holds the files while the list and label
		// are emptied.
		File[] f = new File[attachments.size()];
		attachments.copyInto(f);
		attachments.removeAllElements();
		showAttachments();
		return f;
	}

	private void showAttachments() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < attachments.size(); i++)
			b.append(i == 0 ? "" : ", ").append(((File)attachments.elementAt(i)).getName());
		lblAttach.setText(b.toString());
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == btnBold) {
			bean.setBold(btnBold.isSelected());
		} else if (o == btnItalic) {
			bean.setItalic(btnItalic.isSelected());
		} else if (o == btnUnderline) {
			bean.setUnderline(btnUnderline.isSelected());
		} else if (o == btnEmoticons) {
			// The menu is rebuilt on every click, and a null shortcut list gives an empty menu.
			// Each item shows the emoticon icon when there is one, otherwise its shortcut, and
			// inserts the shortcut text into the editor.
			JPopupMenu menu = new JPopupMenu();
			String[] sc = EmoticonsManager.getUniqueShortcuts();
			for (int i = 0; sc != null && i < sc.length; i++) {
				final String shortcut = sc[i];
				Icon icon = EmoticonsManager.getIconForShortcut(shortcut);
				JMenuItem item = (icon != null) ? new JMenuItem(icon) : new JMenuItem(shortcut);
				item.setToolTipText(shortcut);
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ev) {
						bean.insertText(shortcut);
					}
				});
				menu.add(item);
			}
			// Shown just below the button.
			menu.show(btnEmoticons, 0, btnEmoticons.getHeight());
		}
	}

	/**
	 * Keeps the format buttons in step with the text at the caret.
	 */
	public void newRoomEditorEvent(RoomEditorUIEvent ev) {
		// setSelected fires no action event, so updating the toggles here does not call back into
		// the bean's style setters.
		if (ev.getType() == RoomEditorUIEvent.EV_CARET_UPDATE) {
			btnBold.setSelected(bean.isBold());
			btnItalic.setSelected(bean.isItalic());
			btnUnderline.setSelected(bean.isUnderline());
		}
	}

	public void close() {
		// The listener is removed before the bean closes, so the bean no longer holds this panel
		// as a listener.
		bean.removeRoomEditorUIListener(this);
		bean.close();
	}
}
