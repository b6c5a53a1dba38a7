/*
 * Builds the client's main window: a status chooser above tabs for the contact tree and the room
 * list, each tab added only when Manager allows that access. item() builds the menu items, and
 * actionPerformed dispatches by comparing the event source with them. Choosing a status publishes
 * it through iIM and UserStatusManager. showStatus moves the chooser without publishing by
 * detaching the listener around the change. The latest instance is kept in a static so
 * getRoomListPanel can reach its panel, and close() clears it. The room items follow the room
 * list's selection through setRoomMenu, which conferenceSelected and conferencedeSelected call.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.dialogs.AddRoomDialog;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.swing.dialogs.WatcherStatusDialog;
import com.meltatra.im.client.swing.login.ServiceRegistration;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalGateway;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The main window: the contact tree and the room list in tabs, a status chooser and the menus
 * that reach the rest of the client.
 */
public class Communicator extends AutoOrientationJFrame implements ActionListener {
	/**
	 * Every label, status text and message in this window comes from this bundle.
	 */
	static SafeResourceBundle communicatorBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.communicator.communicator");
	/**
	 * Set by each constructor, and cleared in close only if it still points to the closing window.
	 */
	private static Communicator _instance = null;
	/** Status names published for the status chooser's items, in order. */
	static final String[] STATUS = { "OPEN", "AWAY", "BUSY" };

	private JTabbedPane tabs = new JTabbedPane();
	private JTree tree = new JTree();
	/**
	 * Stays null without presence access; reloadTree checks for that.
	 */
	private RootTreeNode root;
	private DefaultTreeModel treeModel;
	/**
	 * Null without room access. The room menu methods and changeFont check for that.
	 */
	private RoomListPanel roomListPanel = null;
	private JComboBox cmbStatus = new JComboBox();
	/**
	 * Items of menus that were not built stay null. Comparing with them in actionPerformed never
	 * matches.
	 */
	private JMenuItem miSettings, miWatchers, miReLogOn, miExit;
	private JMenuItem miChat, miAlert, miPoll, miAddContact, miRemoveContact, miRegister;
	private JMenuItem miEnterRoom, miNewRoom, miSubscribeRoom, miUnsubscribeRoom, miManageRooms;
	private JMenuItem miViewTopics, miTopicSubscriptions, miManageTopics, miHelp;

