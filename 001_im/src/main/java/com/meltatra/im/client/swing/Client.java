/*
 * Drives the windows of one logged-in session. init marks the session connected and creates the
 * shared Topics object. showViews opens the first windows and the autojoin and autoinvite chats,
 * and stop or reLogOn tear the session down again. Admin windows are remembered per type in the
 * admins array, so a second request can raise the open one, and the nested SettingsDialog edits
 * the current user's properties and saves them to the server.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.MBeanManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.config.AlertSettingsPanel;
import com.meltatra.im.client.swing.config.CommunicatorSettingsPanel;
import com.meltatra.im.client.swing.config.DestinationAdmin;
import com.meltatra.im.client.swing.login.LoginDialog;
import com.meltatra.im.client.swing.login.SelfUserRegistration;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerPreferencesPanel;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The controller of one login: it opens the first windows, the admin windows and the settings.
 */
public class Client {
	static SafeResourceBundle swingBundle = InstantMessageBar.alertBundle;
	private LoginDialog _login;
	/**
	 * Set by init and cleared by stop; isConnected also requires a live Manager session.
	 */
	private boolean connected = false;
	/** The admin window open for each type (0 topics, 2 rooms). */
	private DestinationAdmin[] admins = new DestinationAdmin[3];

	public Client(LoginDialog login) {
		_login = login;
	}

	public void init() {
		connected = true;
		// the news menus need Topics before the reader is first opened
		if (Manager.ALLOW_NEWS_ACCESS && iIM._topics == null) {
			iIM._topics = new Topics(this, _login);
			iIM._topics.init();
		}
	}

	public void stop() {
		connected = false;
		// Closes any admin window still open and empties every slot, so the next
		// openDestinationAdmin builds a new window.
		for (int i = 0; i < admins.length; i++) {
			if (admins[i] != null && admins[i].isDisplayable())
				admins[i].close(false);
			admins[i] = null;
		}
	}

	/**
	 * Opens the contact list and/or the news reader, as the settings ask; at least one of them
	 * when allowed. Then enters the autojoin rooms (unknown ones are skipped) and starts a chat
	 * with each autoinvite list.
	 */
	public void showViews(int flavor) {
		Properties p = CurrentUserManager.getCurrentUserProperties();
		boolean topics = Manager.ALLOW_NEWS_ACCESS && iIMPropsUtil.getShowTopicEnabled(p);
		// The contact list shows when the setting asks for it or when the news reader will not
		// show. With ShowBuddyWin off and topics on, only the reader appears; with topics off, the
		// list appears either way.
		if (iIM.getBuddyList() != null && (iIMPropsUtil.getShowBuddyWin(p) || !topics))
			iIM.showBuddyList(false);
		if (topics)
			iIM.showTopicView();
		// Each autojoin name is looked up as a public conference; an unknown room yields null and
		// is skipped, and a lookup error is logged without ending the loop.
		for (Iterator i = RoomManager.getAutoJoin().iterator(); i.hasNext();) {
			try {
				Conference c = Manager._conferenceSession.getPublicConference((String)i.next());
				if (c != null)
					iIM.enterRoom(c);
			} catch (CollaborationException e) {
				Manager.Out("Client.showViews: " + e);
			}
		}
		// Each autoinvite entry is a list of user ids, turned into principals and started as one
		// private chat.
		for (Iterator i = RoomManager.getAutoInvite().iterator(); i.hasNext();)
			iIM.startNewChat(UserCache.getPrincipal((String[])((List)i.next()).toArray(new String[0])));
	}

	public void openDestinationAdmin(JFrame parent, int type) {
		openDestinationAdmin(parent, type, null);
	}

	/**
	 * An admin window of the type already open is brought forward instead.
	 */
	public void openDestinationAdmin(JFrame parent, int type, Conference room) {
		// Type 0 uses slot 0 and the topic flag; every other type shares slot 2 and the room flag.
		boolean open = (type == 0) ? DestinationAdmin.TOPIC_ADMIN_OPEN : DestinationAdmin.ROOM_ADMIN_OPEN;
		DestinationAdmin old = admins[type == 0 ? 0 : 2];
		// An open window is reused only when the flag for its type is set; a minimised one is
		// restored and raised. Otherwise a new window replaces the slot.
		if (open && old != null && old.isDisplayable()) {
			old.setState(JFrame.NORMAL);
			old.toFront();
			return;
		}
		DestinationAdmin d = (room == null)
				? new DestinationAdmin(parent, ServerGroupManager.getServerList(), type)
				: new DestinationAdmin(parent, ServerGroupManager.getServerList(), type, room);
		admins[type == 0 ? 0 : 2] = d;
		d.setVisible(true);
	}

