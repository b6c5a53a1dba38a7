/*
 * Ties the contact-list window to the rest of the client. init must run first: it creates the
 * Communicator, which showBuddyList, setTrayIconVisible and revertPreviousStatus use directly.
 * Adding contacts writes the group and then each entry to the personal store session and
 * subscribes through the presence session, and update then redraws the tree. Room work is handed
 * to RoomManager and to the room list panel that Communicator holds statically. The tray indicator
 * and its native image handle are made together and released together in removeTrayIcon.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.jni.DesktopIndicator;
import com.meltatra.im.client.jni.DesktopIndicatorListener;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.communicator.RoomListPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.util.StringUtility;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * The contact list controller: it owns the Communicator window and the tray indicator, and
 * files contacts and rooms.
 */
public class BuddyList implements DesktopIndicatorListener {
	static SafeResourceBundle swingBundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
	private Client parent;
	private Communicator communicator;
	private DesktopIndicator tray = null;
	/**
	 * -1 means no native image is loaded; the check after loadImage treats -1 as a failed load.
	 */
	private int trayImage = -1;

	public BuddyList(Client c) {
		parent = c;
	}

	public void init() {
		communicator = new Communicator();
		setTrayIconVisible(iIMPropsUtil.getShowTrayIcon(CurrentUserManager.getCurrentUserProperties()));
	}

	public void close() {
		removeTrayIcon();
		if (communicator != null)
			communicator.close();
	}

	public void removeTrayIcon() {
		if (tray != null) {
			tray.removeDesktopIndicatorListener(this);
			tray.hide();
			tray = null;
		}
		// Freed separately from the tray, so an image is released even when no indicator was made
		// for it.
		if (trayImage != -1)
			DesktopIndicator.freeImage(trayImage);
		trayImage = -1;
	}

	/**
	 * The tray indicator needs the native library; without it nothing is shown.
	 */
	public void setTrayIconVisible(boolean b) {
		if (!b) {
			removeTrayIcon();
			return;
		}
		// Already shown, so no second indicator or image is created.
		if (tray != null)
			return;
		// The icon is read from the working directory (user.dir), not from the classpath.
		trayImage = DesktopIndicator.loadImage(new File(System.getProperty("user.dir"), "iim_tray.ico").getPath());
		if (trayImage == -1)
			return;
		// The indicator is given the window title, so communicator must already exist, which init
		// ensures.
		tray = new DesktopIndicator(trayImage, communicator.getTitle());
		tray.addDesktopIndicatorListener(this);
	}

	public void showBuddyList(boolean minimized) {
		communicator.setVisible(true);
		// minimized shows the window iconified; otherwise it is restored and brought to the front.
		communicator.setState(minimized ? Frame.ICONIFIED : Frame.NORMAL);
		if (!minimized)
			communicator.toFront();
	}

	/**
	 * Recounts the people in the listed rooms and redraws the list.
	 */
	public void updateChatRoomModels() {
		// The participant counts come from RoomManager; the panel is only repainted here, not
		// reloaded.
		RoomManager.refreshRoomParticipants(true);
		RoomListPanel panel = Communicator.getRoomListPanel();
		if (panel != null)
			panel.repaint();
	}

	/**
	 * Creates the room on the server and lists it.
	 */
	public boolean addRoom(String name, int access, boolean showUserList) {
		try {
			// The new room is selected only after RoomManager has created it and updated the
			// panel; any failure is logged and shown, and the method returns false.
			Conference c = RoomManager.createConferenceRoomAndUpdate(name, access, null,
					Communicator.getRoomListPanel());
			RoomListPanel panel = Communicator.getRoomListPanel();
			if (panel != null)
				panel.setSelectedRoom(c);
			return true;
		} catch (Exception e) {
			Manager.Out("BuddyList.addRoom: " + e);
			JOptionPane.showMessageDialog(communicator, e.getMessage());
			return false;
		}
	}

	public void refreshRooms() {
		RoomManager.refreshRooms();
	}

