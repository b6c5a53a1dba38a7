/*
 * Turns each list value into label text, then lets the standard Swing cell renderer build the
 * label, and overrides its font size and colour when these are set. Conferences show their
 * destination plus the participant count from RoomManager.
 */
package com.meltatra.im.client.swing.models;

import com.meltatra.im.client.manager.RoomManager;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.PersonalStoreEntry;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Shows conferences and news channels by destination (favourite rooms with the number of people in
 * them), store entries by id, principals by display name and anything else by toString.
 */
public class iIMListRenderer extends DefaultListCellRenderer {
	private iIMListModel model;
	/**
	 * -1, or any value up to zero, keeps the label's own font size.
	 */
	private int fontSize = -1;
	private Color fontColor = null;

	public iIMListRenderer(iIMListModel model) {
		this.model = model;
	}

	public void setFontSize(int size) {
		fontSize = size;
	}

	public void setFontColor(Color c) {
		fontColor = c;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		String text;
		if (value instanceof Conference) {
			text = ((Conference)value).getDestination();
			// Example: a destination "lobby" with 3 participants shows as "lobby (3)"; with 0
			// participants it shows as just "lobby".
			int n = RoomManager.getParticipants(text);
			if (n > 0)
				text += " (" + n + ")";
		} else if (value instanceof PersonalStoreEntry)
			text = ((PersonalStoreEntry)value).getEntryId();
		else if (value instanceof CollaborationPrincipal)
			text = ((CollaborationPrincipal)value).getDisplayName();
		else
			text = String.valueOf(value);
		JLabel l = (JLabel)super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		if (fontSize > 0)
			l.setFont(l.getFont().deriveFont((float)fontSize));
		// Selected rows keep the selection foreground so they stay readable, so the colour applies
		// only to unselected rows.
		if (fontColor != null && !isSelected)
			l.setForeground(fontColor);
		return l;
	}
}