	public Communicator() {
		// Set before anything else, so getRoomListPanel sees this window while it is being built.
		_instance = this;
		setTitle(communicatorBundle.getString("Communicator_title") + " - " + CurrentUserManager.getCurrentUserID());
		setIconImage(SwingImageManager.getAppIcon(this).getImage());
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setJMenuBar(createMenus());
		// Chooser index i stands for STATUS[i]. actionPerformed and showStatus rely on this order.
		for (int i = 0; i < STATUS.length; i++)
			cmbStatus.addItem(communicatorBundle.getString("Status_" + STATUS[i]));
		cmbStatus.setEnabled(Manager.ALLOW_PRESENCE_PUBLISH);
		// The listener is added after the items, so filling the chooser, which selects its first
		// item, publishes no status.
		cmbStatus.addActionListener(this);
		getContentPane().add(cmbStatus, BorderLayout.NORTH);
		if (Manager.ALLOW_PRESENCE_ACCESS) {
			root = new RootTreeNode(tree);
			// With true, a node counts as a leaf by its getAllowsChildren, not by having no
			// children.
			treeModel = new DefaultTreeModel(root, true);
			tree.setModel(treeModel);
			// The root is hidden and handles are shown, so the top folders look like roots.
			tree.setRootVisible(false);
			tree.setShowsRootHandles(true);
			// Several contacts can be selected at once for a chat, an alert or a poll.
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			tree.setCellRenderer(new PresenceRenderer());
			tree.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// A double click starts a chat only when chat is allowed and at least one
					// contact is selected. A selection of folders alone does nothing.
					if (Manager.ALLOW_CHAT && e.getClickCount() > 1 && getSelectedContacts().length > 0)
						iIM.startNewChat(getSelectedPrincipals());
				}
			});
			expandAll();
			tabs.addTab(communicatorBundle.getString("Communicator_Contacts"), new JScrollPane(tree));
		}
		if (Manager.ALLOW_ROOM_ACCESS) {
			roomListPanel = new RoomListPanel(this);
			tabs.addTab(communicatorBundle.getString("Communicator_Rooms"), roomListPanel);
		}
		getContentPane().add(tabs, BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// iIM.canExit decides first, so closing the window may leave the client running.
				if (iIM.canExit(Communicator.this))
					iIM.exit(Communicator.this);
			}
			public void windowIconified(WindowEvent e) {
				// Hides the window on minimize only when the user's properties ask for it.
				if (iIMPropsUtil.getHideWhenMinimizedStatus(CurrentUserManager.getCurrentUserProperties()))
					setVisible(false);
			}
		});
		// Runs after roomListPanel is assigned, so the room list gets the font too.
		changeFont();
		// Sets the room items' first enabled state.
		setRoomMenu();
		setSize(280, 480);
		ApplicationManager.addActiveObject(this);
	}

	public static String getOfflineText() {
		return communicatorBundle.getString("Communicator_offline");
	}

	/**
	 * The status name whose chooser text this is, or null.
	 */
	public static String getStatusFor(String text) {
		// Reverse of the chooser's labels: text equal to the Status_AWAY string gives "AWAY".
		// Unknown text gives null.
		for (int i = 0; i < STATUS.length; i++) {
			if (communicatorBundle.getString("Status_" + STATUS[i]).equals(text))
				return STATUS[i];
		}
		return null;
	}

	public static RoomListPanel getRoomListPanel() {
		// Null when no window exists or it has no room tab.
		return (_instance != null) ? _instance.roomListPanel : null;
	}

	private JMenuItem item(JMenu m, String key) {
		JMenuItem i = new JMenuItem(communicatorBundle.getString(key));
		i.addActionListener(this);
		m.add(i);
		return i;
	}

	private JMenuBar createMenus() {
		JMenuBar bar = new JMenuBar();
		JMenu mnuFile = new JMenu(communicatorBundle.getString("Communicator_File"));
		miSettings = item(mnuFile, "Communicator_Settings");
		miSettings.setEnabled(Manager.ALLOW_SETTINGS_CHANGES);
		miWatchers = item(mnuFile, "Communicator_Watchers");
		miReLogOn = item(mnuFile, "Communicator_ReLogOn");
		mnuFile.addSeparator();
		miExit = item(mnuFile, "Communicator_Exit");
		bar.add(mnuFile);
		if (Manager.ALLOW_PRESENCE_ACCESS) {
			JMenu mnuContacts = new JMenu(communicatorBundle.getString("Communicator_Contacts"));
			miChat = item(mnuContacts, "Communicator_Chat");
			miChat.setEnabled(Manager.ALLOW_CHAT);
			miAlert = item(mnuContacts, "Communicator_Alert");
			miPoll = item(mnuContacts, "Communicator_Poll");
			miPoll.setEnabled(Manager.ALLOW_POLLS);
			mnuContacts.addSeparator();
			miAddContact = item(mnuContacts, "Communicator_Add_Contact");
			miRemoveContact = item(mnuContacts, "Communicator_Remove_Contact");
			miAddContact.setEnabled(Manager.ALLOW_CONTACT_MANAGEMENT);
			miRemoveContact.setEnabled(Manager.ALLOW_CONTACT_MANAGEMENT);
			miRegister = item(mnuContacts, "Communicator_Register_Service");
			bar.add(mnuContacts);
		}
		if (Manager.ALLOW_ROOM_ACCESS) {
			JMenu mnuRooms = new JMenu(communicatorBundle.getString("Communicator_Rooms"));
			miEnterRoom = item(mnuRooms, "Communicator_Enter_Room");
			miNewRoom = item(mnuRooms, "Communicator_New_Room");
			miSubscribeRoom = item(mnuRooms, "Communicator_Subscribe_Room");
			miUnsubscribeRoom = item(mnuRooms, "Communicator_Unsubscribe_Room");
			miManageRooms = item(mnuRooms, "Communicator_Manage_Rooms");
			bar.add(mnuRooms);
		}
		if (Manager.ALLOW_NEWS_ACCESS) {
			JMenu mnuNews = new JMenu(communicatorBundle.getString("Communicator_News"));
			miViewTopics = item(mnuNews, "Communicator_View_Topics");
			miTopicSubscriptions = item(mnuNews, "Communicator_Topic_Subscriptions");
			miManageTopics = item(mnuNews, "Communicator_Manage_Topics");
			bar.add(mnuNews);
		}
		final JMenu mnuWindow = new JMenu(communicatorBundle.getString("Communicator_Window"));
		// The Window menu is refilled from ApplicationManager each time it opens.
		mnuWindow.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) { ApplicationManager.fillWindowMenu(mnuWindow); }
			public void menuDeselected(MenuEvent e) { }
			public void menuCanceled(MenuEvent e) { }
		});
		bar.add(mnuWindow);
		JMenu mnuHelp = new JMenu(communicatorBundle.getString("Communicator_Help"));
		miHelp = item(mnuHelp, "Communicator_Help");
		bar.add(mnuHelp);
		return bar;
	}

	private void expandAll() {
		// getRowCount is read again on each pass. Expanding a row adds rows below it, so nested
		// folders are reached too.
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
	}

	/**
	 * Reloads the contact tree from the store.
	 */
	public void reloadTree() {
		if (root == null)
			return;
		// The root rebuilds its children, the model tells the tree, and the rows are expanded
		// again.
		root.reload();
		treeModel.reload();
		expandAll();
	}

	public void changeFont() {
		int size = iIMPropsUtil.getCommunicatorFontSize(CurrentUserManager.getCurrentUserProperties());
		// A size of zero or less keeps the current font. Otherwise, for example, 12 gives a plain
		// 12-point font.
		if (size > 0)
			tree.setFont(tree.getFont().deriveFont(Font.PLAIN, (float)size));
		if (roomListPanel != null)
			roomListPanel.changeFont();
	}

	/**
	 * Selects the chooser's entry for a status name without publishing it again.
	 */
	public void showStatus(String status) {
		for (int i = 0; i < STATUS.length; i++) {
			if (STATUS[i].equals(status)) {
				// The listener is off during the change, so the chooser moves without publishing.
				// An unknown status leaves the chooser as it is.
				cmbStatus.removeActionListener(this);
				cmbStatus.setSelectedIndex(i);
				cmbStatus.addActionListener(this);
			}
		}
	}

	private ContactTreeNode[] getSelectedContacts() {
		Vector v = new Vector();
		TreePath[] paths = tree.getSelectionPaths();
		// No selection gives an empty array. Folders and other non-contact nodes are dropped.
		for (int i = 0; paths != null && i < paths.length; i++) {
			Object o = paths[i].getLastPathComponent();
			if (o instanceof ContactTreeNode)
				v.addElement(o);
		}
		ContactTreeNode[] ret = new ContactTreeNode[v.size()];
		v.copyInto(ret);
		return ret;
	}

	private CollaborationPrincipal[] getSelectedPrincipals() {
		ContactTreeNode[] nodes = getSelectedContacts();
		String[] ids = new String[nodes.length];
		for (int i = 0; i < nodes.length; i++)
			ids[i] = nodes[i].getUID();
		return UserCache.getPrincipal(ids);
	}

	private String getSelectedFolder() {
		TreePath p = tree.getSelectionPath();
		if (p != null) {
			// Walks from the selected node up to the root and takes the nearest folder. A contact
			// inside folder "Work" gives "Work". With no selection or no folder, the dummy folder
			// name is used.
			for (int i = p.getPathCount() - 1; i >= 0; i--) {
				if (p.getPathComponent(i) instanceof ContactFolderTreeNode)
					return ((ContactFolderTreeNode)p.getPathComponent(i)).getName();
			}
		}
		return BuddyListManager.getDummyFolderName();
	}

	public void conferenceSelected() {
		setRoomMenu();
	}

	public void conferencedeSelected() {
		setRoomMenu();
	}

	/**
	 * Items that act on a room follow the room list's selection.
	 */
	public void setRoomMenu() {
		if (roomListPanel == null)
			return;
		// Enter needs a selected room and an enabled list. Unsubscribe also needs contact
		// management.
		boolean sel = !roomListPanel.isSelectionEmpty() && roomListPanel.getlstRooms().isEnabled();
		miEnterRoom.setEnabled(sel);
		miUnsubscribeRoom.setEnabled(sel && Manager.ALLOW_CONTACT_MANAGEMENT);
		setRoomListMenu();
	}

	public void setRoomListMenu() {
		if (roomListPanel == null)
			return;
		miSubscribeRoom.setEnabled(Manager.ALLOW_CONTACT_MANAGEMENT);
		miNewRoom.setEnabled(Manager.ALLOW_ROOM_MANAGEMENT);
		miManageRooms.setEnabled(Manager.ALLOW_ROOM_MANAGEMENT);
	}

	/**
	 * The room list is empty: offer to subscribe to rooms.
	 */
	public void tellUserToSubscribe(RoomListPanel panel) {
		int n = JOptionPane.showConfirmDialog(this, communicatorBundle.getString("Empty_Conferences_5"),
				communicatorBundle.getString("Communicator_Rooms"), JOptionPane.YES_NO_OPTION);
		// Only YES opens the dialog, with true, while the Subscribe menu item opens it with false.
		if (n == JOptionPane.YES_OPTION)
			new AddRoomDialog(this, true);
	}

	private void removeContacts() {
		ContactTreeNode[] nodes = getSelectedContacts();
		for (int i = 0; i < nodes.length; i++) {
			try {
				// Each contact is removed on its own. A failure is logged, the rest go on, and the
				// tree reloads once at the end.
				nodes[i].getContact().remove();
			} catch (Exception e) {
				Manager.Out("Communicator.removeContacts: " + e);
			}
		}
		reloadTree();
	}

	private void registerService() {
		TreePath p = tree.getSelectionPath();
		// Acts only when the lead selection is a gateway node.
		if (p == null || !(p.getLastPathComponent() instanceof GatewayTreeNode))
			return;
		final PersonalGateway g = ((GatewayTreeNode)p.getLastPathComponent()).getGateway();
		// Registration runs on the worker, so the event thread does not wait for it.
		Manager.worker.addRunnable(new Runnable() {
			public void run() {
				try {
					Manager.getCollaborationSessionFactory().getCollaborationSessionProvider()
						.register(g.getAddress(), new ServiceRegistration(Communicator.this, g.getDisplayName()));
				} catch (Exception e) {
					Manager.Out("Communicator.registerService: " + e);
				}
			}
		});
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == cmbStatus) {
			// With nothing selected the index is -1, and Math.max maps it to OPEN.
			String status = STATUS[Math.max(0, cmbStatus.getSelectedIndex())];
			iIM.setPresenceStatus(status);
			iIM.setPresenceStatusString((String)cmbStatus.getSelectedItem());
			UserStatusManager.setCurrentUserStatusToServerNow(
					CurrentUserManager.getCurrentUserID(), status, (String)cmbStatus.getSelectedItem());
		} else if (o == miSettings) {
			iIM.showSettings(null, null);
		} else if (o == miWatchers) {
			new WatcherStatusDialog(this, communicatorBundle.getString("Communicator_Watchers"), false).setVisible(true);
		} else if (o == miReLogOn) {
			iIM.reLogOn();
		} else if (o == miExit) {
			if (iIM.canExit(this))
				iIM.exit(this);
		} else if (o == miChat) {
			if (getSelectedContacts().length > 0)
				iIM.startNewChat(getSelectedPrincipals());
		} else if (o == miAlert) {
			iIM.AddMsg(getSelectedPrincipals(), iIM.getAllUsersInBuddyList(), 1);
		} else if (o == miPoll) {
			iIM.Poll(this, Manager.getVectorFromArray(getSelectedPrincipals()), null);
		} else if (o == miAddContact) {
			InviteUsers iv = new InviteUsers(this, new Vector(), new Vector(), true);
			iv.setTitle(communicatorBundle.getString("Communicator_Add_Contact"));
			iv.setLocationRelativeTo(this);
			iv.setModal(true);
			iv.setVisible(true);
			Object[] sel = iv.getUserSelectionList();
			// Adds contacts only on button 1 with a non-empty selection. They go into the folder
			// around the current tree selection.
			if (iv.getClickedButton() == 1 && sel.length > 0) {
				CollaborationPrincipal[] p = new CollaborationPrincipal[sel.length];
				System.arraycopy(sel, 0, p, 0, sel.length);
				iIM.addUsersToBuddyListGroup(p, getSelectedFolder());
			}
		} else if (o == miRemoveContact) {
			removeContacts();
		} else if (o == miRegister) {
			registerService();
		} else if (o == miEnterRoom) {
			roomListPanel.enterSelectedRoom();
		} else if (o == miNewRoom) {
			roomListPanel.addNewDestination();
		} else if (o == miSubscribeRoom) {
			new AddRoomDialog(this, false);
		} else if (o == miUnsubscribeRoom) {
			roomListPanel.unsubscribeSelectedRoom();
		} else if (o == miManageRooms) {
			roomListPanel.manageDestination();
		} else if (o == miViewTopics) {
			iIM.showTopicView();
		} else if (o == miTopicSubscriptions) {
			iIM.showTopicSubscription();
		} else if (o == miManageTopics) {
			iIM.openTopicManager();
		} else if (o == miHelp) {
			HelpManager.showHelp("mainview");
		}
	}

	public void close() {
		// The room panel closes before the window is unregistered and disposed.
		if (roomListPanel != null)
			roomListPanel.close();
		ApplicationManager.removeActiveObject(this);
		setVisible(false);
		dispose();
		if (_instance == this)
			_instance = null;
	}

	/**
	 * Shows each contact with the icon of its presence; offline contacts in grey.
	 */
	class PresenceRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			// The super call resets the colours on every call, so the grey set below does not
			// carry over to other rows.
			super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
			if (value instanceof ContactTreeNode) {
				// The presence is lower-cased into the icon file name, so "AWAY" looks for
				// cl_away.png under the two resource paths.
				String status = BuddyListManager.getPresence(((ContactTreeNode)value).getUID()).toLowerCase();
				Icon icon = SwingImageManager.getIcon("/com/sun/im/desktop/presenceicons/cl_" + status + ".png",
						"/com/sun/im/desktop/default/presenceicons/cl_" + status + ".png", this);
				// With no icon found, the default node icon stays.
				if (icon != null)
					setIcon(icon);
				// Offline contacts turn grey only when not selected, so selected rows keep the
				// selection colours.
				if (status.equals("closed") && !sel)
					setForeground(Color.gray);
			}
			return this;
		}
	}
}
