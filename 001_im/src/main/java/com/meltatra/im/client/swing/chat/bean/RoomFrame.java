/*
 * Runs the chat window: a frame whose content is one RoomViewContainer and whose menu bar sends
 * each command to that container, which acts on its selected room. Every item built by item() has
 * this frame as its ActionListener, and actionPerformed picks the container call by comparing the
 * event source with the stored items. The frame registers itself with ApplicationManager when
 * built and removes itself in close(). The window's close button is routed to the container's
 * close(true). Send and attach are exposed through getters as Action objects that also call the
 * container.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.text.DefaultEditorKit;

/**
 * The chat window: one RoomViewContainer with a tab per room, and the menus that act on the
 * selected room.
 */
public class RoomFrame extends AutoOrientationJFrame implements ActionListener {
	/**
	 * Shared with the chat panel; every menu label and action name here is looked up in it.
	 */
	static SafeResourceBundle chatBundle = Chat.chatPanelBundle;
	/**
	 * Built as field initializers, before the constructor assigns container. The actions read
	 * container only when fired, so this order works.
	 */
	private SendAction sendAction = new SendAction();
	private AttachAction attachAction = new AttachAction();
	private RoomViewContainer container;
	private JMenu mnuTools;
	private JMenuItem miInvite, miSave, miPrint, miCloseTab, miClose, miCopy, miSource, miClear;
	private JMenuItem miSideChat, miAlert, miModerate, miAddContacts, miHelp;
	private JCheckBoxMenuItem miToolBar, miParticipants, miTimeStamp;