	/**
	 * Ends the session and shows the login dialog again.
	 */
	public void reLogOn() {
		// The windows close before the session is logged out and set to null, and the caches are
		// cleared before the login dialog starts again.
		stop();
		if (iIM._buddylist != null)
			iIM._buddylist.close();
		if (iIM._chat != null)
			iIM._chat.close();
		if (Manager._session != null)
			Manager._session.logout();
		Manager._session = null;
		Manager.clearCache();
		iIM.startLogon(false);
	}

	/**
	 * Lets an administrator create user accounts on the server.
	 */
	public void openUserAdmin() {
		if (!UserAccessControl.isAdmin()) {
			JOptionPane.showMessageDialog(null, iIM.ID_NO_PRIVILEGE);
			return;
		}
		// The server comes from the net.nms property, trimmed, or blank when it is unset.
		final String server = Manager.NetLertProperties.getProperty("net.nms", "").trim();
		final JFrame frame = new JFrame();
		// Registration runs on the Manager worker, not the calling thread; any exception is only
		// logged.
		Manager.worker.addRunnable(new Runnable() {
			public void run() {
				try {
					Manager.getCollaborationSessionFactory().getCollaborationSessionProvider()
						.register(server, new SelfUserRegistration(frame, server));
				} catch (Exception e) {
					Manager.Out("Client.openUserAdmin: " + e);
				}
			}
		});
	}

	public static void showSettings(CollaborationPrincipal user, String imageFilename) {
		new SettingsDialog().setVisible(true);
	}

	public boolean isConnected() {
		return connected && Manager._session != null;
	}

	/**
	 * The user settings: communicator, alerts and the panels of the beans.
	 */
	static class SettingsDialog extends AutoOrientationJDialog implements ActionListener {
		private CommunicatorSettingsPanel pnlCommunicator = new CommunicatorSettingsPanel();
		private AlertSettingsPanel pnlAlert = new AlertSettingsPanel();
		private Vector beanPanels = new Vector();
		/**
		 * The properties the panels are loaded from and written back into before saving.
		 */
		private Properties p = CurrentUserManager.getCurrentUserProperties();

		SettingsDialog() {
			// Modal with no owner, so setVisible in showSettings blocks until the dialog is
			// disposed.
			super(null, true);
			setTitle(swingBundle.getString("Settings_title"));
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(swingBundle.getString("Settings_communicator"), pnlCommunicator);
			tabs.addTab(swingBundle.getString("Settings_alerts"), pnlAlert);
			pnlCommunicator.initProperties(p);
			pnlAlert.initProperties(p);
			MessengerBeanFactory[] f = MBeanManager.getFactories();
			for (int i = 0; i < f.length; i++) {
				MessengerPreferencesPanel mp = f[i].getPreferencesPanel();
				// Beans without a preferences panel are skipped, and a panel whose loading throws
				// is logged and left out, so save never writes it back.
				if (mp == null)
					continue;
				try {
					mp.loadPreferences(p);
					tabs.addTab(mp.getTitle(), mp);
					beanPanels.addElement(mp);
				} catch (Exception e) {
					Manager.Out("Settings: " + e);
				}
			}
			DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this);
			JPanel content = new JPanel(new BorderLayout(0, 8));
			content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			content.add(tabs, BorderLayout.CENTER);
			content.add(pnlButtons, BorderLayout.SOUTH);
			setContentPane(content);
			pnlButtons.setDefaultButton(4);
			pack();
			setLocationRelativeTo(null);
		}

		private boolean save() {
			// A non-zero result from the alert check keeps the dialog open and writes nothing.
			if (pnlAlert.checkSettings() != 0)
				return false;
			pnlCommunicator.putProperties(p);
			pnlAlert.putProperties(p, true);
			for (int i = 0; i < beanPanels.size(); i++) {
				try {
					((MessengerPreferencesPanel)beanPanels.elementAt(i)).savePreferences(p);
				} catch (Exception e) {
					Manager.Out("Settings: " + e);
				}
			}
			// Every panel writes into p before the properties go to the server, and the open
			// windows are then refreshed to the new settings.
			Manager.saveAllPropertiesToServer(true, true);
			iIM.refreshWindows();
			return true;
		}

		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if (cmd == "ok") {
				if (save())
					dispose();
			} else if (cmd == "cancel") {
				dispose();
			} else if (cmd == "help") {
				HelpManager.showHelp("usersettings");
			}
		}
	}
}