	/**
	 * Stores each user as a contact in the group (made if new) and asks to watch them; an id
	 * domain/group id is a server group, stored there as a contact is but not watched.
	 */
	public void addUsersToBuddyListGroup(String[] ids, String group) {
		PersonalGroup g = null;
		try {
			// A null group or the dummy folder name both mean the contacts are saved without group
			// membership.
			if (group != null && !group.equals(BuddyListManager.getDummyFolderName())) {
				g = (PersonalGroup)Manager._personalStoreSession.getEntry("group", group);
				if (g == null) {
					g = (PersonalGroup)Manager._personalStoreSession.createEntry("group", group);
					g.save();
				}
			}
			for (int i = 0; ids != null && i < ids.length; i++) {
				String type = (ids[i].indexOf('/') > 0) ? "group" : "contact";
				PersonalContact c = (PersonalContact)Manager._personalStoreSession.getEntry(type, ids[i]);
				// An id not yet stored is looked up in the directory. An unknown id throws, which
				// stops the remaining ids, but those already saved stay saved.
				if (c == null) {
					PersonalStoreEntry e = find(ids[i], type);
					if (e == null)
						throw new CollaborationException(StringUtility.substitute(
								swingBundle.getString("BuddyList_unknown_user"), "__MACRO__", ids[i]));
					c = (PersonalContact)e;
					// The "im" address is set only on entries new to the store.
					c.setAddress("im", ids[i]);
				}
				if (g != null)
					c.addToGroup(g);
				c.save();
				// Only contacts are subscribed to; groups are saved but not watched.
				if (type.equals("contact"))
					Manager._presenceSession.subscribe(ids[i]);
			}
		} catch (Exception e) {
			Manager.Out("BuddyList.addUsersToBuddyListGroup: " + e);
			JOptionPane.showMessageDialog(communicator, e.getMessage());
		}
		// Runs even after a failure, so the tree shows whatever was saved.
		update(true);
	}

	/**
	 * The user directory's entry of the id (user@domain, or domain/group id), or null.
	 */
	private PersonalStoreEntry find(String id, String type) throws CollaborationException {
		PersonalStoreEntry[] r = Manager._personalStoreSession.search(0, id.substring(id.indexOf('/') + 1).split("@")[0], type);
		for (int i = 0; r != null && i < r.length; i++)
			if (r[i].getEntryId().equalsIgnoreCase(id))
				return r[i];
		return null;
	}

	public void addUsersToBuddyListGroup(CollaborationPrincipal[] users, String group) {
		// A null array gives no ids, so no contacts are added, though the group is still made and
		// the tree redrawn.
		String[] ids = new String[(users != null) ? users.length : 0];
		for (int i = 0; i < ids.length; i++)
			ids[i] = users[i].getUID();
		addUsersToBuddyListGroup(ids, group);
	}

	/**
	 * Redraws the contact tree; all also reloads the room list.
	 */
	public void update(boolean all) {
		if (communicator == null)
			return;
		communicator.reloadTree();
		// The room list is reloaded only when all is true; otherwise only the contact tree is
		// rebuilt.
		if (all && Communicator.getRoomListPanel() != null)
			Communicator.getRoomListPanel().refresh();
	}

	public void connectionLost() {
		if (communicator != null)
			communicator.setTitle(communicator.getTitle() + " - " + Communicator.getOfflineText());
	}

	/**
	 * Publishes the status used before the last change again.
	 */
	public void revertPreviousStatus() {
		String prev = iIM.getPreviousStatusString();
		// A previous status that Communicator cannot map leaves everything unchanged.
		String status = Communicator.getStatusFor(prev);
		if (status == null)
			return;
		iIM.setPresenceStatus(status);
		iIM.setPresenceStatusString(prev);
		// The local status is set before publishing; UserStatusManager skips the publish when
		// there is no presence session, yet the window still shows the reverted status.
		UserStatusManager.setCurrentUserStatusToServerNow(CurrentUserManager.getCurrentUserID(), status, prev);
		communicator.showStatus(status);
	}

	public void changeFont() {
		if (communicator != null)
			communicator.changeFont();
	}

	public void onDesktopIndicatorMousePressed(ActionEvent evt) {
	}

	public void onDesktopIndicatorMouseDblClicked(ActionEvent evt) {
		// A double click on the tray icon restores the window and brings it to the front.
		showBuddyList(false);
	}

	public void onDesktopIndicatorPopupClicked(int menuID) {
	}
}