	public RoomFrame() {
		setIconImage(SwingImageManager.getAppIcon(this).getImage());
		// Swing does not hide the frame on its own; closing is left to the window listener below.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		container = new RoomViewContainer(this);
		getContentPane().add(container, BorderLayout.CENTER);
		setJMenuBar(createMenus());
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				container.close(true);
			}
		});
		setSize(520, 440);
		// Registered here and removed again in close(); keep the two in step.
		ApplicationManager.addActiveObject(this);
	}

	public RoomViewContainer getRoomViewContainer() {
		return container;
	}

	/**
	 * A null key leaves the item's text unchanged. The same item is returned so that callers can
	 * cast it back, as with the check box items.
	 */
	private JMenuItem item(JMenu m, JMenuItem i, String key) {
		if (key != null)
			i.setText(chatBundle.getString(key));
		i.addActionListener(this);
		m.add(i);
		return i;
	}

	private JMenuBar createMenus() {
		JMenuBar bar = new JMenuBar();
		JMenu mnuFile = new JMenu(chatBundle.getString("RoomFrame_File"));
		miInvite = item(mnuFile, new JMenuItem(), "RoomFrame_Invite");
		miSave = item(mnuFile, new JMenuItem(), "RoomFrame_Save");
		miPrint = item(mnuFile, new JMenuItem(), "Print");
		mnuFile.addSeparator();
		miCloseTab = item(mnuFile, new JMenuItem(), "RoomFrame_Close_Tab");
		miClose = item(mnuFile, new JMenuItem(), "RoomFrame_Close");
		JMenu mnuEdit = new JMenu(chatBundle.getString("RoomFrame_Edit"));
		// Bound to the Swing editor kit's copy action, which copies the selection of the focused
		// text component. It is not added through item(), so actionPerformed never sees it.
		miCopy = new JMenuItem(new DefaultEditorKit.CopyAction());
		miCopy.setText(chatBundle.getString("RoomFrame_Copy"));
		mnuEdit.add(miCopy);
		miSource = item(mnuEdit, new JMenuItem(), "View_Source");
		miClear = item(mnuEdit, new JMenuItem(), "RoomFrame_Clear");
		JMenu mnuView = new JMenu(chatBundle.getString("RoomFrame_View"));
		// Initial states: tool bar and participants shown, time stamps off.
		miToolBar = (JCheckBoxMenuItem)item(mnuView, new JCheckBoxMenuItem("", true), "RoomFrame_ToolBar");
		miParticipants = (JCheckBoxMenuItem)item(mnuView, new JCheckBoxMenuItem("", true), "RoomFrame_Participants");
		miTimeStamp = (JCheckBoxMenuItem)item(mnuView, new JCheckBoxMenuItem("", false), "RoomFrame_TimeStamp");
		mnuTools = new JMenu(chatBundle.getString("RoomFrame_Tools"));
		miSideChat = item(mnuTools, new JMenuItem(), "RoomFrame_Side_Chat");
		miAlert = item(mnuTools, new JMenuItem(), "RoomFrame_Alert");
		miModerate = item(mnuTools, new JMenuItem(), "RoomFrame_Moderate");
		miAddContacts = item(mnuTools, new JMenuItem(), "RoomFrame_Add_Contacts");
		// Adding the action makes a menu item bound to it, so the item follows attachAction's
		// enabled state.
		mnuTools.add(attachAction);
		JMenu mnuHelp = new JMenu(chatBundle.getString("RoomFrame_Help"));
		miHelp = item(mnuHelp, new JMenuItem(), "RoomFrame_Help");
		bar.add(mnuFile);
		bar.add(mnuEdit);
		bar.add(mnuView);
		bar.add(mnuTools);
		bar.add(mnuHelp);
		return bar;
	}

	public SendAction getSendAction() {
		return sendAction;
	}

	public AttachAction getAttachAction() {
		return attachAction;
	}

	/**
	 * Tools act on the selected room, so they follow whether one is selected.
	 */
	public void setToolsMenu(boolean enable) {
		mnuTools.setEnabled(enable);
		// For example, with enable true but no write access, the Tools menu is enabled while
		// Invite stays disabled.
		miInvite.setEnabled(enable && container.hasWriteAccess());
		// Brings the check mark in line with the selected room's own tool bar visibility.
		miToolBar.setSelected(container.isToolBarVisible());
	}

	public void setEditItemsEnabled(boolean b) {
		miCopy.setEnabled(b);
	}

	public void setModeratedMenuItemEnabled(boolean b) {
		miModerate.setEnabled(b);
	}

	public void setModeratedMenuItemText(String s) {
		if (s != null)
			miModerate.setText(s);
	}

	public void flashOnce() {
		// Flashes only while the frame lacks focus.
		if (!isFocused())
			JNILink.flashWindow(this);
	}

	public void close() {
		ApplicationManager.removeActiveObject(this);
		setVisible(false);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		// Sources that match no stored item are ignored. A check box item has already flipped when
		// this runs, so isSelected() gives the new state.
		if (o == miInvite) container.inviteOthers();
		else if (o == miSave) container.save();
		else if (o == miPrint) container.print();
		else if (o == miCloseTab) container.removeTab();
		else if (o == miClose) container.close(true);
		else if (o == miSource) container.viewSource();
		else if (o == miClear) container.clearText();
		else if (o == miToolBar) container.showToolBar(miToolBar.isSelected());
		else if (o == miParticipants) container.showParticipantList(miParticipants.isSelected());
		else if (o == miTimeStamp) container.setShowTimeStamp(miTimeStamp.isSelected());
		else if (o == miSideChat) container.sideChat();
		else if (o == miAlert) container.alert();
		else if (o == miModerate) container.moderate();
		else if (o == miAddContacts) container.addContacts();
		else if (o == miHelp) HelpManager.showHelp("chat");
	}

	public class SendAction extends AbstractAction {
		public SendAction() {
			super(chatBundle.getString("Send"));
			// The key code is the upper-cased first character of the Send_M text, for example 's'
			// gives 'S', which is the same value as VK_S.
			putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(chatBundle.getString("Send_M").charAt(0))));
		}

		public void actionPerformed(ActionEvent e) {
			container.sendMessage();
		}
	}

	public class AttachAction extends AbstractAction {
		public AttachAction() {
			super(chatBundle.getString("RoomFrame_Attach"));
			// Set once from Manager.ALLOW_ATTACHMENTS. The Tools menu item built from this action
			// follows it too.
			setEnabled(Manager.ALLOW_ATTACHMENTS);
		}

		public void actionPerformed(ActionEvent e) {
			container.attach();
		}
	}
}
