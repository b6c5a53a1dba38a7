/*
 * Keeps the open chat and room windows and routes new chats, room entries, invitations and
 * moderation requests into them. Created frames are kept in the frames vector. getContainer picks
 * or makes the frame that a new view goes into. getContainers drops frames that are no longer
 * displayable, and findContainer and getRoomViewFor search the rest by conference destination.
 * Invitations and moderated messages are answered through confirm dialogs, and close shuts every
 * frame and empties the list.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.chat.bean.RoomFrame;
import com.meltatra.im.client.swing.chat.bean.RoomView;
import com.meltatra.im.client.swing.chat.bean.RoomViewContainer;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.util.StringUtility;

import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * The chat controller: one-to-one chats and rooms, each a RoomView in a RoomFrame. With the
 * chat-tab setting all of them share one frame.
 */
public class Chat {
	public static SafeResourceBundle chatPanelBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.chat.chat");
	private Client parent;
	/**
	 * Every RoomFrame this object has created; closed ones stay here until getContainers next
	 * runs.
	 */
	private Vector frames = new Vector(2);

	public Chat(Client c) {
		parent = c;
	}

	/**
	 * The shared frame in tabbed mode, otherwise a new one.
	 */
	private RoomViewContainer getContainer() {
		// In tabbed mode the first frame still displayable is reused, so all views share one
		// window; closed frames are only skipped here, not removed.
		if (iIMPropsUtil.getChatTab(CurrentUserManager.getCurrentUserProperties())) {
			for (int i = 0; i < frames.size(); i++) {
				RoomFrame f = (RoomFrame)frames.elementAt(i);
				if (f.isDisplayable())
					return f.getRoomViewContainer();
			}
		}
		// Without tabs, or when no frame is still open, each call makes and records a new frame.
		RoomFrame f = new RoomFrame();
		f.setLocationByPlatform(true);
		frames.addElement(f);
		return f.getRoomViewContainer();
	}

	/**
	 * The containers of the frames still open; closed frames are forgotten.
	 */
	private RoomViewContainer[] getContainers() {
		Vector v = new Vector();
		// Walks backwards so that removeElementAt never shifts an element not yet visited; the
		// result therefore lists the newest frames first.
		for (int i = frames.size() - 1; i >= 0; i--) {
			RoomFrame f = (RoomFrame)frames.elementAt(i);
			if (f.isDisplayable())
				v.addElement(f.getRoomViewContainer());
			else
				frames.removeElementAt(i);
		}
		RoomViewContainer[] ret = new RoomViewContainer[v.size()];
		v.copyInto(ret);
		return ret;
	}

	/**
	 * Returns the first open container holding a view whose conference destination equals roomUid,
	 * or null when none does.
	 */
	private RoomViewContainer findContainer(String roomUid) {
		RoomViewContainer[] c = getContainers();
		for (int i = 0; i < c.length; i++) {
			Vector v = c[i].getRoomViews();
			for (int j = 0; j < v.size(); j++) {
				if (((RoomView)v.elementAt(j)).getConference().getDestination().equals(roomUid))
					return c[i];
			}
		}
		return null;
	}

	public void close() {
		RoomViewContainer[] c = getContainers();
		for (int i = 0; i < c.length; i++) {
			// Each container is closed before its frame; the list is then cleared, so a later call
			// starts with a new frame.
			c[i].close(false);
			c[i].getRoomFrame().close();
		}
		frames.removeAllElements();
	}

	public void localStatusMessage(String msg) {
		RoomViewContainer[] c = getContainers();
		for (int i = 0; i < c.length; i++)
			c[i].localStatusMessage(msg);
	}

	/**
	 * Sets up a private conference and invites the users into it.
	 */
	public void startNewChat(CollaborationPrincipal[] users) throws CollaborationException {
		// A null or empty list returns before any frame is made.
		if (users == null || users.length == 0)
			return;
		RoomViewContainer c = getContainer();
		Conference conf = c.addNewChatRoom(CurrentUserManager.getCurrentUserServer(), false);
		c.setInviteList(users, conf.getDestination());
		c.getRoomFrame().toFront();
	}

	/**
	 * Brings the room forward if it is open, otherwise joins it.
	 */
	public void enterRoom(Conference r) {
		RoomViewContainer c = findContainer(r.getDestination());
		// An open room is only focused and raised; no second view is added for it.
		if (c != null) {
			c.setRoomFocus(r.getDestination());
			c.getRoomFrame().setVisible(true);
			c.getRoomFrame().toFront();
			return;
		}
		try {
			getContainer().addNewRoom(r, true);
		} catch (CollaborationException e) {
			// A failed join is logged and shown in a message dialog instead of being thrown.
			Manager.Out("Chat.enterRoom: " + e);
			JOptionPane.showMessageDialog(null, e.getMessage());
		}
	}

	public RoomView getRoomViewFor(String roomUid) {
		RoomViewContainer c = findContainer(roomUid);
		if (c == null)
			return null;
		// findContainer only tells which container holds the room, so its views are searched again
		// for the view itself.
		Vector v = c.getRoomViews();
		for (int j = 0; j < v.size(); j++) {
			RoomView rv = (RoomView)v.elementAt(j);
			if (rv.getConference().getDestination().equals(roomUid))
				return rv;
		}
		return null;
	}

	/**
	 * Asks the user; yes joins the conversation, no declines the invitation.
	 */
	public void receiveChatInvite(Conference r, InviteMessage m) throws CollaborationException {
		// An invitation to a room that is already open is dropped without a dialog and without a
		// decline.
		if (getRoomViewFor(r.getDestination()) != null)
			return;
		String from = UserCache.getDisplayName(m.getOriginator());
		String reason = ClientMessageFactory.getHTMLContent(m);
		String msg = StringUtility.substitute(chatPanelBundle.getString("Chat_invite"), "__MACRO__", from);
		int n = JOptionPane.showConfirmDialog(null, "<html>" + msg + "<br>" + reason + "</html>",
				chatPanelBundle.getString("Chat_invite_title"), JOptionPane.YES_NO_OPTION);
		// Any answer but yes, including closing the dialog, declines the invitation.
		if (n != JOptionPane.YES_OPTION) {
			m.decline("");
			return;
		}
		RoomViewContainer c = getContainer();
		c.addNewRoom(r, r.isPublic(), m);
		c.showInviteMsg(r.getDestination(), m);
	}

	/**
	 * Asks the moderator of the open room a moderated message came from (its originator is
	 * room/nick) to accept it, posted to the room, or reject it.
	 */
	public void attachModeratedMessageToConference(Message m) throws CollaborationException {
		String from = String.valueOf(m.getOriginator());
		// The originator has the form room/nick: for 'lobby/ann' the room id is 'lobby' and the
		// name looked up is 'ann'; Math.max keeps the end index from going negative when there is
		// no '/'.
		RoomView rv = getRoomViewFor(from.substring(0, Math.max(0, from.indexOf('/'))));
		if (rv == null)
			return;
		String msg = StringUtility.substitute(chatPanelBundle.getString("Chat_moderated"), "__MACRO__",
				UserCache.getDisplayName(from.substring(from.indexOf('/') + 1)));
		int n = JOptionPane.showConfirmDialog(rv, "<html>" + msg + "<br>" + ClientMessageFactory.getHTMLContent(m) + "</html>",
				rv.getRoomTitle(), JOptionPane.YES_NO_OPTION);
		// Yes accepts the message; any other answer, including closing the dialog, rejects it.
		m.sendStatus(n == JOptionPane.YES_OPTION ? Message.ACCEPTED : Message.REJECTED);
	}
}
