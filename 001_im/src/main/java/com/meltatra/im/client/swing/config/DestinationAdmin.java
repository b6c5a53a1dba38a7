/*
 * Builds a Swing frame for managing either news channels (type 0) or conference rooms (type 2).
 * The top list shows the managed destinations. The table below shows the members of the one
 * selected destination, each with an access combo box, plus a default-access combo and create,
 * delete, add, remove and dialog buttons. Selecting a single destination loads its privilege map
 * into currentAccessList and three parallel vectors keyed by table row. Combo changes write back
 * into that map and enable Apply, and saveAccessControl sends the default privilege and the whole
 * map to the conference. Static flags and counters record whether a window of each kind is open.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.communicator.RoomListPanel;
import com.meltatra.im.client.swing.dialogs.AddDestination;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.swing.models.iIMTable;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.JComponentCellEditor;
import com.meltatra.im.client.util.JComponentCellRenderer;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

public class DestinationAdmin extends AutoOrientationJFrame implements
		ActionListener, ItemListener, ListSelectionListener, TableModelListener {

	/**
	 * These bundles are shared by every instance. destinationAdminBundle supplies the labels shown
	 * in the access combos and also the strings that getType compares against, so both must come
	 * from the same bundle.
	 */
	static SafeResourceBundle destinationAdminBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.config.config");
	static SafeResourceBundle dialogsBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.dialogs.dialogs");
	static SafeResourceBundle swingBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.swing");

	/**
	 * Both formats are passed to UserCache.formatUserGroupDisplay to render column 1 of the member
	 * table. They are set once, by the static initializer below.
	 */
	static String searchResultUserFormat = null;
	static String searchResultGroupFormat = null;

	static {
		// User format fallback chain: the brand bundle key, then the dialogs bundle key, then a
		// literal pattern. At each step an empty string is treated like null. The group format has
		// only the brand key and a literal fallback.
		SafeResourceBundle brandBundle = new SafeResourceBundle(
				"com.sun.im.desktop.brand.brand",
				"com.sun.im.desktop.default.brand.brand");
		searchResultUserFormat = brandBundle
				.getString("messenger.searchresult.format");

		if ((searchResultUserFormat == null)
				|| "".equals(searchResultUserFormat)) {
			searchResultUserFormat = dialogsBundle
					.getString("searchresults_format");
			if ((searchResultUserFormat == null)
					|| "".equals(searchResultUserFormat)) {
				searchResultUserFormat = "{displayname} <${attr:uid}@{domainname}>";
			}
		}

		searchResultGroupFormat = brandBundle
				.getString("messenger.searchresult.group.format");
		if ((searchResultGroupFormat == null)
				|| "".equals(searchResultGroupFormat)) {
			searchResultGroupFormat = "{domainname}/${attr:dn}";
		}
	}

	private Point _frameLocation;
	private iIMTable tblUsers;
	/**
	 * memberList, memberListCheck and memberBox run in parallel: entry n of each is the principal,
	 * its UID and its access combo for table row n. Any insert or removal must touch all three at
	 * the same position, or getValueAt and itemStateChanged pair a combo with the wrong principal.
	 */
	private Vector memberList = new Vector(10); // CollaborationPrincipal Objs.
	private Vector memberListCheck = new Vector(10); // user UIDs (Strings).
	/**
	 * Holds the Conference objects shown in lstDestinations, sorted, so an index from the list
	 * selects the matching element here.
	 */
	private Vector destList = new Vector(10);
	private Vector memberBox = new Vector(10);
	private iIMListModel aclModel;
	/**
	 * Counts of live windows of each kind. They are incremented at the end of a fully built
	 * constructor, decremented in close and read through getNumInstances.
	 */
	private static int _openedManageConf = 0;
	private static int _openedManageNewsConf = 0;
	private iIMListRenderer aclRenderer;
	private NLACLTableModel userTableModel;
	/**
	 * currentConference is the destination whose members are shown. currentAccessList is its
	 * UID-to-Integer privilege map from listPrivileges. That map is edited in place by
	 * itemStateChanged, fillListHack and removeUser, then written back whole by saveAccessControl.
	 */
	private Conference currentConference = null;
	private Map currentAccessList = null;
	private String[] _servers;

	// 0 = news channels, 2 = conference rooms
	private int _type = -1;
	/**
	 * Index of the destination whose unsaved edits are pending; checkSelectionChange saves against
	 * it or restores the selection to it.
	 */
	private int LAST_INDEX = -1;
	/**
	 * The order NONE, READ, WRITE, MANAGE is load-bearing: getIndex, setComboType, the switches in
	 * fillList and saveAccessControl, and the NONE..MANAGE constants all treat index 0 to 3 in
	 * exactly this order.
	 */
	private final String[] defaults = { destinationAdminBundle
			.getString("NONE"), destinationAdminBundle.getString("READ"),
			destinationAdminBundle.getString("WRITE"),
			destinationAdminBundle.getString("MANAGE") };
	private final String[] userAccess = { destinationAdminBundle
			.getString("NONE"), destinationAdminBundle.getString("READ"),
			destinationAdminBundle.getString("WRITE"),
			destinationAdminBundle.getString("MANAGE") };
	/**
	 * These are positions in userAccess and defaults, not conference privilege values.
	 */
	private final static int MANAGE = 3;
	private final static int WRITE = 2;
	private final static int READ = 1;
	private final static int NONE = 0;
	private SymWindow aSymWindow = new SymWindow();
	public static final String ID_DELETE_ME = destinationAdminBundle
			.getString("Are_you_sure_you_want_to_delete_yourself");
	public static final String ID_DELETE_GROUP = destinationAdminBundle
			.getString("deleteGroup");

	/**
	 * Set true in setVisible(true) and cleared in close. A constructor that finds the flag for its
	 * kind already set returns right after registering with ApplicationManager, without building
	 * components, models or listeners.
	 */
	public static boolean TOPIC_ADMIN_OPEN = false;
	public static boolean ROOM_ADMIN_OPEN = false;

	private JFrame _parent = null;
	private JPanel pnlServer = new JPanel();
	private JLabel lblServer = new JLabel();
	private JPanel pnlLists = new JPanel();
	private JPanel pnlCreateConf = new JPanel();
	private JPanel pnlAcl = new JPanel();
	private JPanel pnlNewDelete = new JPanel();
	private JLabel lblAccessList;
	private JScrollPane spnlAccessList = new JScrollPane();
	private JList lstDestinations = new JList();
	private JPanel pnlMembers = new JPanel();
	private JLabel lblMembers;
	private JScrollPane spnlMembers = new JScrollPane();
	private JPanel pnlRoomAdmin = new JPanel();
	private JPanel pnlRoomAccessList = new JPanel();
	private JPanel pnlRoomOptions = new JPanel();
	private JLabel lblDefaultAccess;
	private JLabel lblCreateRoom;
	private JComboBox cmbDefaultAccess = new JComboBox();
	private JPanel pnlBottom = new JPanel();
	private JButton btnDelRoom = new JButton();
	private JButton btnCreate = new JButton();
	private JButton btnAdd = new JButton();
	private JButton btnRemove = new JButton();
	private DialogButtonsPanel pnlButtons;

	public DestinationAdmin(JFrame parent, String[] servers, int type) {
		_parent = parent;
		_servers = servers;
		_frameLocation = parent.getLocation();
		_type = type;
		ApplicationManager.addActiveObject(this);
		if (_type == 0) {
			if (TOPIC_ADMIN_OPEN) {
				return;
			}
		} else {
			if (ROOM_ADMIN_OPEN) {
				return;
			}
		}

		// Forces a heavyweight popup for this combo; the member combos in fillList and
		// fillListHack do the same.
		cmbDefaultAccess.setLightWeightPopupEnabled(false);
		// Order matters here. createTable must run first because initComponents puts tblUsers into
		// the members panel and uses it as a label target. createModels must run after
		// initComponents because filling the list needs the selection listener and aclModel in
		// place.
		createTable();
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		initComponents();
		initTitles();

		iIM.refreshTopics();
		createModels();
		// Only the counter for this window's kind changes, and close() decrements the same one.
		if (_type == 0) {
			_openedManageNewsConf++;
		} else {
			_openedManageConf++;
		}
		// On a non-empty list this selection fires valueChanged, which loads the first
		// destination's members. Apply is then forced off so the window opens with no pending
		// edits.
		setDestinationListSelectedIndex(0);
		pnlButtons.setApplyButtonEnabled(false);
	}

	public DestinationAdmin(JFrame parent, String[] servers, int type,
			Conference selectedRoom) {
		// setSelectedValue fires valueChanged, so the given room's members replace those of index
		// 0 loaded by the delegated constructor.
		this(parent, servers, type);
		lstDestinations.setSelectedValue(selectedRoom, true);
	}

	private JSeparator makeSeparator() {
		JSeparator separator = new JSeparator();
		// Preferred and minimum height are pinned at 2 pixels so layouts keep the separator thin.
		separator.setPreferredSize(new Dimension(0, 2));
		separator.setMinimumSize(new Dimension(0, 2));
		return separator;
	}

	private void initComponents() {
		// REL holds -1, the value of GridBagConstraints.RELATIVE. The local NONE shadows the class
		// constant NONE inside this method.
		int REL=-1;
		int REMAINDER = GridBagConstraints.REMAINDER;
		int HORIZONTAL = GridBagConstraints.HORIZONTAL;
		int BOTH = GridBagConstraints.BOTH;
		int NONE = GridBagConstraints.NONE;

		pnlButtons = new DialogButtonsPanel(this, 15);

		setSize(new Dimension(435, 425));
		setIconImage(SwingImageManager.getAppIcon(this).getImage());

		pnlCreateConf.setLayout(new GridBagLayout());

		pnlAcl.setLayout(new BorderLayout());
		pnlLists.setLayout(new GridBagLayout());

		lblAccessList = SwingUtils.makeLabelItem(destinationAdminBundle,
				"DestinationAdmin_access_list",
				"DestinationAdmin_access_list_M", lstDestinations);
		pnlAcl.add(lblAccessList, BorderLayout.NORTH);

		spnlAccessList.setViewportView(lstDestinations);
		pnlAcl.add(spnlAccessList, BorderLayout.CENTER);

		String btnLabelKey = "DestinationAdmin_createRoom";
		String btnLabel_MKey = "DestinationAdmin_createRoom_M";
		String labelKey = "DestinationAdmin_lblCreateRoom";
		String label_MKey = "DestinationAdmin_lblCreateRoom_M";

		// News channels switch the create button and label to the channel keys; every other type
		// keeps the room keys.
		if (_type == 0) {
			btnLabelKey = "DestinationAdmin_createChannel";
			btnLabel_MKey = "DestinationAdmin_createChannel_M";
			labelKey = "DestinationAdmin_lblCreateChannel";
			label_MKey = "DestinationAdmin_lblCreateChannel_M";
		}
		// When SwingUtils.gotBug4919244 returns true for these two mnemonic keys, the label is
		// built without a mnemonic and only the button keeps one.
		if (SwingUtils.gotBug4919244(destinationAdminBundle, label_MKey,
				btnLabel_MKey)) {
			label_MKey = null;
		}
		SwingUtils.setupButton(btnCreate, destinationAdminBundle, btnLabelKey,
				btnLabel_MKey, null, null);
		// Create is enabled if any one grant holds: room creation for type 2, topic creation for
		// type 0, or admin rights.
		boolean hasPermission = false;
		if ((_type == 2) && UserAccessControl.canCreateRoom()) {
			hasPermission = true;
		}
		if ((_type == 0) && UserAccessControl.canCreateTopic()) {
			hasPermission = true;
		}
		if (UserAccessControl.isAdmin()) {
			hasPermission = true;
		}

		btnCreate.setEnabled(hasPermission);
		lblCreateRoom = SwingUtils.makeLabelItem(destinationAdminBundle,
				labelKey, label_MKey, btnCreate);

		pnlNewDelete.setLayout(new FlowLayout(FlowLayout.LEFT));
		pnlCreateConf.add(pnlAcl,
				new GridBagConstraints(REL, REL, REMAINDER, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, BOTH, new Insets(2, 5, 2, 5),
						0, 0));
		pnlLists.add(pnlCreateConf,
				new GridBagConstraints(REL, REL, REMAINDER, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, BOTH, new Insets(2, 5, 2, 5),
						0, 0));

		btnLabelKey = "DestinationAdmin_deleteRoom";
		btnLabel_MKey = "DestinationAdmin_deleteRoom_M";
		if (_type == 0) {
			btnLabelKey = "DestinationAdmin_deleteChannel";
			btnLabel_MKey = "DestinationAdmin_deleteChannel_M";
		}
		pnlCreateConf
				.add(pnlNewDelete, new GridBagConstraints(REL, REL, 1, 1, 1.0,
						0.0, GridBagConstraints.WEST, NONE, new Insets(4,
								5, 2, 2), 0, 0));
		// Delete, add, remove and default access start disabled; valueChanged enables them once a
		// destination is selected.
		btnDelRoom.setEnabled(false);
		btnAdd.setEnabled(false);
		btnRemove.setEnabled(false);
		cmbDefaultAccess.setEnabled(false);
		SwingUtils.setupButton(btnDelRoom, destinationAdminBundle,
				btnLabelKey, btnLabel_MKey, null, null);
		pnlNewDelete.add(btnCreate);
		pnlNewDelete.add(btnDelRoom);

		
		pnlMembers.setLayout(new BorderLayout());
		lblMembers = SwingUtils.makeLabelItem(destinationAdminBundle,
				"DestinationAdmin_members", "DestinationAdmin_members_M",
				tblUsers);
		pnlMembers.add(lblMembers, BorderLayout.NORTH);

		spnlMembers.setViewportView(tblUsers);
		pnlMembers.add(spnlMembers, BorderLayout.CENTER);

		pnlLists.add(pnlMembers,
				new GridBagConstraints(0, REL, REMAINDER, 1, 1.0, 0.75,
						GridBagConstraints.CENTER, BOTH, new Insets(0, 10, 0,
								10), 0, 0));
		getContentPane().add(pnlLists, BorderLayout.CENTER);

		pnlRoomAdmin.setLayout(new GridBagLayout());

		pnlRoomAccessList.setLayout(new FlowLayout(FlowLayout.LEADING));
		lblDefaultAccess = SwingUtils.makeLabelItem(destinationAdminBundle,"DestinationAdmin_default_access", "DestinationAdmin_default_access_M",cmbDefaultAccess);
		pnlRoomAccessList.add(lblDefaultAccess);
		// The default-access choices are NONE, READ, WRITE and MANAGE.
		for (int i = 0; i < defaults.length; i++) {
			cmbDefaultAccess.addItem(defaults[i]);
		}

		pnlRoomAccessList.add(cmbDefaultAccess);
		SwingUtils.setupButton(btnAdd, destinationAdminBundle, "DestinationAdmin_add",	"DestinationAdmin_add_M", null, null);
		pnlRoomAccessList.add(btnAdd);
		SwingUtils.setupButton(btnRemove, destinationAdminBundle,"DestinationAdmin_remove", "DestinationAdmin_remove_M", null, null);
		pnlRoomAccessList.add(btnRemove);

		pnlRoomAdmin.add(pnlRoomAccessList,
				new GridBagConstraints(REL, 0, REMAINDER, 1, 1.0, 0.0,
						GridBagConstraints.WEST, HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));

		pnlRoomOptions.setLayout(new FlowLayout(FlowLayout.LEADING));

		pnlRoomAdmin.add(pnlRoomOptions,
				new GridBagConstraints(REL, 1, REMAINDER, 1, 1.0, 0.0,
						GridBagConstraints.WEST, HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));

		pnlBottom.setLayout(new GridBagLayout());
		pnlBottom.add(pnlRoomAdmin,
				new GridBagConstraints(REL, 0, REMAINDER, 1, 1.0, 0.0,
						GridBagConstraints.WEST, HORIZONTAL, new Insets(2, 5,
								0, 5), 0, 0));
		pnlBottom.add(pnlButtons, new GridBagConstraints(REL, 1, REMAINDER, 1, 1.0,
				0.0, GridBagConstraints.EAST, HORIZONTAL, new Insets(17, 12,
						12, 12), 0, 0));

		getContentPane().add(pnlBottom, BorderLayout.SOUTH);

		pnlButtons.setDefaultButton(4);

		// removeListeners detaches exactly this set in close, so any listener added here needs a
		// matching removal there.
		addWindowListener(aSymWindow);
		lstDestinations.addListSelectionListener(this);
		btnDelRoom.addActionListener(this);
		btnCreate.addActionListener(this);
		btnAdd.addActionListener(this);
		btnRemove.addActionListener(this);
		cmbDefaultAccess.addItemListener(this);
	}

	private final void initTitles() {
		// Only types 2 and 0 set a title and list label; any other type keeps the text from
		// makeLabelItem and gets no title.
		if (_type == 2) {
			lblAccessList.setText(destinationAdminBundle
					.getString("DestinationAdmin_select_a_conference_room"));
			setTitle(destinationAdminBundle.getString("DestinationAdmin_title"));
		} else if (_type == 0) {
			lblAccessList.setText(destinationAdminBundle
					.getString("DestinationAdmin_select_a_news_channel"));
			setTitle(destinationAdminBundle.getString("DestinationAdmin_title_1"));
		}
	}

	private final void createModels() {
		// aclModel is built over destList itself, so fillDestinationList edits destList and then
		// calls aclModel.changed to make the list repaint.
		aclModel = new iIMListModel(lstDestinations, destList);
		aclRenderer = new iIMListRenderer(aclModel);
		lstDestinations.setCellRenderer(aclRenderer);
		lstDestinations.setModel(aclModel);
		fillDestinationList();
	}

	private final void createTable() {
		tblUsers = new iIMTable();
		userTableModel = new NLACLTableModel();
		tblUsers.setModel(userTableModel);

		// The table is enabled only while it has rows; tableChanged reapplies this after every
		// model change.
		tblUsers.setEnabled(tblUsers.getRowCount() > 0);
		userTableModel.addTableModelListener(this);

		// Column 2 returns the JComboBox objects from memberBox. A JComponent renderer and editor
		// are registered so those combos can be drawn and edited inside the table.
		tblUsers.setDefaultRenderer(JComponent.class, new JComponentCellRenderer());
		tblUsers.setDefaultEditor(JComponent.class, new JComponentCellEditor());

		spnlMembers.setViewportView(tblUsers);

		tblUsers.setSelectionBackground(Color.gray);
		tblUsers.setSelectionForeground(Color.red);
		tblUsers.setCellSelectionEnabled(true);
		tblUsers.getTableHeader().setReorderingAllowed(false);
		tblUsers.setRowHeight(20);

		// Fixed widths of 74, 249 and 150 pixels with headers from the bundle: type icon,
		// formatted user or group name, and access combo.
		iIMUtility.setColumn(tblUsers, 0, false, 74, destinationAdminBundle.getString("Type"));
		iIMUtility.setColumn(tblUsers, 1, false, 249, destinationAdminBundle.getString("User_Group"));
		iIMUtility.setColumn(tblUsers, 2, false, 150, destinationAdminBundle.getString("Access"));
	}

	/**
	 * The model reads the outer vectors directly and holds no copy, so changed must be called
	 * after each vector edit. Column 2 reads memberBox by row; if it has fewer entries than
	 * memberList, Vector.elementAt throws ArrayIndexOutOfBoundsException.
	 */
	private class NLACLTableModel extends AbstractTableModel {
		public final int getRowCount() {
			return memberList.size();
		}

		public final int getColumnCount() {
			return 3;
		}

		public final boolean isCellEditable(int row, int col) {
			// Only the access column accepts edits; the type and name columns are read-only.
			if (col == 2)
				return true;
			return false;
		}

		public final Object getValueAt(int row, int column) {
			CollaborationPrincipal np = (CollaborationPrincipal) memberList
					.elementAt(row);
			if (column == 0) {
				// Groups get the groups icon; every other principal gets the user icon.
				if (np instanceof CollaborationGroup)
					return SwingImageManager.getIcon(
							"/com/meltatra/im/client/images/groups15.png", this);
				else
					return SwingImageManager
							.getIcon("/com/meltatra/im/client/images/sr_active.gif", this);
			} else if (column == 1) {
				return UserCache.formatUserGroupDisplay(np,
						searchResultUserFormat, searchResultGroupFormat);
			} else if (column == 2) {
				return memberBox.elementAt(row);
			}
			return "";
		}

		public final void changed() {
			fireTableDataChanged();
		}
	}

	public void tableChanged(TableModelEvent e) {
		tblUsers.setEnabled(tblUsers.getRowCount() > 0);
	}

	// maps a conference privilege value to an index in userAccess
	private final int getIndex(int value) {
		// Example: value 4 returns index 2 (WRITE) and 30 returns 3 (MANAGE). Every other value,
		// including 1, returns 0 (NONE).
		switch (value) {
		case 2:
			Manager.Out("value = " + value + "return = " + 1);
			return 1;
		case 4:
			Manager.Out("value = " + value + "return = " + 2);
			return 2;
		case 30:
			Manager.Out("value = " + value + "return = " + 3);
			return 3;
		default:
			Manager.Out("value = " + value + "return = " + 0);
			return 0;
		}
	}

	private final void changeServer() {
		// If the user cancels the save prompt, nothing changes. Otherwise the selection is set,
		// titles are reapplied, and the member table and destination list are rebuilt.
		if (!checkSelectionChange()) {
			return;
		}

		setDestinationListSelectedIndex(0);

		initTitles();

		cleanUserList();
		fillDestinationList();
		tblUsers.getSelectionModel().clearSelection();
	}

	/**
	 * Must run before fillMemberList reassigns currentConference, so that a "yes" saves the
	 * conference still shown rather than the newly selected one. On "no" the edits are dropped,
	 * because the new selection rereads privileges. On "cancel" the list goes back to LAST_INDEX
	 * without firing valueChanged again.
	 */
	private final boolean checkSelectionChange() {
		// The prompt appears only while Apply is enabled and the frame is visible, so a hidden
		// frame drops its edits silently. showConfirmDialog returns OK_OPTION (0) for yes. Closing
		// the dialog returns CLOSED_OPTION (-1), which falls through like "no".
		if (pnlButtons.isApplyButtonEnabled() && isVisible()) {
			String msg = destinationAdminBundle
					.getString("Do_you_want_to_save_your_changes_first");
			int x = JOptionPane.showConfirmDialog(this, msg);
			if (x == JOptionPane.OK_OPTION) {
				saveAccessControl(LAST_INDEX);
			} else if (x == JOptionPane.CANCEL_OPTION) {
				lstDestinations.removeListSelectionListener(this);
				lstDestinations.setSelectedIndex(LAST_INDEX);
				lstDestinations.addListSelectionListener(this);
				return false;
			}
		}
		// After any answer but cancel, Apply is cleared and LAST_INDEX moves to the new selection,
		// which becomes the reference for the next switch.
		pnlButtons.setApplyButtonEnabled(false);
		LAST_INDEX = lstDestinations.getSelectedIndex();
		return true;
	}

	private final void fillMemberList() {
		try {

			if (!checkSelectionChange()) {
				return;
			}

			// An empty list, no selection or a null entry each return early and leave the previous
			// table contents in place.
			if (destList.size() == 0)
				return;
			int index = lstDestinations.getSelectedIndex();

			if (index == -1)
				return;
			Conference d = (Conference) destList.elementAt(index);

			if (d == null)
				return;
			Manager.Out("Filing member list for " + d.getDestination());

			currentConference = d;
			currentAccessList = d.listPrivileges();

			fillList();
			// Stops any active cell edit so a combo being edited does not stay attached to a row
			// that now shows another member.
			TableCellEditor e = tblUsers.getCellEditor();
			if (e != null) {
				e.stopCellEditing();
			}
			tblUsers.clearSelection();
			userTableModel.changed();
		} catch (CollaborationException e) {
			// If the privileges cannot be read, no conference is current and the table is emptied,
			// so later saves do nothing.
			currentConference = null;
			cleanUserList();
			e.printStackTrace();
		}
	}

	private final void fillList() {
		try {
			cleanUserList();
			if (currentConference == null) {
				return;
			}

			int tmp = currentConference.getDefaultPrivilege();
			Manager.Out("default access = " + tmp);

			// The listener is detached while the combo is synced to the stored default, so this
			// programmatic selection does not count as an edit or enable Apply. Example: stored 4
			// selects index 2 (WRITE); 1 or any value not listed selects 0.
			cmbDefaultAccess.removeItemListener(this);
			switch (tmp) {
			case 2:
				cmbDefaultAccess.setSelectedIndex(1);
				break;
			case 4:
				cmbDefaultAccess.setSelectedIndex(2);
				break;
			case 30:
				cmbDefaultAccess.setSelectedIndex(3);
				break;
			default:
				cmbDefaultAccess.setSelectedIndex(0);
				break;
			}
			cmbDefaultAccess.addItemListener(this);
			// With no privilege map only the default access is shown and the member table stays
			// empty.
			if (currentAccessList == null) {
				return;
			}
			Iterator i = currentAccessList.keySet().iterator();
			while (i.hasNext()) {
				String uid = (String) i.next();
				// The current user's own entry is left out of the table but stays in
				// currentAccessList, so saving writes it back unchanged.
				if (!CurrentUserManager.isCurrentUserID(uid))
				{
					CollaborationPrincipal principal = UserCache
							.getPrincipal(uid);

					memberList.addElement(principal);
					memberListCheck.addElement(uid);
					JComboBox box = new JComboBox(userAccess);
					box.setLightWeightPopupEnabled(false);
					memberBox.addElement(box);
					// The stored value must be an Integer, or the cast throws ClassCastException.
					// The listener is added only after the index is set, so loading fires no
					// itemStateChanged.
					box.setSelectedIndex(getIndex(((Integer) currentAccessList
							.get(uid)).intValue()));
					box.addItemListener(this);

					Manager.Out("member" + uid + " access = "
							+ currentAccessList.get(uid));
				}
			}
		} catch (CollaborationException e) {
			e.printStackTrace();
		}
	}

	private boolean hasPersmissionToDeleteAll() {
		// Room creation rights are required first. Then every selected conference must grant
		// privilege 30 or the user must be an admin. The loop does not stop at the first failure,
		// and an empty selection passes.
		boolean hasPermission = true;
		if (!UserAccessControl.canCreateRoom()) {
			return false;
		}
		int[] sel = lstDestinations.getSelectedIndices();
		for (int i = 0; i < sel.length; i++) {
			Conference r = (Conference) destList.elementAt(sel[i]);
			if (!UserAccessControl.hasPrivilege(r, 30) && !UserAccessControl.isAdmin()) {
				hasPermission = false;
			}
		}
		return hasPermission;
	}

	private void deleteRoom() {
		if (!hasPersmissionToDeleteAll()) {
			JOptionPane.showMessageDialog(this,
					destinationAdminBundle.getString("DestinationAdmin_insufficient_privileges"));
			return;
		}

		// Both index reads happen before deletion, while destList still holds the old entries the
		// indices refer to.
		int[] sel = lstDestinations.getSelectedIndices();
		int selIndx = lstDestinations.getSelectedIndex();
		if ((_type == 2) && sel != null) {
			for (int i = 0; i < sel.length; i++) {
				Conference r = (Conference) destList.elementAt(sel[i]);
				Manager.Out("DEBUG: DestinationAdmin: deleteRoom(): " + r.getDestination());

				try {
					// A failed unsubscribe is only printed, and deleteManagedRoom still runs for
					// that room.
					RoomManager.unsubscribe(r);
				} catch (CollaborationException ne) {
					System.out.println("DestinationAdmin / deleteRoom():" + ne.getMessage());
				}
				RoomManager.deleteManagedRoom(r);
			}
			cleanUserList();
			fillDestinationList();
			RoomListPanel panel = Communicator.getRoomListPanel();

			if (panel != null) {
				panel.refresh();
			}

			// Example: with five rooms and index 4 selected, deleting it leaves four. Since 4 >=
			// 3, index 3 is selected, which fires valueChanged. When nothing is left, the controls
			// are disabled and the selection is cleared explicitly.
			int listSize = lstDestinations.getModel().getSize();
			if (selIndx >= listSize - 1) {
				lstDestinations.setSelectedIndex(listSize - 1);
			}
			if (listSize == 0) {
				btnDelRoom.setEnabled(false);
				btnAdd.setEnabled(false);
				btnRemove.setEnabled(false);
				cmbDefaultAccess.setEnabled(false);
				lstDestinations.clearSelection();
			}
		}
	}

	protected final void addNewDestination(int dialogType) {
		Manager.Out("DEBUG: started addNewDestination");
		// The privilege check depends on the requested kind; a type other than 0 or 2 skips both
		// checks.
		if (dialogType == 0) {
			if (!UserAccessControl.canCreateTopic()) {
				JOptionPane.showMessageDialog(this, iIM.ID_NO_PRIVILEGE);
				return;
			}
		}else if (dialogType == 2) {
			if (!UserAccessControl.canCreateRoom()) {
				JOptionPane.showMessageDialog(this, iIM.ID_NO_PRIVILEGE);
				return;
			}
		}

		Manager.Out("DEBUG: about to do new AddDestination(this, dialogType);");
		AddDestination addDialog = new AddDestination(this, dialogType);
		// The modal dialog blocks here until closed. Cancel or an empty name returns before
		// anything is created or refreshed.
		addDialog.setModal(true);
		addDialog.setVisible(true);
		Manager.Out("DEBUG: did  AddDestination(this, dialogType);");

		if (!addDialog.hasOkBeenPressed()) {
			return;
		}
		if (addDialog.getDestinationName().equals("")) {
			return;
		}
		if (dialogType == 0) {
			String s = Manager.getValidDestinationName(addDialog.getDestinationName());

			if (!iIM.addTopic(s, addDialog.getServer(), addDialog.getAccess())) {
				return;
			}
			iIM.refreshTopics();
		} else if (dialogType == 2) {
			String name = addDialog.getDestinationName();
			// The existence check uses the name as typed; the room is then created under the name
			// from getValidDestinationName.
			if (RoomManager.roomExists(name)) {
				JOptionPane.showMessageDialog(this,
						swingBundle.getString("BuddyList_Room_already_exists"));

				return;
			}
			iIM.addRoom(Manager.getValidDestinationName(name), addDialog.getServer(),addDialog.getAccess(), addDialog.isShowUserListSelected());
			RoomManager.refreshRooms();
			RoomListPanel panel = Communicator.getRoomListPanel();
			if (panel != null) {
				panel.refresh();
			}
		}
		// After a successful create, the table is cleared, the list is rebuilt and index 0 is
		// selected. That selection fires valueChanged, which loads its members.
		cleanUserList();
		fillDestinationList();
		lstDestinations.setSelectionInterval(0, 0);
	}

	private void deleteTopic() {
		int[] sel = lstDestinations.getSelectedIndices();
		int selIndx = lstDestinations.getSelectedIndex();
		// Only runs when btnDelRoom is enabled, which valueChanged ties to canCreateTopic for this
		// kind. The clean-up and reselection below use the same end-of-list rule as deleteRoom.
		if ((_type == 0) && sel != null) {
			for (int i = 0; i < sel.length; i++) {
				NewsChannel t = (NewsChannel) destList.elementAt(sel[i]);

				Manager.Out("DEBUG: DestinationAdmin: deleteTopic(): "
						+ t.getDestination());

				iIM.deleteTopic(t);
			}
		}
		cleanUserList();
		fillDestinationList();
		iIM.refreshTopics();

		int listSize = lstDestinations.getModel().getSize();
		if (selIndx >= listSize - 1)
			lstDestinations.setSelectedIndex(listSize - 1);
		if (listSize == 0) {
			btnDelRoom.setEnabled(false);
			btnAdd.setEnabled(false);
			btnRemove.setEnabled(false);
			cmbDefaultAccess.setEnabled(false);
			lstDestinations.clearSelection();
		}
	}

	private final void saveAccessControl(int x) {
		try {
			Manager.Out("DEBUG: DestinationAdmin.saveAccessControl()");
			// Apply is turned off first, so it stays off when there is no conference. It is
			// turned back on if saving throws.
			pnlButtons.setApplyButtonEnabled(false);

			if (currentConference == null) {
				return;
			}

			// Combo index to privilege: 1 gives 2, 2 gives 4, 3 gives 30, and index 0 or no
			// selection gives 1. The full map is then sent in one call.
			switch (cmbDefaultAccess.getSelectedIndex()) {
			case 1:
				currentConference.setDefaultPrivilege(2);
				break;
			case 2:
				currentConference.setDefaultPrivilege(4);
				break;
			case 3:
				currentConference.setDefaultPrivilege(30);
				break;
			default:
				currentConference.setDefaultPrivilege(1);
				break;
			}
			currentConference.setPrivileges(currentAccessList);
		} catch (CollaborationException e) {
			// Re-enabling Apply on failure keeps the edits marked unsaved so the user can retry or
			// be prompted on close.
			pnlButtons.setApplyButtonEnabled(true);
			JOptionPane.showMessageDialog(this, e.getMessage());
			e.printStackTrace();
		}
	}

	private final void fillDestinationList() {
		Manager.Out("   DEBUG ADMIN: fillDestinationList");
		// The list is cleared and notified first, so it shows empty even when the manager returns
		// null below.
		destList.removeAllElements();
		aclModel.changed();
		Conference[] d = null;

		if (_type == 0) {
			d = TopicManager.getManagedTopics();
		} else if (_type == 2) {
			// The "*" pattern asks for all managed rooms.
			d = RoomManager.getManagedRooms("*");
		}

		if (d == null)
			return;
		for (int i = 0; i < d.length; i++) {
			destList.addElement(d[i]);
		}
		// Sorting keeps destList in the order the list displays, which every index lookup in this
		// class relies on.
		StringUtility.sort(destList);
		aclModel.changed();
		Manager.Out("   DEBUG ADMIN: finished fillDestinationList() ");
	}

	public final void setDestinationListSelectedIndex(int i) {
		// The list is sorted again so index i refers to sorted order. Selecting fires valueChanged
		// before LAST_INDEX is set to 0. On an empty list nothing is selected and LAST_INDEX
		// becomes -1.
		if (destList.size() != 0) {
			StringUtility.sort(destList);
			lstDestinations.setSelectedIndex(i);
			LAST_INDEX = 0;
		} else {
			LAST_INDEX = -1;
		}
	}

	private final void cleanBoxes() {
		// Each box's listener is removed before the vector is cleared, so a discarded box still
		// held by the table's editor cannot write into currentAccessList.
		for (int i = 0; i < memberBox.size(); i++) {
			JComboBox j = (JComboBox) memberBox.elementAt(i);
			j.removeItemListener(this);
		}
		memberBox.removeAllElements();
	}

	private final void cleanUserList() {
		// All three parallel vectors are cleared together; currentAccessList and currentConference
		// are left as they are.
		memberList.removeAllElements();
		memberListCheck.removeAllElements();
		cleanBoxes();
		tblUsers.clearSelection();
		userTableModel.changed();
	}

	// maps an access label to a conference privilege value
	private final int getType(String value) {
		// Matching is against localized strings, so combo labels must equal these bundle entries.
		// FULL, JOIN and VIEW are also accepted. Example: the WRITE label returns 4; an
		// unrecognised label returns 1.
		if (value.equals(destinationAdminBundle.getString("MANAGE"))
				|| value.equals(destinationAdminBundle.getString("FULL"))) {
			return 30;
		} else if (value.equals(destinationAdminBundle.getString("WRITE"))
				|| value.equals(destinationAdminBundle.getString("JOIN"))
				|| value.equals(destinationAdminBundle.getString("VIEW"))) {
			return 4;
		} else if (value.equals(destinationAdminBundle.getString("READ"))) {
			return 2;
		} else {
			return 1;
		}
	}

	private final void refreshTable() {
		int diff = memberList.size() - memberBox.size();
		// Appends a NONE combo for each memberList row past the end of memberBox, so the box count
		// catches up with the member count. Existing boxes keep their selection.
		int start = memberBox.size();
		for (int i = start; i < memberList.size(); i++) {
			JComboBox box = new JComboBox(userAccess);
			CollaborationPrincipal np = (CollaborationPrincipal) memberList
					.elementAt(i);
			box.setSelectedIndex(0);
			box.addItemListener(this);
			memberBox.addElement(box);
		}
		TableCellEditor e = tblUsers.getCellEditor();
		if (e != null) {
			e.stopCellEditing();
		}
		tblUsers.clearSelection();
		userTableModel.changed();
	}

	@SuppressWarnings("boxing")
	private final void fillListHack() {
		cleanBoxes();
		int access;
		String uid;
		int n;

		// create a combo box for each member, using the UIDs in memberListCheck
		for (n = 0; n < memberList.size(); n++) {
			JComboBox box = new JComboBox(userAccess);
			box.setLightWeightPopupEnabled(false);
			box.addItemListener(this);
			memberBox.addElement(box);
			box.setSelectedIndex(0);

			uid = (String) memberListCheck.elementAt(n);
			if (currentAccessList.containsKey(uid)) {
				access = ((Integer) currentAccessList.get(memberListCheck
						.elementAt(n))).intValue();

				setComboType(box, access);
			} else {
				// A UID missing from the map is added with the value getType returns for the NONE
				// label, which is 1.
				currentAccessList.put(uid, new Integer(getType(userAccess[NONE])));
			}
		} // end for
		TableCellEditor ce = tblUsers.getCellEditor();
		if (ce != null) {
			ce.stopCellEditing();
		}

		tblUsers.clearSelection();
		userTableModel.changed();
	} // end fillListHack

	private final void setComboType(JComboBox cmb, int value) {
		// Reverse of the privilege mapping: 1 selects NONE, 2 READ, 4 WRITE and 30 MANAGE. Any
		// other value selects MANAGE (index 3).
		switch (value) {
		case 1:
			cmb.setSelectedIndex(0);
			break;
		case 2:
			cmb.setSelectedIndex(1);
			break;
		case 4:
			cmb.setSelectedIndex(2);
			break;
		case 30:
			cmb.setSelectedIndex(3);
			break;
		default:
			cmb.setSelectedIndex(3);
			break;
		}
	}

	private final void addUser() {
		Manager.Out("   DEBUG ADMIN: addUser");
		if (destList.size() <= 0) {
			return;
		}

		CollaborationPrincipal[] nu = new CollaborationPrincipal[memberList
				.size()];
		// InviteUsers receives the live member and UID vectors. After the modal dialog closes,
		// memberList is replaced by the dialog's selection and memberListCheck is recomputed from
		// it, which keeps the two aligned.
		Vector userSelection = new Vector(memberList);
		memberList.copyInto(nu);

		InviteUsers iv = new InviteUsers(this, memberList, memberListCheck,
				true);
		SafeResourceBundle userSearchBundle = new SafeResourceBundle(
				"com.meltatra.im.client.swing.dialogs.dialogs");
		iv.setTitle(userSearchBundle.getString("US_title"));
		iv.setLocationRelativeTo(this);
		iv.setModal(true);
		iv.setVisible(true);

		memberList = Manager.getVectorFromArray(iv
				.getUserSelectionList());
		memberListCheck = Manager.getVectorFromArray(UserCache
				.getUIDsFromUsers(memberList));

		// A clicked-button value of 1 marks the result as an edit; fillListHack then rebuilds the
		// combos and adds map entries for new members.
		if (iv.getClickedButton() == 1) {
			pnlButtons.setApplyButtonEnabled(true);
		}

		fillListHack();
		refreshTable();
	}

	private final boolean shouldDeletePrincipal(CollaborationPrincipal np) {

		boolean result = false;

		// Removal without a prompt happens only when the principal is not the current user and
		// ServerGroupManager.isMember is false for the current user and that UID. Otherwise the
		// ID_DELETE_ME confirmation must return OK.
		if ((!CurrentUserManager.isCurrentUserID(np.getUID()))
				&& (!ServerGroupManager.isMember(CurrentUserManager.getCurrentUserID(), np.getUID()))) {
			result = true;
		} else {
			int opt = JOptionPane.showConfirmDialog(this, ID_DELETE_ME);
			if (opt == JOptionPane.OK_OPTION) {
				result = true;
			}
		}

		return result;
	}

	private final void removeUser() {
		Manager.Out("   DEBUG ADMIN: removeUser");
		if (destList.size() <= 0) {
			return;
		}

		int x = tblUsers.getSelectedRow();
		// Requires a selected row within memberList. The map entry and all three parallel vectors
		// are updated for that same row.
		if (x >= 0 && x != memberList.size()) {
			CollaborationPrincipal cp = (CollaborationPrincipal) memberList
					.elementAt(x);

			if (shouldDeletePrincipal(cp)) {
				currentAccessList.remove(cp.getUID());
				memberList.removeElement(cp);
				memberListCheck.removeElement(cp.getUID());
				memberBox.removeElementAt(x);
			}
		} else {
			return;
		}
		userTableModel.changed();
		pnlButtons.setApplyButtonEnabled(true);
	}

	private final void showHelp() {
		if (_type == 0) {
			HelpManager.showHelp("room_topicadmin");
		} else {
			HelpManager.showHelp("room_topicadmin");
		}
	}

	public static int getNumInstances(int type) {
		// Any type other than 0 or 2 reports 0.
		if (type == 0) {
			return _openedManageNewsConf;
		} else if (type == 2) {
			return _openedManageConf;
		}

		return 0;
	}

	@Override
	public void setVisible(boolean b) {
		// Only showing the frame sets the open flag; hiding leaves it set until close clears it.
		if (b == true) {
			if (_type == 0)
				TOPIC_ADMIN_OPEN = true;
			else
				ROOM_ADMIN_OPEN = true;
		}
		super.setVisible(b);
	}

	public void close(boolean validate) {
		// With validate false, or no pending edits, the frame closes without asking. Cancel aborts
		// and keeps the frame and flags as they are.
		if (validate && pnlButtons.isApplyButtonEnabled()) {
			String msg = destinationAdminBundle
					.getString("Do_Yo_Want_To_Save_Your_Changes_Before");
			int x = JOptionPane.showConfirmDialog(this, msg);
			if (x == JOptionPane.OK_OPTION) {
				saveAccessControl(lstDestinations.getSelectedIndex());
			} else if (x == JOptionPane.CANCEL_OPTION) {
				return;
			}
		}
		if (_type == 0)
			TOPIC_ADMIN_OPEN = false;
		else
			ROOM_ADMIN_OPEN = false;

		// Both models are dropped here, so this object must not be reused after close; later calls
		// to fillDestinationList or cleanUserList would throw NullPointerException.
		aclModel = null;
		userTableModel = null;
		cleanBoxes();
		removeListeners();
		ApplicationManager.removeActiveObject(this);
		setVisible(false);
		dispose();
		if (_type == 0) {
			_openedManageNewsConf--;
		} else {
			_openedManageConf--;
		}
		iIM.GarbageCollect();
	}

	private final void removeListeners() {
		lstDestinations.removeListSelectionListener(this);
		btnDelRoom.removeActionListener(this);
		btnCreate.removeActionListener(this);
		btnAdd.removeActionListener(this);
		btnRemove.removeActionListener(this);
		removeWindowListener(aSymWindow);
		cmbDefaultAccess.removeItemListener(this);
	}

	public void actionPerformed(ActionEvent event) {
		// Dialog-panel buttons are recognised by action command and this frame's own buttons by
		// source object. Cancel is checked first.
		Object object = event.getSource();
		String actionCommand = event.getActionCommand();
		if (actionCommand == "cancel") {
			close(true);
		} else if (object == btnDelRoom) {
			if (_type == 2) {
				deleteRoom();
			} else if (_type == 0) {
				deleteTopic();
			}
		} else if (object == btnCreate) {
			Manager.Out("DEBUG: calling addNewDestination");
			addNewDestination(_type);
		} else if (object == btnAdd) {
			addUser();
		} else if (object == btnRemove) {
			removeUser();
		} else if (actionCommand == "apply") {
			int selectedIndex = lstDestinations.getSelectedIndex();
			if (selectedIndex >= 0)
				saveAccessControl(selectedIndex);
		} else if (actionCommand == "ok") {
			// Saving clears Apply before close(true) runs, so close prompts again only if the save
			// failed and turned Apply back on.
			int selectedIndex = lstDestinations.getSelectedIndex();
			if (selectedIndex >= 0)
				saveAccessControl(selectedIndex);
			close(true);
		} else if (actionCommand == "help") {
			showHelp();
		}
	}

	@SuppressWarnings("boxing")
	boolean hasPermissionOnAllSelectedItems(int permission) {
		// Returns true when nothing is selected or the type is neither 0 nor 2. Otherwise every
		// selected destination must grant the given privilege.
		boolean ok = true;
		int[] sel = lstDestinations.getSelectedIndices();
		if ((_type == 0 || _type == 2)
				&& sel != null) {
			for (int i = 0; i < sel.length; i++) {
				Conference c = (Conference) destList.elementAt(sel[i]);
				if (!UserAccessControl.hasPrivilege(c, permission)) {
					ok = false;
				}
			}
		}
		return ok;
	}

	@SuppressWarnings("boxing")
	public void valueChanged(ListSelectionEvent event) {
		// Adjusting events during a drag are ignored, so members load once per finished selection.
		if ((event.getSource() == lstDestinations)
				&& (!event.getValueIsAdjusting())) {

			boolean hasPermission = false;

			if (lstDestinations.getSelectedIndex() == -1) {
				hasPermission = false;
			} else if (_type == 2) {
				hasPermission = UserAccessControl.canCreateRoom();
			} else if (_type == 0) {
				hasPermission = UserAccessControl.canCreateTopic();
			}

			btnDelRoom.setEnabled(hasPermission);

			int[] k = lstDestinations.getSelectedIndices();
			// Add, remove and default access need exactly one selected destination. Delete stays
			// enabled for multiple selections.
			if (k != null && k.length > 1) {
				hasPermission = false;
			}
			btnAdd.setEnabled(hasPermission);
			btnRemove.setEnabled(hasPermission);
			cmbDefaultAccess.setEnabled(hasPermission);

			// Members load only when the first and last selected indices match, which means
			// exactly one row. A multiple selection empties the table instead.
			if ((lstDestinations.getSelectedIndex() != -1)
					&& (lstDestinations.getMinSelectionIndex() == (lstDestinations.getMaxSelectionIndex()))) {
				fillMemberList();
			} else {
				cleanUserList();
			}
		}
	}

	public void itemStateChanged(ItemEvent event) {
		Object o = event.getSource();
		if ((o instanceof JComboBox) || (o instanceof JCheckBox)) {
			// The default-access combo is not in memberBox, so its changes only enable Apply. For
			// a member combo, the selected label is mapped through getType and stored under the
			// principal at that combo's row. A single change fires deselect and select events, and
			// both store the same value.
			if (memberBox.contains(o) && (memberList.size() > 0)) {
				JComboBox b = (JComboBox) o;
				int x = getType((String) b.getSelectedItem());
				CollaborationPrincipal cp = (CollaborationPrincipal) memberList
						.elementAt(memberBox.indexOf(b));

				if (currentConference != null) {
					currentAccessList.put(cp.getUID(), new Integer(x));
				}
			}
			pnlButtons.setApplyButtonEnabled(true);
		}
	}

	class SymWindow extends WindowAdapter {
		/**
		 * Default closing is disabled in the constructor, so the window close button goes through
		 * close(true), and its save prompt can cancel the close.
		 */
		public void windowClosing(WindowEvent event) {
			close(true);
		}
	}
}
