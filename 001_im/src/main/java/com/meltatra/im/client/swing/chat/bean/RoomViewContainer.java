/*
 * Hosts the open chat rooms of one frame as tabs, keeping three structures in step: the views
 * vector, the room_ids vector of conference destinations and the tab pane, all indexed the same
 * way. Rooms enter through addNewRoom or addNewChatRoom and leave through removeTab, which closes
 * the whole frame once the last tab goes. Menu and toolbar actions are forwarded to the selected
 * RoomView. RoomView events arrive in newRoomViewEvent and drive tab alerts, title updates, side
 * chats and incoming attachments. Attachments from other users are offered one message at a time,
 * with later ones held in msgQueue.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.AddMsg;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.dialogs.MessageBox;
import com.meltatra.im.client.swing.dialogs.MessageBoxListener;
import com.meltatra.im.client.util.BlinkableJTabbedPane;
import com.meltatra.im.client.util.Orientation;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.StickyFileChooser;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the main container for showing the conversation transcript
 * panel, participant list and the editor
 */
public class RoomViewContainer
extends JPanel
implements RoomViewUIListener,
ChangeListener,
ActionListener {
	
		/**
		 * Resource bundle shared with Chat for the prompts, titles and labels shown here.
		 */
		static SafeResourceBundle chatPanelBundle = Chat.chatPanelBundle;
		
		/**
		 * RoomView at each tab index; room_ids holds that room's conference destination at the
		 * same index, so both must be added and removed together with the tab.
		 */
		private Vector views = new Vector(5);
		private Vector room_ids = new Vector(5);
		private JFrame _parentFrame;
		private RoomFrame _roomFrame;
		private final int NUM_TITLE = 3;
		
		/**
		 * Attachment messages that arrived while MESSAGE_OPEN was set; checkMessageQueue drains
		 * them oldest first.
		 */
		public Vector msgQueue = new Vector(2);
		/**
		 * True while handleAttachment is offering a message through queueEmbeddedFile; new
		 * attachments then go to msgQueue instead.
		 */
		public boolean MESSAGE_OPEN = false;
		BlinkableJTabbedPane tabs;
		
		/**
		 * frame must be a RoomFrame, since it is cast here and later used for menus, flashing and
		 * closing.
		 */
		public RoomViewContainer(JFrame frame) {
			_parentFrame = frame;
			_roomFrame = (RoomFrame)frame;
			initComponents();
		}
		
		private void initComponents() {
			tabs = new BlinkableJTabbedPane();
			tabs.getAccessibleContext().setAccessibleDescription(chatPanelBundle.getString("Tabs_labelled_With_Room_Names"));
			setLayout(new BorderLayout(0, 0));
			setSize(405, 270);
			add("Center", tabs);
			// The container listens to its own tabs so stateChanged can refresh titles, menus and
			// the default button on every switch.
			tabs.addChangeListener(this);
			Orientation.apply(this);
		}
		
		public RoomFrame getRoomFrame() {
			return _roomFrame;
		}
		
		/**
		 * An unknown room id is ignored; otherwise the tab and frame titles are re-read from the
		 * view after the invite list is set.
		 */
		public void setInviteList(CollaborationPrincipal[] inv, String roomid) {
			int n = room_ids.indexOf(roomid);
			if (n < 0)
				return;
			RoomView v = (RoomView)views.elementAt(n);
			v.setInviteList(inv);
			updateTabAt(n);
		}
		
		/**
		 * rid must be an open room's destination, because the lookup returns null for any other id
		 * and the call on v then fails.
		 */
		public void showInviteMsg(String rid, Message m) throws CollaborationException {
			RoomView v = getRoomViewFromConfID(rid);
			v.showInviteMsg(m);
		}
		
		// get panel from its conference ID
		private RoomView getRoomViewFromConfID(String confAddress) {
			int n = room_ids.indexOf(confAddress);
			if (n < 0)
				return null;
			return (RoomView)views.elementAt(n);
		}
		
		// Get currently selected panel
		private RoomView getSelectedRoomView() {
			// Relies on the tab index matching the views index.
			int sel = tabs.getSelectedIndex();
			if (sel < 0)
				return null;
			RoomView pnl =  (RoomView)views.elementAt(sel);
			return pnl;
		}
		
		// Set title of the frame
		private void setRoomFrameTitle(String title) {
			_parentFrame.setTitle(title);
			_parentFrame.getAccessibleContext().setAccessibleDescription(title);
			this.getAccessibleContext().setAccessibleDescription(title);
		}
		
		/**
		 * The view is registered in views, room_ids and the tab pane before init runs, so lookups
		 * by destination or tab index already find it.
		 */
		public void addNewRoom(Conference conf, boolean is_conf, Message inviteMsg)
		throws CollaborationException {
			Manager.Out("RoomViewContainer.addNewRoom() called: " + conf.getDestination());
			RoomView rv = new RoomView(_parentFrame, this, conf, is_conf, inviteMsg);
			rv.addRoomViewUIListener(this);
			String title = rv.getRoomTitle();
			views.addElement(rv);
			room_ids.addElement(conf.getDestination());
			tabs.addTab(title,rv);
			setRoomFrameTitle(title);
			setVisible(true);
			_parentFrame.setVisible(true);
			rv.init();
		}
		
		public void addNewRoom(Conference conf, boolean is_conf) throws CollaborationException {
			addNewRoom(conf, is_conf, null);
		}
		
		
		// Create default
		public Conference addNewChatRoom(String server, boolean is_conf) throws CollaborationException {
			// A null conference makes RoomView create one, and its destination is read back
			// afterwards to index the room. Unlike addNewRoom, the frame title is left unchanged.
			RoomView rv = new RoomView(_parentFrame, this, null, is_conf, null);
			rv.addRoomViewUIListener(this);
			Conference conf = rv.getConference();
			String title = rv.getRoomTitle();
			views.addElement(rv);
			room_ids.addElement(conf.getDestination());
			tabs.addTab(title,rv);
			setVisible(true);
			_parentFrame.setVisible(true);
			rv.init();
			return conf;
		}
		
		
		public Vector getRoomViews() {
			return views;
		}
		
		/**
		 * Same lookup as getSelectedRoomView, made public; null when no tab is selected.
		 */
		public RoomView getActiveRoomView() {
			if(tabs.getSelectedIndex() > -1) {
				return (RoomView)views.get(tabs.getSelectedIndex());
			} else {
				return null;
			}
		}
		
		/**
		 * Shows the status text in every open room, not only the selected one.
		 */
		public void localStatusMessage(String msg) {
			for (int i=0; i < views.size(); i++) {
				RoomView pnl = (RoomView)views.elementAt(i);
				pnl.displayMessage(msg);
			}
		}
		
		public void setRoomFocus(String id) {
			int n = room_ids.indexOf(id);
			if (n < 0)
				return;
			tabs.setSelectedIndex(n);
		}
		
		/**
		 * Casts the selected tab to RoomView, so every tab must hold one.
		 */
		public void setblinkActiveView(boolean blink){
			if(tabs.getSelectedIndex() > -1) {
				((RoomView)  tabs.getComponentAt(tabs.getSelectedIndex())).setBlink(blink);
			}
		}
		
		/**
		 * Returns true when the panel is not hosted here, treating it as already gone. A No answer
		 * to the typing prompt returns false and leaves the tab open.
		 */
		public boolean removeTab(RoomView pnl) {
			int index = views.indexOf(pnl);
			Manager.Out("RoomViewContainer.removeTab(): About to remove tab: " + index);
			if (index < 0) {
				return true;
			}
			if (pnl.isSomeoneElseThanMeTyping()) {
				int n = JOptionPane.showConfirmDialog(this, chatPanelBundle.getString("A_user_may_still_be_typing"), chatPanelBundle.getString("User_Still_Typing"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
				if(n == JOptionPane.NO_OPTION) {
					Manager.Out("RoomViewContainer: NO_OPTION chosen");
					return false;
				}
			}
			
			// The view is closed first, then the tab and both vectors drop the same index, which
			// keeps them aligned.
			pnl.close();
			tabs.removeTabAt(index);
			views.removeElementAt(index);
			room_ids.removeElementAt(index);
			// Removing the last room closes the frame through close(false), which finds no views
			// and only hides and releases the frame.
			if (views.size() < 1) {
				close(false);
			}
			// The Enter key then goes to the default button of whichever tab became selected.
			if(tabs.getSelectedComponent() instanceof RoomView) {
				RoomView rv = (RoomView) tabs.getSelectedComponent();
				_parentFrame.getRootPane().setDefaultButton(rv.getRoomEditorViewContainer().getDefaultButton());
			}
			
			return true;
		}
		
		private final void updateSelectedTab() {
			int index = tabs.getSelectedIndex();
			if (index < 0)
				return;
			updateTabAt(index);
		}
		
		private final void updateTabAt(int index) {
			// No-op while the container is hidden or the index is outside views; any exception is
			// logged instead of thrown.
			try {
				if (!this.isVisible())
					return;
				if (index < 0)
					return;
				RoomView pnl = null;
				if (index < views.size())
					pnl = (RoomView)views.elementAt(index);
				if (pnl == null)
					return;
				String title = pnl.getRoomTitle();
				tabs.setTitleAt(index, title);
				setRoomFrameTitle(title);
			} catch(Exception e) {
				Manager.Out("Exception e:" + e);
			}
		}
		
		/**
		 * rv must be hosted here, because index -1 makes getTitleAt fail. The moderated suffix
		 * goes on the tab only when the chat-tab property is set, and on the frame only when rv is
		 * the selected tab.
		 */
		public final void changeModeratedTabTitleOn(RoomView rv) {
			int index = views.indexOf(rv);
			StringBuffer title = new StringBuffer(_parentFrame.getTitle());
			StringBuffer tabTitle = new StringBuffer(tabs.getTitleAt(index));
			title.append(chatPanelBundle.getString("ChatFrame_Moderated"));
			tabTitle.append(chatPanelBundle.getString("ChatFrame_Moderated"));
			if(iIMPropsUtil.getChatTab((CurrentUserManager.getCurrentUserProperties()))) {
				tabs.setTitleAt(index, tabTitle.toString());
			}
			
			if(index == tabs.getSelectedIndex()) {
				setRoomFrameTitle(title.toString());
			}
		}
		
		/**
		 * Resets the tab and frame titles to the bare conference destination, under the same
		 * property and selection checks as changeModeratedTabTitleOn.
		 */
		public final void changeModeratedTabTitleOff(Conference r, RoomView rv) {
			int index = views.indexOf(rv);
			String title = r.getDestination();
			String tabTitle = r.getDestination();
			if(iIMPropsUtil.getChatTab((CurrentUserManager.getCurrentUserProperties()))) {
				tabs.setTitleAt(index,tabTitle);
			}
			if(index == tabs.getSelectedIndex()) {
				setRoomFrameTitle(title);
			}
		}
		
		
		
		public synchronized boolean close(boolean validate) {
			// usually all sessions are closed explicitly. If the last one gets closed,
			// then make a call to close actual Frame also.
			Manager.Out("   DEBUG CHAT: Closing Chat Frame", true);
			// The confirm dialog appears only when validate is set and at least two rooms are
			// open; a single room closes without asking.
			if (validate  && views.size() > 1) {
				String msg = chatPanelBundle.getString("Are_you_sure_you_want_to_close_all_chat");
				String title = chatPanelBundle.getString("Close_All_Sessions");
				
				int op = JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION);
				if (op != JOptionPane.YES_OPTION) // user choose to not close
					return false;
				// message already confirmed. Don't ask again.
				validate = false;
			}
			if(views.size() >= 1) {
				// Iterates over a copy because removeTab shrinks views. When removeTab drops the
				// last room it calls close(false) re-entrantly, which the synchronized monitor
				// allows on the same thread.
				RoomView[] tmp = new RoomView[views.size()];
				views.copyInto(tmp);
				for (int n=0; n < tmp.length; n++) {
					RoomView p = tmp[n];
					removeTab(p);
				}
				tmp = null;
				// Stops here if removeTab left any room in place, for example after a No at the
				// typing prompt.
				if (views.size() > 0)
					return false;
				views.removeAllElements();
				room_ids.removeAllElements();
			}
			setVisible(false);
			_parentFrame.setVisible(false);
			ApplicationManager.removeActiveObject(_parentFrame);
			
			// The RoomFrame itself is closed only when the chat-tab property is off; otherwise the
			// frame is just hidden.
			if(!(iIMPropsUtil.getChatTab((CurrentUserManager.getCurrentUserProperties())))) {
				_roomFrame.close();
			}
			return true;
		}
		
		/**
		 * Resolves the ids through UserCache and starts a new chat with them; a null result or a
		 * CollaborationException ends without a chat.
		 */
		private final void handleChat(String[] uids) {
			try {
				CollaborationPrincipal[] nu = UserCache.getPrincipal(uids);
				if (nu == null)
					return;
				iIM._chat.startNewChat(nu);
			}catch(CollaborationException e){
				e.printStackTrace();
				Manager.Out("Exception e:" + e);
			}
		}
		
		
		private final void handleAlert(String[] uids) {
			CollaborationPrincipal[] nu = UserCache.getPrincipal(uids);
			if (nu == null)
				return;
			// The dialog gets the chosen users and every buddy-list user, both converted to
			// Vectors.
			CollaborationPrincipal[] allUsers =  UserCache.getPrincipal(BuddyListManager.getAllElementsIDs());
			new AddMsg(Manager.getVectorFromArray(nu), Manager.getVectorFromArray(allUsers), 1);
		}
		
		public void actionPerformed(java.awt.event.ActionEvent ev) {
			String actionCommand = ev.getActionCommand();
			// Commands are compared with ==, so they match only when the event carries the same
			// String instances as these literals.
			if (actionCommand == "cancel") {
				this.close(true);
			} else if(actionCommand == "help") {
				HelpManager.showHelp("chat");
			}
		}
		
		/**
		 * This and the following action methods forward to the selected RoomView. With no tab
		 * selected the actions do nothing, and the queries return false or null.
		 */
		public void sendMessage() {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				pnl.sendMessage();
			}
		}
		
		public void inviteOthers()  {
			try {
				RoomView pnl = this.getSelectedRoomView();
				if(pnl != null) {
					pnl.showInviteDialog();
				}
			} catch (CollaborationException e) {
				Manager.Out("Exception e:" + e);
			}
		}
		
		public void save()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				pnl.save();
			}
		}
		
		public void print()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				pnl.print();
			}
		}
		
		public void viewSource() {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				pnl.viewSource();
			}
		}
		
		public void sideChat()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				pnl.handleChat();
			}
		}
		
		public void alert()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				pnl.handleAlert();
			}
		}
		
		public boolean hasWriteAccess()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				return pnl.hasWriteAccess();
			} else {
				return false;
			}
		}
		
		public boolean isModetared()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				return pnl.isModetared();
			} else {
				return false;
			}
		}
		
		/**
		 * Closes the selected tab, and returns false when none is selected, whereas
		 * removeTab(RoomView) returns true for a panel it does not host.
		 */
		public boolean removeTab()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				return removeTab(pnl);
			} else {
				return false;
			}
		}
		
		public boolean isToolBarVisible()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				return pnl.isToolBarVisible();
			} else {
				return false;
			}
		}
		
		
		public boolean isModerateEnabled()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				return pnl.isModerateEnabled();
			} else {
				return false;
			}
		}
		
		public String getModerateText()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				return pnl.getModeratedText();
			} else {
				return null;
			}
		}
		
		public void showToolBar(boolean b)  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				pnl.showToolBar(b);
			}
		}
		
		public void showParticipantList(boolean b)  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				pnl.showParticipantList(b);
			}
		}
		
		public void moderate()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				pnl.moderate();
			}
		}
		
		public void clearText()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				pnl.clearText();
			}
		}
		
		public boolean isSelected()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				return pnl.isSelected();
			} else {
				return false;
			}
		}
		
		public void addContacts()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				pnl.addContacts();
			}
		}
		
		public void attach()  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				pnl.attach();
			}
		}
		
		public void setShowTimeStamp(boolean b)  {
			RoomView pnl = this.getSelectedRoomView();
			if(pnl != null) {
				pnl.setShowTimeStamp(b);
			}
		}
		
		
		
		
		/**
		 * On each tab switch, refreshes the titles and enables the tools menu from the new view's
		 * isSelected. It disables the edit items, moves focus, and rebinds the default button and
		 * moderate menu item to the new RoomView.
		 */
		public void stateChanged(ChangeEvent event) {
			updateSelectedTab();
			boolean enable = isSelected();
			_roomFrame.setToolsMenu(enable);
			_roomFrame.setEditItemsEnabled(false);
			
			if(tabs.getSelectedComponent()  instanceof JComponent) {
				((JComponent)tabs.getSelectedComponent()).requestDefaultFocus();
				if(tabs.getSelectedComponent() instanceof RoomView) {
					RoomView rv = (RoomView) tabs.getSelectedComponent();
					_parentFrame.getRootPane().setDefaultButton(rv.getRoomEditorViewContainer().getDefaultButton());
					_roomFrame.setModeratedMenuItemEnabled( isModerateEnabled());
					_roomFrame.setModeratedMenuItemText(getModerateText());
				}
			}
		}
		
		public void  newRoomViewEvent(RoomViewUIEvent ev) {
			// Type codes: 0 clears and 1 sets the tab alert, and 1 also flashes the frame. 2
			// closes the tab, 3 refreshes the title of the room given by id, and 5 and 6 act on
			// the event's user list. 7 handles an attachment when attachments are allowed; other
			// codes are ignored.
			switch(ev.getType()) {
				case 0:
					tabs.setAlertAt(tabs.indexOfComponent((RoomView)ev.getSource()),false);
					break;
				case 1:
					tabs.setAlertAt(tabs.indexOfComponent((RoomView)ev.getSource()),true);
					_roomFrame.flashOnce();
					break;
				case 2:
					removeTab((RoomView)ev.getSource());
					break;
				case 3:
					int n = room_ids.indexOf(ev.getRoomId());
					if (n < 0)
						return;
					updateTabAt(n);
					break;
				case 5:
					handleChat(ev.getUserList());
					break;
				case 6:
					handleAlert(ev.getUserList());
					break;
				case 7:
					if(Manager.ALLOW_ATTACHMENTS)
						handleAttachment((Message)ev.getMsgObject());
					break;
				default:
					break;
			}
		}
		
		/**
		 * Only messages with more than one part, from someone other than the current user, are
		 * handled. MESSAGE_OPEN guards re-entry: while a message is being offered, new ones are
		 * queued, and queueEmbeddedFile drains the queue before the flag clears. Exceptions are
		 * logged.
		 */
		private final synchronized void handleAttachment(Message m) {
			try {
				MessagePart[] mp = m.getParts();
				if (mp.length > 1 && ! CurrentUserManager.isCurrentUserID(m.getOriginator()) ) {
					Manager.Out("   DEBUG CHAT: handleAttachment ", true);
					if(MESSAGE_OPEN) {
						msgQueue.addElement(m);
					} else {
						MESSAGE_OPEN = true;
						queueEmbeddedFile(m);
						MESSAGE_OPEN = false;
					}
				}
			} catch(Exception e) {
				Manager.Out("Exception e:" + e);
			}
		}
		
		
		
		/**
		 * Offers each part after the text as a file, then the next queued message.
		 */
		public final void queueEmbeddedFile(Message msg) throws Exception{
			// Part 0 is skipped; each later part is offered under its content name, and then the
			// next queued message is started.
			MessagePart[] mp = msg.getParts();
			CollaborationPrincipal cp = UserCache.getPrincipal(msg.getOriginator());
			for (int i = 1; i < mp.length; i++)
				handleEmbeddedFile(mp[i].getContentName(), mp[i].getBytes(null), cp);
			checkMessageQueue();
		}
		
		public final synchronized void checkMessageQueue() {
			try {
				// The head is removed before processing, so the recursion through
				// queueEmbeddedFile takes each message once and ends on an empty queue. A failure
				// is logged and leaves later messages queued.
				if( msgQueue.size() == 0) {
					return;
				}
				Message m = (Message)msgQueue.firstElement();
				msgQueue.removeElementAt(0);
				queueEmbeddedFile(m);
			} catch(Exception e) {
				Manager.Out("Exception e:" + e);
			}
		}
		
		
		/**
		 * Keeps one file's name and bytes for the prompt's callback.
		 */
		class MessageBoxListenerImpl implements MessageBoxListener {
			String file; byte[] content;
			
			public MessageBoxListenerImpl(String file, byte[]content) {
				this.file = file;
				this.content = content;
			}
			public boolean actionPerformed(int op) {
				// op 0 launches the file and falls back to a save dialog if launching throws; op 1
				// saves, and any other op returns true. A cancelled save returns false.
				if (op == 0) {
					try {
						Manager.launchFile(file, content);
					} catch (Exception x) {
						javax.swing.JOptionPane.showMessageDialog(_parentFrame, chatPanelBundle.getString("Could_not_open_attachment"));
						Manager.Out(x.getMessage());
						return saveEmbeddedFile(file, content);
					}
				} else if (op == 1) {
					return saveEmbeddedFile(file, content);
				}
				return true;
			}
		}
		
		public final  void handleEmbeddedFile(String fname, byte[] content, CollaborationPrincipal cp) {
			Manager.Out("   DEBUG CHAT: handleEmbeddedFile ");
			
			// Both texts substitute the sender's display name for __MACRO__, and the message then
			// gets the file name for __MACRO1__.
			String msg = StringUtility.substitute(chatPanelBundle.getString("You_have_been_sent_the_file"), "__MACRO__", cp.getDisplayName());
			
			String title = StringUtility.substitute(chatPanelBundle.getString("Received_a_file_from_"), "__MACRO__", cp.getDisplayName());
			String save = chatPanelBundle.getString("Save");
			String ignore = chatPanelBundle.getString("Ignore");
			String open = chatPanelBundle.getString("Open");
			MessageBox mb = null;
			// Brings the frame forward and places the box at this container's location.
			_parentFrame.toFront();
			java.awt.Point p = getLocation();
			MessageBoxListenerImpl msgBoxListener = new MessageBoxListenerImpl(fname, content);
			
			// The open button is offered only for launchable file names; otherwise null is passed
			// in its place.
			if (Manager.isFileLaunchable(fname)) {
				mb = new MessageBox(_parentFrame, p, title, StringUtility.substitute(msg, "__MACRO1__",  fname), open, save, ignore, true, msgBoxListener);
			} else {
				mb = new MessageBox(_parentFrame, p, title, StringUtility.substitute(msg, "__MACRO1__",  fname), null, save, ignore, true, msgBoxListener);
			}
		}
		
		
		public final boolean saveEmbeddedFile(String fname, byte[] content) {
			Manager.Out("   DEBUG CHAT: save Embedded file");
			
			// A cancelled chooser returns null, so nothing is written and false is returned.
			File f = StickyFileChooser.chooseSaveFile(_parentFrame,fname,null,null);
			if (f == null)
				return false;
			FileUtility.save(f, content);
			return true;
		}
		
	}
