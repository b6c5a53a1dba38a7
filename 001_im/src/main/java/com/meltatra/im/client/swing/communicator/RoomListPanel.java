/*
 * Shows the user's favourite conference rooms in a Swing list and lets the user enter, add, manage
 * or unsubscribe from them. The constructor builds the components, then the list model and
 * renderer, then fills the list with refresh(). That order matters because refresh() does nothing
 * while roomModel is null. Mouse clicks, Enter/Delete keys and button actions all act on the
 * list's single selection through RoomManager and iIM, then call refresh() to rebuild the model
 * from RoomManager.getFavorites(). The panel also listens for user property changes to reload its
 * background texture, and close() detaches those listeners.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.manager.UserPropsManager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.dialogs.AddDestination;
import com.meltatra.im.client.swing.dialogs.AddRoomDialog;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.ImagePaintingViewport;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.util.StringUtility;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RoomListPanel
		extends JPanel
		implements
			MouseListener,
			ActionListener,
			DragSourceListener,
			DragGestureListener,
			PropertyChangeListener {

	/**
	 * Localised strings for tooltips, button settings, dialogs and the placeholder lines shown
	 * when there are no rooms; shared by every instance.
	 */
	static SafeResourceBundle roomListPanelBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.communicator.communicator");
	private iIMListModel roomModel;
	private iIMListRenderer listRenderer;
	/**
	 * Kept in a field so that close() can remove the same listener instance that the constructor
	 * added.
	 */
	private SymKey aSymKey;

	/**
	 * Owning window; it receives selection and menu-state calls and is the parent of the dialogs.
	 */
	Communicator parent;

	/**
	 * Creates new RoomListPanel
	 * 
	 * @param parent
	 */
	public RoomListPanel(Communicator parent) {
		this.parent = parent;

		initComponents();
		aSymKey = new SymKey();
		// Must run before refresh(), which skips all loading while roomModel is still null.
		initRoomModel();
		refresh();
		lstRooms.addKeyListener(aSymKey);

	}

	/**
	 * Construction <br>
	 */
	private void initComponents()
	{
		Insets paddingLeft = new Insets(0, 2, 0, 2);
		
		// An empty bundle string becomes null, so no tooltip is shown rather than an empty one.
		setToolTipText((roomListPanelBundle
				.getString("RoomListPanel_toolTipText").length() != 0) ? roomListPanelBundle
				.getString("RoomListPanel_toolTipText")
				: null);
		setLayout(new GridBagLayout());
		roomScrollPane.setOpaque(true);
		// The viewport must exist before _loadBgTexIcon() below, which sets its icon.
		imagePaintingVP = new ImagePaintingViewport();
		roomScrollPane.setViewport(imagePaintingVP);
		
		_loadBgTexIcon();
		// Each user property change then reloads the texture through propertyChange(); close()
		// removes this registration.
		UserPropsManager.addPropertyChangeListener(this);
		
		roomScrollPane.setToolTipText((roomListPanelBundle
				.getString("JScrollPane1_toolTipText").length() != 0) ? roomListPanelBundle
				.getString("JScrollPane1_toolTipText")
				: null);
		// The scroll pane takes all spare space (weights 1.0, fill BOTH) with a 2-pixel margin on
		// every side.
		add(roomScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(2, 2, 2, 2), 0, 0));
		lstRooms.setToolTipText((roomListPanelBundle
				.getString("lstRooms_toolTipText").length() != 0) ? roomListPanelBundle
				.getString("lstRooms_toolTipText")
				: null);
		roomScrollPane.setViewportView(lstRooms);
		lstRooms.addMouseListener(this);
		
		// Tells the parent on each selection change whether a conference is selected, including
		// when refresh() clears the selection.
		lstRooms.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				if (lstRooms.getSelectedIndex()<0 && lstRooms.isSelectionEmpty()) {
					//No Conference is Selected
					RoomListPanel.this.parent.conferencedeSelected();
				}
				else {
					RoomListPanel.this.parent.conferenceSelected();
				}
			}
		});
	}

	/**
	 * Styles a toolbar button: text below the icon, action command and icon looked up by key, and
	 * tooltip and mnemonic only when their bundle strings are non-empty. The mnemonic is the first
	 * character, so "Manage" gives 'M'. The border stays hidden until mouseEntered paints it.
	 */
	private void commonButtonSetup(JButton button, String actionCommandKey,
			String toolTipKey, String mnemonicKey, String imageName, Insets ins) {
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setVerticalAlignment(SwingConstants.BOTTOM);
		button.setActionCommand(roomListPanelBundle.getString(actionCommandKey));
		String tooltip = roomListPanelBundle.getString(toolTipKey);
		if (tooltip != null && tooltip.length() > 0) {
			button.setToolTipText(tooltip);
		}
		String mnemonic = roomListPanelBundle.getString(mnemonicKey);
		if (mnemonic != null && mnemonic.length() > 0) {
			button.setMnemonic(mnemonic.charAt(0));
		}
		button.setIcon(SwingImageManager.getIcon(imageName, this));
		button.setBorderPainted(false);
		button.setMargin(ins);
		button.setFocusPainted(false);
		button.addActionListener(this);
		button.addMouseListener(this);
	}

	// Drag effects
	public void dragGestureRecognized(DragGestureEvent event) {
		// Takes the selection at the moment the gesture starts; with single selection this array
		// holds at most one value.
		draggedValues = lstRooms.getSelectedValues();
		Transferable transferable = new roomListTransferable(draggedValues);
		event.startDrag(null, transferable, this);
	}

	private Object[] draggedValues;
	
	public void dragEnter(DragSourceDragEvent event) {
	}
	public void dragOver(DragSourceDragEvent event) {
	}

	public void dragExit(DragSourceEvent event) {
	}

	public void dropActionChanged(DragSourceDragEvent event) {
	}

	public void dragDropEnd(DragSourceDropEvent event) {
	}

	public void changeFont() {
		// Font size and colour are reread from the current user properties, and refresh() rebuilds
		// the list so that the renderer's new settings are applied.
		listRenderer.setFontSize(iIMPropsUtil
				.getCommunicatorFontSize(CurrentUserManager
						.getCurrentUserProperties()));
		listRenderer.setFontColor(iIMPropsUtil
				.getCommunicatorFontColor(CurrentUserManager
						.getCurrentUserProperties()));
		refresh();
	}

	private void setBarVisible(boolean visible) {
		toolBar.setVisible(visible);
	}

	/**
	 * Handler to set the toolbar and menu in a disable state
	 */
	public void setToolBarDisable() {
		parent.setRoomMenu();
	}

	/**
	 * Undoes the listener registrations made by this panel so that property changes and input no
	 * longer reach it once it is discarded.
	 */
	public void close() {
		lstRooms.removeKeyListener(aSymKey);
		UserPropsManager.removePropertyChangeListener(this);
		btnManage.removeActionListener(this);
		btnSubscribe.removeActionListener(this);
		btnDelete.removeActionListener(this);
		lstRooms.removeMouseListener(this);
	}
	/**
	 * Handler to set the toolbar and menu in an enabled state
	 */
	public void setToolBarEnable() {
		parent.setRoomListMenu();
	}

	private void initRoomModel() {
		// The model starts with the sorted favourites; the renderer below is built around the same
		// model.
		roomModel = new iIMListModel(lstRooms, StringUtility
				.sort(StringUtility.sort(RoomManager.getFavorites())));
		listRenderer = new iIMListRenderer(roomModel) {
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {

				JComponent comp = null;
				comp = (JComponent) super.getListCellRendererComponent(list,
						value, index, isSelected, cellHasFocus);
				// Only selected rows paint a background, so unselected rows let the viewport's
				// texture show through.
				comp.setOpaque(isSelected);
				return comp;
			}
		};
		listRenderer
				.setFontSize(iIMPropsUtil
						.getCommunicatorFontSize(CurrentUserManager
								.getCurrentUserProperties()));
		listRenderer
				.setFontColor(iIMPropsUtil
						.getCommunicatorFontColor(CurrentUserManager
								.getCurrentUserProperties()));
		lstRooms.setCellRenderer(listRenderer);
		lstRooms.setModel(roomModel);
		// Single selection: each action in this panel works on one selected room.
		lstRooms.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	/**
	 * Reloads the favourite rooms into the list
	 */
	public void refresh() {
		Manager.Out("** Refresh Room List");
		// The subscribe and delete buttons are shown only while contact management is allowed.
		if (Manager.ALLOW_CONTACT_MANAGEMENT) {
			btnSubscribe.setVisible(true);
			btnDelete.setVisible(true);
			
		} else {
			btnSubscribe.setVisible(false);
			btnDelete.setVisible(false);
		}

		if (Manager.ALLOW_ROOM_MANAGEMENT) {
		}
		if (roomModel != null) {
			// iIM.refreshRooms() runs before the favourites are read, so the list is built from
			// what RoomManager holds after that call.
			iIM.refreshRooms();
			Vector v = RoomManager.getFavorites();
			for (int i=0;i<v.size();i++) {
				Conference room = (Conference)v.elementAt(i);
				Manager.Out("RoomListPanel/refresh. Room : "
						+ room.getDestination());
			}
			roomModel.changed(StringUtility.sort(StringUtility.sort(v)));
		
			// With no favourites, the model holds three placeholder strings and the list is
			// cleared and disabled. This keeps those strings from being selected, because the
			// enter and unsubscribe paths cast the selection to Conference.
			if (v.size() == 0) {
				addDefaultText();
				lstRooms.clearSelection();
				lstRooms.setEnabled(false);
			} else {
				lstRooms.setEnabled(true);
				// A selected first row stays selected; otherwise the last visible row is selected.
				// For example, with rows 0–3 visible and row 2 selected, row 3 becomes selected.
				// In single-selection mode the interval replaces the old selection, and an index
				// of -1 (no visible rows) changes nothing.
				if (lstRooms.getSelectedIndex() == 0) {
					lstRooms.addSelectionInterval(0, 0);
				} else {
					lstRooms
							.addSelectionInterval(lstRooms.getLastVisibleIndex(),
									lstRooms.getLastVisibleIndex());
				}
			}
		}

	}

	/**
	 * Method set the newly created conference selected in the conference list.
	 */
	public void setSelectedRoom(Conference room) {
		// Matches rooms by destination string, not by object identity, and stops at the first
		// match. If nothing matches, the selection is left unchanged. room must be non-null.
		for (int i = 0; i < roomModel.getSize(); i++) {
			Conference tmp = (Conference) roomModel.getElementAt(i);
			if (tmp.getDestination().equals(room.getDestination())) {
				lstRooms.setSelectedIndex(i);
				lstRooms.ensureIndexIsVisible(i);
				break;
			}
		}
		lstRooms.repaint();
	}

	public boolean isSelectionEmpty() {
		return lstRooms.isSelectionEmpty();
	}

	public void enterSelectedRoom() {
		// An empty selection is ignored silently here, whereas unsubscribeSelectedRoom() shows a
		// message in that case.
		if (lstRooms.isSelectionEmpty()) {
			return;
		}

		Conference room = (Conference) lstRooms.getSelectedValue();
		if (room == null) {
			return;
		}
		iIM.enterRoom(room);

	}

	/**
	 * gets the room selected in the list and unsubscribe to it.
	 */
	final public void unsubscribeSelectedRoom() {
		if (lstRooms.isSelectionEmpty()) {
			JOptionPane.showMessageDialog(parent,roomListPanelBundle.getString("first_select_a_conference"));
			return;
		}
		int index = lstRooms.getSelectedIndex();
		if (index < 0) {
			return;
		}
		Conference room = (Conference) lstRooms.getSelectedValue();
		int confirmdelete;
		String userdeletemsg = roomListPanelBundle.getString("delete_conf_list_message");
		String titledelete = roomListPanelBundle.getString("Confirm_Delete");
		// Unsubscribes only on Yes. A CollaborationException is only printed and logged, and the
		// list is refreshed anyway.
		confirmdelete = JOptionPane.showConfirmDialog(this, userdeletemsg,
				titledelete, JOptionPane.YES_NO_OPTION);
		if (confirmdelete == JOptionPane.YES_OPTION) {
			try {
				RoomManager.unsubscribe(room);
			} catch (CollaborationException ex) {
				ex.printStackTrace();
				Manager.Out("unsubscribeSelectedRoom: " + ex.getMessage());
			}
		}
		// Runs whether the user answered Yes or No.
		iIM.updateChatRoomModels();
		refresh();
	}

	// this function just allows adding new destinations by a user
	protected final void addNewDestination() {
		// Users without room-creation rights get a message and the dialog never opens.
		if (!UserAccessControl.canCreateRoom()) {
			JOptionPane.showMessageDialog(this, iIM.ID_NO_PRIVILEGE);
			return;
		}
		AddDestination addNewRoomDialog = new AddDestination(parent, 2);
		addNewRoomDialog.setModal(true);
		addNewRoomDialog.setVisible(true);
		// The modal dialog blocks until it is closed; Cancel or an empty name leaves everything
		// unchanged.
		if (!addNewRoomDialog.hasOkBeenPressed()
				|| addNewRoomDialog.getDestinationName().equals("")) {
			return;
		}
		// The entered name passes through Manager.getValidDestinationName before the room is
		// created with the dialog's server, access and user-list choices.
		iIM.addRoom(Manager.getValidDestinationName(addNewRoomDialog
				.getDestinationName()), addNewRoomDialog.getServer(),
				addNewRoomDialog.getAccess(), addNewRoomDialog
						.isShowUserListSelected());
		RoomManager.refreshRooms();

		refresh();
	}

	protected final void manageDestination() {
		// With a selection, the admin view is opened for that conference; otherwise it is opened
		// without one.
		if (lstRooms.getSelectedIndex() != -1)
			iIM.openDestinationAdmin(parent, 2,
					(Conference) lstRooms.getSelectedValue());
		else
			iIM.openDestinationAdmin(parent, 2);
	}

	/**
	 * Enables or disables the room list.
	 */
	public void setListEnable(boolean listEnable) {
		lstRooms.setEnabled(listEnable);
	}

	public JList getlstRooms() {
		return this.lstRooms;

	}

	public void propertyChange(PropertyChangeEvent evt) {
        _loadBgTexIcon();
	}
	
	/**
	 * Reads the texture name from the stored profile properties. The list is opaque only when no
	 * pattern icon is found, so a texture shows through the list whenever there is one. This runs
	 * on every user property change, not only on texture changes.
	 */
	private void _loadBgTexIcon() {
		String name = iIMPropsUtil.getBackgroundTexture(UserPropsManager.loadUserProperties(CurrentUserManager.getCurrentProfile()));
        ImageIcon icon = SwingImageManager.getBgPatternIcon(name);
        imagePaintingVP.setIcon(icon); 
        lstRooms.setOpaque(icon == null);
	}

	/**
	 * These fields are created as the object is built, before the constructor body, so
	 * initComponents() can use them straight away.
	 */
	JScrollPane roomScrollPane = new JScrollPane();
	ImagePaintingViewport imagePaintingVP;
	JList lstRooms = new JList<>();

	JToolBar toolBar = new JToolBar();
	JButton btnSubscribe = new JButton();
	JButton btnDelete = new JButton();
	JButton btnManage = new JButton();
	JButton btnEnter = new JButton();

	/**
	 * Dispatches on the identity of the event source; events from any other source are ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o =e.getSource();
		if (o  == btnManage) {
			manageDestination();
		} else if (o == btnSubscribe) {
			new AddRoomDialog(parent, false);
		} else if (o == btnDelete) {
			unsubscribeSelectedRoom();
		}
	}

	/**
	 * Receives clicks from the list and the buttons. The menu state is reset first. A click on the
	 * empty list asks the user to subscribe, a double or further click enters the selected room,
	 * and a single click refreshes room participants.
	 */
	public void mouseClicked(MouseEvent e) {

		parent.setRoomMenu();
		if (e.getSource() == lstRooms && RoomManager.getFavorites().size() == 0) {
			parent.tellUserToSubscribe(this);
		}
		if (e.getClickCount() > 1) {
			enterSelectedRoom();
		} else {
			RoomManager.refreshRoomParticipants(false);
		}
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	/**
	 * The buttons are borderless (see commonButtonSetup); the border is drawn only while the
	 * pointer is over one.
	 */
	public void mouseEntered(MouseEvent e) {
		if (e.getSource() == btnManage) {
			btnManage.setBorderPainted(true);
		} else if (e.getSource() == btnDelete) {
			btnDelete.setBorderPainted(true);
		} else if (e.getSource() == btnSubscribe) {
			btnSubscribe.setBorderPainted(true);
		}
	}

	public void mouseExited(MouseEvent e) {
		if (e.getSource() == btnManage) {
			btnManage.setBorderPainted(false);
		} else if (e.getSource() == btnDelete) {
			btnDelete.setBorderPainted(false);
		} else if (e.getSource() == btnSubscribe) {
		}
	}

	/**
	 * Swing focus requests complete later, so this may return false even when the list will get
	 * focus.
	 */
	public boolean requestDefaultFocus() {
		lstRooms.requestFocus();
		return lstRooms.hasFocus();
	}
	
	/**
	 * Replaces the model contents with three bundle strings; these are plain strings, not
	 * Conference objects.
	 */
	public void addDefaultText(){
		Vector default_text = new Vector();
		roomListPanelBundle.getString("Empty_Conferences_5");
		default_text.add(roomListPanelBundle.getString("Empty_Conferences_1"));
		default_text.add(roomListPanelBundle.getString("Empty_Conferences_2"));
		default_text.add(roomListPanelBundle.getString("Empty_Conferences_3"));
		roomModel.changed(default_text);
	}

	/**
	 * Keys are ignored while the panel is hidden. Enter enters the selected room, and Delete
	 * unsubscribes it after confirmation.
	 */
	class SymKey extends java.awt.event.KeyAdapter {
		public void keyPressed(KeyEvent event) {
			if (!isVisible()) {
				return;
			}
			if (event.getKeyCode() == KeyEvent.VK_ENTER) {
				enterSelectedRoom();
			} else if (event.getKeyCode() == KeyEvent.VK_DELETE) {
				unsubscribeSelectedRoom();
			}
		}
	}

	/**
	 * A drop target that accepts move actions only. When a drop offers the file-list flavor, it
	 * unsubscribes the currently selected room rather than anything in the dropped data.
	 */
	class roomDropDelTargetListener implements DropTargetListener {
		/** the JList this drop target listener is associated with */
		private JList roomList;

		public roomDropDelTargetListener(JList list) {
			roomList = list;
		}

		public void dragEnter(DropTargetDragEvent event) {
			if (!isDragAcceptable(event)) {
				event.rejectDrag();
			return;
			}
		}

		public void dragExit(DropTargetEvent event) {
		}

		public void dragOver(DropTargetDragEvent event) {
		}

		public void dropActionChanged(DropTargetDragEvent event) {
			if (!isDragAcceptable(event)) {
				event.rejectDrag();
			return;
			}
		}

		public void drop(DropTargetDropEvent event) {
			if (!isDropAcceptable(event)) {
				event.rejectDrop();
				return;
			}

			// Get the transfer which can provide the dropped item data
			event.acceptDrop(DnDConstants.ACTION_MOVE);
			Transferable transferable = event.getTransferable();

			// Get the data formats of the dropped item
			DataFlavor[] flavors = transferable.getTransferDataFlavors();

			// Loop through the flavors
			for (int i = 0; i < flavors.length; i++) {

				DataFlavor flavor = flavors[i];
				Manager.Out("MIME type=" + flavor.getMimeType() + "\n");

				try {

					// Check for file lists specifically
					if (flavor.equals(DataFlavor.javaFileListFlavor)) {
						// Runs once for each matching flavor, and each run asks for its own
						// confirmation.
						unsubscribeSelectedRoom();
					}
				} catch (Exception e) {
					Manager.Out("Error: " + e + "\n");
				}
			} // end for

			// Inform that the drop is complete
			event.dropComplete(true);
		}

		/**
		 * Tests the move bit: COPY_OR_MOVE (3) & MOVE (2) gives 2, so the drag is accepted; COPY
		 * (1) & 2 gives 0, so it is rejected.
		 */
		public boolean isDragAcceptable(DropTargetDragEvent event) {
			// Check if drag has an acceptable action
			return (event.getDropAction() & DnDConstants.ACTION_MOVE) == 0
					? false
					: true;

		}

		public boolean isDropAcceptable(DropTargetDropEvent event) {
			return (event.getDropAction() & DnDConstants.ACTION_MOVE) == 0
					? false
					: true;
		}
	} // end of inner class roomDropDelTargetListener
}
