/*
 * Implements one conversation tab: an HTML transcript, a participant list, a tool bar and a
 * compose editor, all tied to one Conference. The constructor takes an existing conference or
 * creates a private room with this view as its listener. init() must then run to accept the
 * invitation or join, fill the participant list and read the moderation state. Conference
 * callbacks are re-posted with invokeLater, and append() re-posts itself when called off the event
 * thread. Text to send comes back from the editor as a send event and goes out with any pending
 * files as one message. Changes meant for the container leave through fire() as RoomViewUIEvents
 * with integer types, and close() leaves the conference and detaches the listeners.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.EmoticonsManager;
import com.meltatra.im.client.manager.MBeanManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.StickyFileChooser;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.desktop.MessengerItemListener;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.HtmlUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * One conversation, a tab of the RoomFrame: the transcript, the participants and the compose
 * area. It is the listener of its conference and reports to its container by RoomViewUIEvents.
 */
public class RoomView extends JPanel implements RoomViewBean, MessengerContainer,
		RoomEditorUIListener, ConferenceListener, ActionListener {
	/**
	 * Same bundle the RoomFrame uses.
	 */
	static SafeResourceBundle chatBundle = Chat.chatPanelBundle;
	private JFrame _frame;
	private RoomViewContainer _container;
	private Conference _conf;
	/**
	 * True for a named room, false for a private chat. It decides whether init joins, how the
	 * title is built, and whether write access and moderation apply.
	 */
	private boolean _isConf;
	/**
	 * When this is an InviteMessage, init accepts it instead of joining.
	 */
	private Message _inviteMsg;
	/**
	 * Listeners for fire(). addRoomViewUIListener skips duplicates, and close empties the vector.
	 */
	private Vector listeners = new Vector(2);
	/**
	 * Parallel to beanListeners: element i there is the listener that factory i here returned.
	 * close relies on the matching indexes to remove each one from its factory.
	 */
	private Vector beanFactories = new Vector(2);
	private Vector beanListeners = new Vector(2);
	/**
	 * Read when each line is appended, so toggling it affects only lines added afterwards.
	 */
	private boolean showTimeStamp = false;
	private boolean serverArchive = false;
	/**
	 * True while the room's default privilege is READ. It is set in init and flipped by moderate.
	 */
	private boolean moderated = false;
	/**
	 * Cleared by close and reported by isSelected.
	 */
	private boolean active = true;

	private JEditorPane txtTranscript = new JEditorPane();
	private HTMLEditorKit kit = new HTMLEditorKit();
	private JList lstUsers = new JList();
	/**
	 * The renderer asks this model for each row's icon by index.
	 */
	private RoomUserListModel userModel = new RoomUserListModel(lstUsers);
	private JScrollPane scrUsers = new JScrollPane(lstUsers);
	private JSplitPane splitTop;
	private JToolBar toolBar = new JToolBar();
	private JButton btnInvite = new JButton(), btnChat = new JButton(), btnAlert = new JButton(),
			btnAttach = new JButton();
	private RoomEditorViewContainer _editor;

	/**
	 * A null conference sets up a new private one with this view as its listener.
	 */
	public RoomView(JFrame frame, RoomViewContainer c, Conference conf, boolean isConf, Message inviteMsg)
			throws CollaborationException {
		_frame = frame;
		_container = c;
		_isConf = isConf;
		_inviteMsg = inviteMsg;
		// A private room is created when no conference is given. A null result throws, so a built
		// view always has a conference.
		if (conf == null) {
			conf = RoomManager.createPrivateRoom(this);
			if (conf == null)
				throw new CollaborationException("Could not set up the conversation");
		}
		_conf = conf;
		initComponents();
	}

	private void initComponents() {
		setLayout(new BorderLayout());
		txtTranscript.setEditorKit(kit);
		txtTranscript.setEditable(false);
		// Starts with an empty body so that append can insert at the end. clearText resets to the
		// same markup.
		txtTranscript.setText("<html><body></body></html>");
		lstUsers.setModel(userModel);
		lstUsers.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				JLabel l = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				l.setIcon(userModel.getIcon(index));
				return l;
			}
		});
		String[] keys = { "RoomFrame_Invite", "RoomFrame_Side_Chat", "RoomFrame_Alert", "RoomFrame_Attach" };
		JButton[] b = { btnInvite, btnChat, btnAlert, btnAttach };
		// keys and b are parallel: button b[i] gets the label keys[i].
		for (int i = 0; i < b.length; i++) {
			b[i].setText(chatBundle.getString(keys[i]));
			// Not focusable, so clicking a button leaves keyboard focus where it was.
			b[i].setFocusable(false);
			b[i].addActionListener(this);
			toolBar.add(b[i]);
		}
		toolBar.setFloatable(false);
		btnAttach.setEnabled(Manager.ALLOW_ATTACHMENTS);
		// Bean toggles go after the four fixed buttons.
		addBeanItems();
		splitTop = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(txtTranscript), scrUsers);
		// The transcript takes 80% of extra width. The vertical split below gives the upper part
		// 75% of extra height.
		splitTop.setResizeWeight(0.8);
		_editor = new RoomEditorViewContainer(_frame, this);
		// Send requests from the editor reach this view through newRoomEditorEvent.
		_editor.getEditorBean().addRoomEditorUIListener(this);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, splitTop, _editor);
		split.setResizeWeight(0.75);
		add(toolBar, BorderLayout.NORTH);
		add(split, BorderLayout.CENTER);
	}

	/**
	 * The beans that take part in chats get a toggle each in the tool bar.
	 */
	private void addBeanItems() {
		MessengerBeanFactory[] f = MBeanManager.getFactories();
		for (int i = 0; i < f.length; i++) {
			// Bit test on the factory's location mask: a factory whose mask lacks the chat bit
			// gives 0 and is skipped.
			if ((f[i].getLocations() & MessengerBeanFactory.MBEAN_LOCATION_CHAT) == 0)
				continue;
			MessengerEventListener l = f[i].getEventListener(this);
			// A factory that returns no listener adds nothing and is not tracked.
			if (l == null)
				continue;
			beanFactories.addElement(f[i]);
			beanListeners.addElement(l);
			// Only item listeners get a toggle, but every tracked listener is removed in close.
			if (l instanceof MessengerItemListener) {
				MessengerItemListener il = (MessengerItemListener)l;
				JToggleButton t = new JToggleButton(il.getLabel(), il.getIcon(), il.isSelected());
				t.setFocusable(false);
				// The toggle's item events go straight to the bean's listener.
				t.addItemListener(il);
				toolBar.add(t);
			}
		}
	}

	/**
	 * Joins the room (or accepts the invitation) and lists who is there.
	 */
	public void init() {
		try {
			// Accepting an invitation comes first. A private chat with no invitation neither joins
			// nor accepts, and its participants are still listed.
			if (_inviteMsg instanceof InviteMessage)
				((InviteMessage)_inviteMsg).accept(this);
			else if (_isConf)
				_conf.join(this);
			for (Iterator i = _conf.getParticipants().iterator(); i.hasNext();) {
				// String.valueOf turns each participant object into its text form, which is used
				// as the user id.
				String uid = String.valueOf(i.next());
				userModel.addUser(uid, UserCache.getDisplayName(uid), RoomUserListModel.EV_USER_ENTERED);
			}
		} catch (CollaborationException e) {
			Manager.Out("RoomView.init: " + e);
			displayMessage(e.getMessage());
		}
		// Only the room's owners may read its configuration; for others it counts as not moderated.
		try {
			if (_isConf)
				moderated = _conf.getDefaultPrivilege() == Conference.READ;
			// entering a moderated room, its owner takes up moderating it
			if (moderated && isModerateEnabled()) {
				_conf.setDefaultPrivilege(Conference.READ);
				_container.changeModeratedTabTitleOn(this);
			}
		} catch (CollaborationException e) {
		}
		// One change notice after the whole batch of additions.
		userModel.changed();
		// Enter in this frame presses the editor's default button.
		_frame.getRootPane().setDefaultButton(_editor.getDefaultButton());
		_editor.getEditorBean().requestDefaultFocus();
	}

	public void addRoomViewUIListener(RoomViewUIListener l) {
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	/**
	 * The room id sent with every event is the conference's destination.
	 */
	private void fire(int type, String[] users, Object msg) {
		RoomViewUIEvent ev = new RoomViewUIEvent(this, type, _conf.getDestination(), users, msg);
		// Loops over a copy, so listeners added or removed during dispatch do not change this
		// loop.
		Vector v = (Vector)listeners.clone();
		for (int i = 0; i < v.size(); i++)
			((RoomViewUIListener)v.elementAt(i)).newRoomViewEvent(ev);
	}

	/**
	 * A room shows its address; a private chat the names of the others in it.
	 */
	public String getRoomTitle() {
		if (_isConf)
			return _conf.getDestination();
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < userModel.getSize(); i++) {
			if (CurrentUserManager.isCurrentUserID(userModel.getUserIDAt(i)))
				continue;
			// For example, with the current user, Ann and Bob in the list, the title is "Ann,
			// Bob". With only the current user it falls back to the destination.
			b.append(b.length() > 0 ? ", " : "").append(userModel.getUserDisplayAt(i));
		}
		return (b.length() > 0) ? b.toString() : _conf.getDestination();
	}

	public Conference getConference() {
		return _conf;
	}

	/**
	 * Invites the users into this conversation.
	 */
	public void setInviteList(CollaborationPrincipal[] inv) {
		// A null array is treated as empty. A failed invitation is shown and the loop goes on with
		// the next user.
		for (int i = 0; inv != null && i < inv.length; i++) {
			try {
				_conf.invite(inv[i].getUID(), "");
				// Invited users are listed with the left status until onUserJoined sets them to
				// entered.
				userModel.addUser(inv[i].getUID(), inv[i].getDisplayName(), RoomUserListModel.EV_USER_LEFT);
			} catch (CollaborationException e) {
				displayMessage(e.getMessage());
			}
		}
		userModel.changed();
	}

	public void showInviteMsg(Message m) throws CollaborationException {
		String html = ClientMessageFactory.getHTMLContent(m);
		// The sender's name is escaped, while the message's HTML is inserted as it is.
		append("<i>" + HtmlUtility.escape(UserCache.getDisplayName(m.getOriginator())) + ":</i> " + html);
	}

	public void displayMessage(String msg) {
		// Null text is ignored, and other text is escaped before it is shown in italics.
		if (msg != null)
			append("<i>" + HtmlUtility.escape(msg) + "</i>");
	}

	/**
	 * A received message; one with more than one part also goes to the container as attachment.
	 */
	public void displayReceivedMessage(Message m) {
		String from = m.getOriginator();
		try {
			// Emoticon codes in the HTML are replaced before display.
			String html = EmoticonsManager.substituteHTMLEmoticons(ClientMessageFactory.getHTMLContent(m));
			// A message with no originator is shown with an empty name.
			String name = (from == null) ? "" : UserCache.getDisplayName(from);
			append("<b>" + HtmlUtility.escape(String.valueOf(name)) + ":</b> " + html);
		} catch (CollaborationException e) {
			Manager.Out("RoomView.displayReceivedMessage: " + e);
		}
		// A message with more than one part, for example text plus the one part that send() adds
		// per file, fires type 7 with the message.
		MessagePart[] parts = m.getParts();
		if (parts != null && parts.length > 1)
			fire(7, null, m);
		// Type 1 fires only for other users' messages while the frame lacks focus.
		if (from != null && !CurrentUserManager.isCurrentUserID(from) && !_frame.isFocused())
			fire(1, null, null);
	}

	private void append(final String html) {
		// Called off the event thread, it re-posts itself and returns without touching the
		// document.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					append(html);
				}
			});
			return;
		}
		try {
			String line = (showTimeStamp ? iIMUtility.getTimeStamp() + " " : "") + html;
			HTMLDocument doc = (HTMLDocument)txtTranscript.getDocument();
			// Each line is wrapped in a div and inserted at the end of the document. Moving the
			// caret to the end scrolls to the newest line.
			kit.insertHTML(doc, doc.getLength(), "<div>" + line + "</div>", 0, 0, null);
			txtTranscript.setCaretPosition(doc.getLength());
		} catch (Exception e) {
			Manager.Out("RoomView.append: " + e);
		}
	}

	public void setBlink(boolean b) {
		// true fires type 1, false fires type 0.
		fire(b ? 1 : 0, null, null);
	}

	public boolean isSomeoneElseThanMeTyping() {
		for (int i = 0; i < userModel.getSize(); i++) {
			// Returns true at the first user, other than the current one, whose status is typing.
			if (userModel.getUserStatusAt(i) == RoomUserListModel.EV_USER_TYPING_ON
					&& !CurrentUserManager.isCurrentUserID(userModel.getUserIDAt(i)))
				return true;
		}
		return false;
	}

	/**
	 * Leaves the conference and lets go of the editor.
	 */
	public void close() {
		// Cleared first, so isSelected reports false from here on.
		active = false;
		try {
			// A failure to leave is logged and does not stop the cleanup below.
			_conf.leave();
		} catch (Exception e) {
			Manager.Out("RoomView.close: " + e);
		}
		// Uses the shared index to pair each factory with its listener.
		for (int i = 0; i < beanFactories.size(); i++)
			((MessengerBeanFactory)beanFactories.elementAt(i)).removeEventListener(
					(MessengerEventListener)beanListeners.elementAt(i));
		_editor.getEditorBean().removeRoomEditorUIListener(this);
		_editor.close();
		listeners.removeAllElements();
	}

	public RoomEditorViewContainer getRoomEditorViewContainer() {
		return _editor;
	}

	public void sendMessage() {
		_editor.getEditorBean().sendMessage();
	}

	/**
	 * Sends the composed text, with the pending files as further parts.
	 */
	private void send(String html) {
		// The files are fetched before the emptiness test, so they are part of that test.
		File[] files = _editor.takeAttachments();
		// Nothing is sent when the text is null or only whitespace and there are no files; "  "
		// with zero files returns here.
		if ((html == null || html.trim().length() == 0) && files.length == 0)
			return;
		try {
			Message m = _conf.createMessage();
			m.setContent(html, "text/html");
			for (int i = 0; i < files.length; i++) {
				MessagePart p = m.newPart();
				// Each file is read whole into memory and added as one part named after the file.
				p.setContent(Files.readAllBytes(files[i].toPath()), null);
				p.setContentName(files[i].getName());
				m.addPart(p);
			}
			_conf.addMessage(m);
		} catch (Exception e) {
			Manager.Out("RoomView.send: " + e);
			displayMessage(e.getMessage());
		}
	}

	public void showInviteDialog() throws CollaborationException {
		// The current participant ids go to the dialog as the second vector.
		InviteUsers iv = new InviteUsers(_frame, new Vector(), new Vector(userModelIds()), false);
		iv.setTitle(chatBundle.getString("RoomFrame_Invite"));
		iv.setLocationRelativeTo(_frame);
		iv.setModal(true);
		iv.setVisible(true);
		// Only button 1 counts as confirming; any other closes with no invitations.
		if (iv.getClickedButton() != 1)
			return;
		Object[] sel = iv.getUserSelectionList();
		CollaborationPrincipal[] p = new CollaborationPrincipal[sel.length];
		// Every selected element must be a CollaborationPrincipal, or arraycopy throws
		// ArrayStoreException.
		System.arraycopy(sel, 0, p, 0, sel.length);
		setInviteList(p);
	}

	private Vector userModelIds() {
		Vector v = new Vector();
		String[] ids = userModel.getUserList();
		for (int i = 0; i < ids.length; i++)
			v.addElement(ids[i]);
		return v;
	}

	public void save() {
		// Offers "chat.html" by default. A null result means nothing is saved.
		File f = StickyFileChooser.chooseSaveFile(_frame, "chat.html", ".html", "HTML");
		if (f != null)
			FileUtility.save(f, txtTranscript.getText().getBytes());
	}

	public void print() {
		iIMUtility.printDoc(_frame, getRoomTitle(), txtTranscript);
	}

	public void viewSource() {
		EditorUtility.viewSource(txtTranscript.getText(), getRoomTitle());
	}

	/**
	 * The selected participants, or all others when none is selected.
	 */
	private String[] getChosenUsers() {
		Vector v = new Vector();
		int[] sel = lstUsers.getSelectedIndices();
		for (int i = 0; i < sel.length; i++)
			v.addElement(userModel.getUserIDAt(sel[i]));
		// Falls back to every listed user only when the selection is empty.
		if (v.isEmpty()) {
			for (int i = 0; i < userModel.getSize(); i++)
				v.addElement(userModel.getUserIDAt(i));
		}
		Vector others = new Vector();
		// The current user is removed last. So a selection holding only the current user gives an
		// empty array, with no fallback to everyone.
		for (int i = 0; i < v.size(); i++) {
			if (!CurrentUserManager.isCurrentUserID((String)v.elementAt(i)))
				others.addElement(v.elementAt(i));
		}
		String[] ret = new String[others.size()];
		others.copyInto(ret);
		return ret;
	}

	public void handleChat() {
		// Type 5 carries the chosen users.
		fire(5, getChosenUsers(), null);
	}

	public void handleAlert() {
		// Type 6 carries the chosen users.
		fire(6, getChosenUsers(), null);
	}

	/**
	 * Switches the room between moderated (default access read) and open (write).
	 */
	public void moderate() {
		try {
			// The server call comes first. The local flag flips only when it succeeds, and a
			// failure is shown in a dialog.
			_conf.setDefaultPrivilege(moderated ? Conference.WRITE : Conference.READ);
			moderated = !moderated;
			if (moderated)
				_container.changeModeratedTabTitleOn(this);
			else
				_container.changeModeratedTabTitleOff(_conf, this);
			// After moderating, the menu item shows the unmoderate text, and the other way round.
			_container.getRoomFrame().setModeratedMenuItemText(getModeratedText());
		} catch (CollaborationException e) {
			JOptionPane.showMessageDialog(_frame, e.getMessage());
		}
	}

	public void clearText() {
		txtTranscript.setText("<html><body></body></html>");
	}

	/**
	 * Adds the chosen participants to the contact list.
	 */
	public void addContacts() {
		String[] ids = getChosenUsers();
		// An empty choice adds nothing. Otherwise the users go to the dummy folder.
		if (ids.length > 0)
			iIM.addUsersToBuddyListGroup(ids, BuddyListManager.getDummyFolderName());
	}

	public void attach() {
		File f = StickyFileChooser.chooseOpenFile(_frame, null, null);
		if (f == null)
			return;
		// A file that is too large is refused with a message and is not queued.
		if (ApplicationManager.isFileTooLarge(f)) {
			JOptionPane.showMessageDialog(_frame, chatBundle.getString("RoomView_File_Too_Large"));
			return;
		}
		_editor.addAttachment(f);
	}

	public void exit() {
		// Type 2 asks the container to close this tab.
		fire(2, null, null);
	}

	public boolean hasWriteAccess() {
		// Private chats are always writable; rooms need the WRITE privilege.
		return !_isConf || UserAccessControl.hasPrivilege(_conf, Conference.WRITE);
	}

	public boolean isModetared() {
		return moderated;
	}

	public boolean isToolBarVisible() {
		return toolBar.isVisible();
	}

	public boolean isModerateEnabled() {
		// Needs all three: a room, the moderated feature switched on, and the MANAGE privilege.
		return _isConf && Manager.MODERATED_FEATURE && UserAccessControl.hasPrivilege(_conf, Conference.MANAGE);
	}

	public String getModeratedText() {
		return chatBundle.getString(moderated ? "RoomView_Unmoderate" : "RoomView_Moderate");
	}

	public boolean isSelected() {
		return active;
	}

	public void showToolBar(boolean b) {
		toolBar.setVisible(b);
	}

	public void showParticipantList(boolean b) {
		scrUsers.setVisible(b);
		// Lays the split out again after the list is shown or hidden.
		splitTop.resetToPreferredSizes();
	}

	public void setShowTimeStamp(boolean b) {
		showTimeStamp = b;
	}

	public void setServerArchive(boolean b) {
		serverArchive = b;
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		try {
			if (o == btnInvite) showInviteDialog();
			else if (o == btnChat) handleChat();
			else if (o == btnAlert) handleAlert();
			else if (o == btnAttach) attach();
		} catch (CollaborationException ex) {
			// Only showInviteDialog throws here, and its error is shown in the transcript.
			displayMessage(ex.getMessage());
		}
	}

	public void newRoomEditorEvent(RoomEditorUIEvent ev) {
		// Other editor event types are ignored.
		if (ev.getType() == RoomEditorUIEvent.EV_SEND_MSG)
			send(ev.getMessageText());
	}

	public void onMessageAdded(Conference conference, final Message message) {
		// Conference callbacks are moved onto the event thread before they touch the UI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				displayReceivedMessage(message);
			}
		});
	}

	public void onUserJoined(Conference conference, final String uid) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// On a repeat join there is no new row and no message, but the status is still set
				// to entered.
				if (!userModel.containsUser(uid)) {
					userModel.addUser(uid, UserCache.getDisplayName(uid), RoomUserListModel.EV_USER_ENTERED);
					displayMessage(UserCache.getDisplayName(uid) + " " + chatBundle.getString("RoomView_joined"));
				}
				userModel.setUserStatus(uid, RoomUserListModel.EV_USER_ENTERED);
				userModel.changed();
				// Type 3 lets the container retitle the tab, because a private chat's title lists
				// its users.
				fire(3, null, null);
			}
		});
	}

	public void onUserLeft(Conference conference, final String uid) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				displayMessage(UserCache.getDisplayName(uid) + " " + chatBundle.getString("RoomView_left"));
				userModel.removeUser(uid, false);
				fire(3, null, null);
			}
		});
	}

	public void onInvite(Conference conference, InviteMessage message) {
	}
}
