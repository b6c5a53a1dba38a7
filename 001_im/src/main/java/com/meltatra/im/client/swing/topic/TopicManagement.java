/*
 * A Swing frame with two side-by-side lists: topic (news channel) ids on the left, and the
 * messages of the selected channel on the right, with buttons to post, view and delete messages
 * and to open destination administration. Ids come from TopicManager into the sorted topicList,
 * which backs topicmodel. Selecting exactly one id runs fillMessageList, which reloads _messages,
 * and MsgListModel reads that vector live. Two selection listeners enable buttons after
 * UserAccessControl permission checks, and actionPerformed sends each click to its handler. A
 * static flag is set once the UI is built and cleared in dispose; close hides the frame, saves
 * properties, detaches listeners and disposes.
 */
package com.meltatra.im.client.swing.topic;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.swing.Alert;
import com.meltatra.im.client.swing.InstantMessageBar;
import com.meltatra.im.client.swing.dialogs.AddDestination;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.util.StringUtility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * Class id this dialog is used for creating new topic, and managing the
 * published messages in existing topics. This class will handle publishing
 * news, viewing published news, and deleting previously posted news items.
 */
public class TopicManagement extends AutoOrientationJFrame implements
		ActionListener {
	/**
	 * Static fields are initialized in textual order, so this bundle must stay declared above
	 * ID_SELECT_TOPIC_FIRST and ID_SURE_DELETE, which read their strings from it when the class
	 * loads.
	 */
	static SafeResourceBundle topicManagementBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.topic.topic");

	private iIMListModel topicmodel;

	/**
	 * Created by a field initializer, which runs before the constructor body, so it already exists
	 * when initModels binds it to lstChannelMessages.
	 */
	private MsgListModel messagemodel = new MsgListModel();

	/**
	 * Index i of lstChannelMessages is element i of this vector. refreshMsgList replaces the whole
	 * vector, so code should read this field each time rather than keep a reference to it.
	 */
	private Vector _messages = new Vector(10);

	/**
	 * Owner for the AddDestination dialog, the delete confirmation and destination administration;
	 * pack() then sizes this frame from the GridBag preferred sizes.
	 */
	private JFrame _parentFrame;

	/**
	 * Sorted topic ids; index i of lstNewsChannels is element i here, and fillMessageList,
	 * addNewMessage, canAccessAllInSelection and btnDeleteTopic_actionPerformed all map selected
	 * indices through it.
	 */
	private Vector topicList = new Vector();

	public static final String ID_SELECT_TOPIC_FIRST = topicManagementBundle
			.getString("Please_select_a_topic_first");

	public static final String ID_SURE_DELETE = topicManagementBundle
			.getString("Check_delete_news_channel");

	/**
	 * Static, so one flag covers every instance: it becomes true at the end of initComponents and
	 * false in dispose.
	 */
	private static boolean _isTopicManagementOpened = false;

	/**
	 * Kept in a field so close() can remove the same listener instance it added.
	 */
	SymWindow aSymWindow = new SymWindow();

	/**
	 * Creates new form TopicManagement
	 */
	public TopicManagement(javax.swing.JFrame parent) {
		_parentFrame = parent;
		initComponents();
		pack();
	}

	/**
	 * Order matters here: both selection listeners are attached before initModels binds the models
	 * and before index 0 is selected, so that first selection fires the channel listener and fills
	 * the message pane.
	 */
	private void initComponents() // lbl stands for label, pnl is panel, btn is
										// button, scr is scroll
	{
		pnlNewsChannels = new JPanel();
		lblNewsChannels = new JLabel();
		scrNewsChannels = new JScrollPane();
		lstNewsChannels = new JList();
		pnlChannelMessages = new JPanel();
		lblChannelMessages = new JLabel();
		scrChannelMessages = new JScrollPane();
		lstChannelMessages = new JList();
		pnlOptions = new JPanel();
		btnAdmin = new JButton();
		btnAddMsg = new JButton();
		btnDeleteMsg = new JButton();
		btnViewMsg = new JButton();
		// Buttons in this panel report to actionPerformed; because they are not one of the four
		// fields compared there, they are matched by their action command ("cancel" or "help").
		pnlButtons = new DialogButtonsPanel(this, 3);
		pnlButtons.setCancelButtonLabel(4);

		final String title = topicManagementBundle
				.getString("TopicManagement_title");
		setTitle(title);
		getAccessibleContext().setAccessibleDescription(title);
		this.setIconImage(com.meltatra.im.client.swing.SwingImageManager
				.getAppIcon(this).getImage());
		getContentPane().setLayout(new java.awt.GridBagLayout());
		// tmp receives each tooltip string in turn; an empty bundle value becomes null, so
		// setToolTipText(null) leaves the component with no tooltip instead of an empty one.
		String tmp;
		pnlNewsChannels
				.setToolTipText((tmp = topicManagementBundle
						.getString("pnlNewsChannels_toolTipText")).length() != 0 ? tmp
						: null);
		pnlNewsChannels.setLayout(new java.awt.GridBagLayout());
		lblNewsChannels.setLabelFor(lstNewsChannels);
		// The mnemonic is the first character of the "_M" string, so charAt(0) throws if that
		// bundle value is empty.
		lblNewsChannels
				.setDisplayedMnemonic((topicManagementBundle
						.getString("lblNewsChannels_text_M")).charAt(0));
		lblNewsChannels.setText(topicManagementBundle
				.getString("lblNewsChannels_text"));
		lblNewsChannels
				.setToolTipText((tmp = topicManagementBundle
						.getString("lblNewsChannels_toolTipText")).length() != 0 ? tmp
						: null);
		pnlNewsChannels.add(lblNewsChannels, new java.awt.GridBagConstraints(0,
				0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		scrNewsChannels
				.setToolTipText((tmp = topicManagementBundle
						.getString("scrNewsChannels_toolTipText")).length() != 0 ? tmp
						: null);
		lstNewsChannels
				.setToolTipText((tmp = topicManagementBundle
						.getString("lstNewsChannels_toolTipText")).length() != 0 ? tmp
						: null);
		scrNewsChannels.setViewportView(lstNewsChannels);
		// A gridy of -1 equals GridBagConstraints.RELATIVE, placing the scroll pane in the row
		// after the label. Its gridwidth of 2 spans both button columns below it.
		pnlNewsChannels.add(scrNewsChannels, new java.awt.GridBagConstraints(0,
				-1, 2, 1, 1.0, 1.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		pnlChannelMessages
				.setToolTipText((tmp = topicManagementBundle
						.getString("pnlChannelMessages_toolTipText")).length() != 0 ? tmp
						: null);
		pnlChannelMessages.setLayout(new java.awt.GridBagLayout());
		// Left column at grid (0,0) with a 12-pixel top and left inset; the message column goes at
		// (1,0) with a 12-pixel right inset.
		getContentPane()
				.add(
						pnlNewsChannels,
						new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.BOTH,
								new java.awt.Insets(12, 12, 0, 0), 0, 0));
		lblChannelMessages.setDisplayedMnemonic((topicManagementBundle
				.getString("lblChannelMessages_text_M")).charAt(0));
		lblChannelMessages.setLabelFor(lstChannelMessages);
		lblChannelMessages.setText(topicManagementBundle
				.getString("lblChannelMessages_text"));
		lblChannelMessages
				.setToolTipText((tmp = topicManagementBundle
						.getString("lblChannelMessages_toolTipText")).length() != 0 ? tmp
						: null);
		pnlChannelMessages.add(lblChannelMessages,
				new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE, new java.awt.Insets(
								0, 0, 0, 0), 0, 0));
		scrChannelMessages
				.setToolTipText((tmp = topicManagementBundle
						.getString("scrChannelMessages_toolTipText")).length() != 0 ? tmp
						: null);
		lstChannelMessages
				.setToolTipText((tmp = topicManagementBundle
						.getString("lstChannelMessages_toolTipText")).length() != 0 ? tmp
						: null);
		scrChannelMessages.setViewportView(lstChannelMessages);
		pnlChannelMessages.add(scrChannelMessages,
				new java.awt.GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.BOTH, new java.awt.Insets(
								0, 0, 0, 0), 0, 0));
		getContentPane().add(
				pnlChannelMessages,
				new java.awt.GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.BOTH, new java.awt.Insets(
								12, 5, 0, 12), 0, 0));
		pnlOptions
				.setToolTipText((tmp = topicManagementBundle
						.getString("pnlOptions_toolTipText")).length() != 0 ? tmp
						: null);
		// Add and Admin sit in row 2 of the channel panel, under the channel list; View and Delete
		// sit in row 2 of the message panel.
		SwingUtils.setupButton(btnAddMsg, topicManagementBundle,
				"btnAddMsg_text", "btnAddMsg_text_M",
				"btnAddMsg_actionCommand", "btnAddMsg_toolTipText");
		pnlNewsChannels.add(btnAddMsg, new java.awt.GridBagConstraints(0, 2, 1,
				1, 1.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(11,
						0, 0, 0), 0, 0));
		SwingUtils.setupButton(btnAdmin, topicManagementBundle,
				"btnAdmin_text", "btnAdmin_text_M", "btnAdmin_actionCommand",
				"btnAdmin_toolTipText");

		pnlNewsChannels
				.add(btnAdmin, new java.awt.GridBagConstraints(1, 2, 1, 1, 1.0,
						0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(11, 5, 0, 0), 0, 0));
		SwingUtils
				.setupButton(btnViewMsg, topicManagementBundle,
						"btnView_text", "btnView_text_M",
						"btnView_actionCommand", "btnView_toolTipText");
		// View and Delete start disabled and are enabled only by the message-list listener; Add
		// and Admin are re-evaluated by the channel-list listener.
		btnViewMsg.setEnabled(false);
		pnlChannelMessages.add(btnViewMsg,
				new java.awt.GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(11, 0, 0, 0), 0, 0));
		SwingUtils.setupButton(btnDeleteMsg, topicManagementBundle,
				"btnDelete_text", "btnDelete_text_M",
				"btnDelete_actionCommand", "btnDelete_toolTipText");
		btnDeleteMsg.setEnabled(false);

		pnlChannelMessages
				.add(btnDeleteMsg, new java.awt.GridBagConstraints(1, 2, 1, 1,
						1.0, 0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(11, 5, 0, 0), 0, 0));
		// A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the dialog buttons row spans
		// both columns.
		getContentPane()
				.add(
						pnlButtons,
						new java.awt.GridBagConstraints(0, 1, 0, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.EAST,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(17, 12, 12, 12), 0, 0));

		final SymMouseMotion aSymMouseMotion = new SymMouseMotion();
		addMouseMotionListener(aSymMouseMotion);

		btnDeleteMsg.addActionListener(this);
		lstNewsChannels
				.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
					public void valueChanged(
							javax.swing.event.ListSelectionEvent e) {
						// Events fired while a selection is still being dragged are skipped, so
						// the checks and message reload run once per final selection.
						if (e.getValueIsAdjusting()) {
							return;
						}

						// Add is switched off first and turned back on only if the checks below
						// pass. Admin depends only on canCreateTopic, not on which channels are
						// selected.
						btnAddMsg.setEnabled(false);

						if (UserAccessControl.canCreateTopic()) {
							btnAdmin.setEnabled(true);
						} else {
							btnAdmin.setEnabled(false);
						}

						if (!lstNewsChannels.isSelectionEmpty()) {
							// With one channel selected, its messages are loaded and Add requires
							// permission 4 on it, except for the alert id, which never enables
							// Add. With several selected, messages are not reloaded and Add is
							// allowed only if the alert id is not among them.
							if (lstNewsChannels.getSelectedIndices().length == 1) {
								fillMessageList(false);
								if (!lstNewsChannels.getSelectedValue().equals(
										TopicManager.ID_TOPIC_ALERT_ID)) {
									if (canAccessAllInSelection(
											lstNewsChannels, 4)) {
										btnAddMsg.setEnabled(true);
									}

									if (canAccessAllInSelection(
											lstNewsChannels, 30)) {
									}
								}
							} else if (Arrays.asList(
									lstNewsChannels.getSelectedValues())
									.indexOf(TopicManager.ID_TOPIC_ALERT_ID) == -1) {
								if (canAccessAllInSelection(lstNewsChannels, 4)) {
									btnAddMsg.setEnabled(true);
								}
								if (canAccessAllInSelection(lstNewsChannels, 30)) {
								}
							}
						}
						// Changing channels always clears the message selection, which fires the
						// message listener below and disables View and Delete.
						lstChannelMessages.clearSelection();
					}
				});
		lstChannelMessages
				.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
					public void valueChanged(
							javax.swing.event.ListSelectionEvent e) {
						if (e.getValueIsAdjusting()) {
							return;
						}
						// Both buttons are reset and re-enabled separately: View needs exactly one
						// selected message, while Delete accepts any number. Both permission
						// checks run against the selected channels, not the messages.
						btnDeleteMsg.setEnabled(false);
						btnViewMsg.setEnabled(false);
						if (!lstChannelMessages.isSelectionEmpty()) {
							int num = lstChannelMessages.getSelectedIndices().length;
							if (num == 1) {
								enableViewMessageButton();
							}
							enableDeleteMessageButton();
						}
					}
				});
		btnAddMsg.addActionListener(this);
		btnViewMsg.addActionListener(this);
		addWindowListener(aSymWindow);
		btnAdmin.addActionListener(this);

		initBorders();
		initModels();

		// The first id is selected so the message pane opens with content; with zero topics
		// nothing is selected and the message list stays empty.
		if (TopicManager.getTopicCount() > 0) {
			lstNewsChannels.setSelectedIndex(0);
		}
		// The static flag is set only after the whole UI has been built and registered with
		// ApplicationManager.
		ApplicationManager.addActiveObject(this);
		_isTopicManagementOpened = true;

	}

	/**
	 * This function will initialize model to the list boxes
	 */
	private final void initModels() {

		// Need to sort and bind
		topicList = Manager.getVectorFromArray(TopicManager.getTopicIds());
		// Ids from TopicManager are turned into a Vector and sorted, so the list order matches the
		// index mapping used everywhere else.
		topicList = StringUtility.sort(StringUtility.sort(topicList));

		topicmodel = new iIMListModel(lstNewsChannels, topicList);
		lstNewsChannels.setModel(topicmodel);
		lstChannelMessages.setModel(messagemodel);
	}

	private final void initBorders() {
		javax.swing.BorderFactory.createEtchedBorder();
	}

	/**
	 * This function will refresh the message box based on news channel
	 */
	private final void refreshMsgList(NewsChannel t) {
		// A channel's messages are looked up by its destination string.
		refreshMsgList(t.getDestination());
	}

	/**
	 * This function will reload the messages of the given topic into the
	 * message box
	 * 
	 * @param tname
	 */
	private final void refreshMsgList(String tname) {

		// The old vector is emptied and then replaced. A null result becomes an empty vector, so
		// MsgListModel.getSize returns 0 instead of failing.
		_messages.removeAllElements();
		_messages = Manager.getVectorFromArray(TopicManager
				.getTopicMessages(tname));

		if (_messages == null) {
			_messages = new Vector(1); // to avoid npe
		}
		// The model is notified only after _messages holds the new contents.
		messagemodel.changed();
	}

	/**
	 * This function will create the list of messages. will display the
	 * sunbjects of messages.
	 * 
	 * @param update_topic
	 *            update_topic = to indicate if topic elemnts need to be reset
	 */
	private final void fillMessageList(boolean update_topic) {
		// Precondition: a channel is selected after the optional reset, because getSelectedIndex
		// returns -1 with no selection and elementAt(-1) throws.
		Manager.Out("DEBUG: TopicManagement.fillMessageList()");

		// Selecting index 0 fires the channel listener synchronously, and that listener calls
		// fillMessageList(false) before this call goes on.
		if (update_topic && topicList.size() > 0) {
			lstNewsChannels.setSelectedIndex(0);
		}

		String topic = (String) topicList.elementAt(lstNewsChannels
				.getSelectedIndex());

		// The alert id is loaded straight by id; every other id is resolved to its NewsChannel and
		// loaded through its destination.
		if (topic.equals(TopicManager.ID_TOPIC_ALERT_ID)) {
			refreshMsgList(TopicManager.ID_TOPIC_ALERT_ID);
		} else {
			NewsChannel t = TopicManager.getTopic(topic);
			refreshMsgList(t);
		}
	}

	/**
	 * This function will refresh the news channel list and related messages of
	 * selected topic
	 * 
	 * @param update
	 *            to indicate if the first news channel should be selected
	 */
	public final void refresh(boolean update) {

		// The id list is rebuilt and sorted the same way as in initModels before the message pane
		// and the channel model are refreshed.
		topicList = Manager.getVectorFromArray(TopicManager.getTopicIds());
		topicList = StringUtility.sort(StringUtility.sort(topicList));

		fillMessageList(update);
		topicmodel.changed(topicList);

	}

	/**
	 * This function handles the logic for creating a new message, Passing the
	 * topic info, destination info to Alert Dialog
	 * 
	 */
	private final void addNewMessage() {
		Vector vec = new Vector();

		if (lstNewsChannels.isSelectionEmpty()) {
			return;
		}

		// A NewsChannel is collected for each selected channel, so one new message can be posted
		// to several channels at once.
		int[] indices = lstNewsChannels.getSelectedIndices();
		for (int i = 0; i < indices.length; i++) {
			vec.addElement(TopicManager.getTopic((String) topicList
					.elementAt(indices[i])));
		}
		Alert.AddMsg(vec, null, 0);
	}

	/**
	 * This function will delete the messages selected
	 */
	private final void deleteMessages() {
		if (lstChannelMessages.isSelectionEmpty()) {
			return;
		}

		// The channel is taken from getSelectedValue, which is the first selected channel when
		// several are selected.
		NewsChannel t = TopicManager.getTopic((String) lstNewsChannels
				.getSelectedValue());

		int[] indices = lstChannelMessages.getSelectedIndices();
		// A snapshot is needed because refreshMsgList replaces _messages inside the loop. For
		// selected indices {1, 3}, deleting message 1 and reloading leaves index 3 still pointing
		// at the same message in this copy.
		Vector messages = (Vector) _messages.clone();

		try {
			for (int i = 0; i < indices.length; i++) {

				// handling the case for alerts..

				if (t.getDestination().equals(TopicManager.ID_TOPIC_ALERT_ID)) {
					TopicManager
							.removeTopicMessage(TopicManager.ID_TOPIC_ALERT_ID,
									(Message) messages.elementAt(indices[i]));
				} else {
					t
							.removeMessage(((Message) messages
									.elementAt(indices[i])).getMessageId());
				}

				// if the messages list changed, then we have to refresh the
				// message list

				refreshMsgList(t.getDestination());
				fillMessageList(false);
			}
		} catch (CollaborationException ne) {
			JOptionPane.showMessageDialog(this, ne.getMessage());
		}
	}

	/**
	 * This function will view the selected message in detail.
	 */
	private final void viewMessage() {
		// An empty message vector is checked as well, so a selection left over after a reload does
		// not index into nothing. With several messages selected, only the first one is shown.
		if (lstChannelMessages.isSelectionEmpty() || _messages.size() == 0) {
			return;
		}
		int n = lstChannelMessages.getSelectedIndex();
		Message m = (Message) _messages.elementAt(n);
		new InstantMessageBar(m, 6);
	}

	/**
	 * Delete needs permission 30 on every selected channel; an admin passes without per-channel
	 * checks.
	 */
	private void enableDeleteMessageButton() {

		if (!lstNewsChannels.isSelectionEmpty()
				&& canAccessAllInSelection(lstNewsChannels, 30)) {
			btnDeleteMsg.setEnabled(true);
		}
	}

	/**
	 * View needs permission 2 on every selected channel, under the same admin rule as Delete.
	 */
	private void enableViewMessageButton() {
		if (!lstNewsChannels.isSelectionEmpty()
				&& canAccessAllInSelection(lstNewsChannels, 2)) {
			btnViewMsg.setEnabled(true);
		}
	}

	/**
	 * This funcion will enable/disable the buttons on the message box based on
	 * the selection
	 */
	private final void messageBoxChange() {
		// Unlike the message-list listener, this enables View for any non-empty message selection,
		// not only a single one.
		if (lstChannelMessages.isSelectionEmpty()) {
			btnDeleteMsg.setEnabled(false);
			btnViewMsg.setEnabled(false);
			return;
		}

		enableDeleteMessageButton();
		enableViewMessageButton();
	}

	/**
	 * Clears the static flag and unregisters from ApplicationManager before the window itself is
	 * released.
	 */
	public void dispose() {
		_isTopicManagementOpened = false;
		ApplicationManager.removeActiveObject(this);
		super.dispose();
	}

	/**
	 * Function to see whether the topic window is already open or not
	 * 
	 * @return true or false
	 */
	public static boolean isTopicManagementOpened() {
		return _isTopicManagementOpened;
	}

	/**
	 * The frame is hidden first, then properties are saved, then each listener added in
	 * initComponents is removed, and dispose runs last.
	 */
	public void close() {
		setVisible(false);

		Manager.saveAllPropertiesToServer(true, false);

		// listeners are removed
		btnDeleteMsg.removeActionListener(this);

		btnAddMsg.removeActionListener(this);
		btnViewMsg.removeActionListener(this);

		removeWindowListener(aSymWindow);
		btnAdmin.removeActionListener(this);
		dispose();
	}

	/**
	 * When ever dialog is shown , the topic list is refreshed.
	 */
	public void setVisible(boolean b) {
		// Showing the frame rebinds the channel model to the current topicList; hiding it, as
		// close() does, just passes through.
		if (b == true) {
			topicmodel.changed(topicList);
		}
		super.setVisible(b);
	}

	/**
	 * List class for displaying the message subject of selected news channels
	 */
	class MsgListModel extends AbstractListModel {
		/**
		 * The size is read live from _messages, so it follows each replacement made by
		 * refreshMsgList.
		 */
		public int getSize() {
			return _messages.size();
		}

		/**
		 * Shows the message subject; a null or empty subject is replaced by the bundle's
		 * "no_subject" text.
		 */
		public Object getElementAt(int index) {
			Message m = (Message) (_messages.elementAt(index));

			String subj = ClientMessageFactory.getSubject(m);
			if (subj == null || "".equals(subj)) {
				subj = topicManagementBundle.getString("no_subject");
			}
			return subj;
		}

		/**
		 * The selection is cleared before notifying, so no selected index can point past a shorter
		 * new list.
		 */
		public void changed() {
			lstChannelMessages.clearSelection();
			fireContentsChanged(lstChannelMessages, 0, 0);
		}
	}

	/**
	 * Clicks are matched first by source component for the four buttons; anything else is matched
	 * by action command, where "help" opens the "topicmanagement" help entry.
	 */
	public void actionPerformed(java.awt.event.ActionEvent event) {
		Object object = event.getSource();
		String actionCommand = event.getActionCommand();
		if (object == btnDeleteMsg) {
			btnDelete_actionPerformed(event);
		} else if (object == btnAddMsg) {
			btnAddMsg_actionPerformed(event);
		} else if (object == btnViewMsg) {
			btnView_actionPerformed(event);
		} else if (object == btnAdmin) {
			btnAdmin_actionPerformed(event);
		} else if (actionCommand == "cancel") {
			btnClose_actionPerformed(event);
		} else if (actionCommand == "help") {
			HelpManager.showHelp("topicmanagement"); // NOI18N
		}
	}

	void btnClose_actionPerformed(java.awt.event.ActionEvent event) {
		close();
	}

	void btnDelete_actionPerformed(java.awt.event.ActionEvent event) {
		deleteMessages();
	}

	void btnAddMsg_actionPerformed(java.awt.event.ActionEvent event) {
		addNewMessage();
	}

	void btnView_actionPerformed(java.awt.event.ActionEvent event) {
		viewMessage();
	}

	/**
	 * Window listeners
	 */
	class SymWindow extends java.awt.event.WindowAdapter {
		/**
		 * Closing from the title bar runs close(), so properties are saved and listeners removed
		 * exactly as with the close button.
		 */
		public void windowClosing(java.awt.event.WindowEvent event) {
			Object object = event.getSource();
			if (object == TopicManagement.this)
				TopicManagement_windowClosing(event);
		}
	}

	void TopicManagement_windowClosing(java.awt.event.WindowEvent event) {
		close();
	}

	/**
	 * call the AddNewTopic dailog, to create a new topic
	 */
	protected final void addNewDestination() {

		// Stops with a no-privilege message unless canCreateTopic passes. The modal dialog blocks
		// until it is closed, and Cancel or an empty name ends the call with nothing added.
		if (!UserAccessControl.canCreateTopic()) {
			JOptionPane.showMessageDialog(this, iIM.ID_NO_PRIVILEGE);
			return;
		}

		AddDestination addNewTopicDialog = new AddDestination(_parentFrame, 0);
		addNewTopicDialog.setModal(true);
		addNewTopicDialog.setVisible(true);

		if (addNewTopicDialog.hasOkBeenPressed() == false) {
			return;
		}

		if (addNewTopicDialog.getDestinationName().equals("")) {
			return;
		}

		// add topic to the TopicManager
		String s = Manager.getValidDestinationName(addNewTopicDialog
				.getDestinationName());
		// The name is first passed through getValidDestinationName; if addTopic returns false, the
		// list model is not notified.
		if (iIM.addTopic(s, addNewTopicDialog.getServer(),
				addNewTopicDialog.getAccess()) == false) {
			return;
		}

		topicmodel.changed();
	}

	void btnCreateTopic_actionPerformed(java.awt.event.ActionEvent event) {
		addNewDestination();
	}

	/**
	 * An admin gets true only when the topic list is non-empty; otherwise the first topic whose
	 * privilege check passes returns true, and an empty list returns false.
	 */
	boolean havePermissionOnAtLeastOneTopic(int permission) {
		Vector list = (Vector) topicList.clone();
		if (list.size() > 0 && UserAccessControl.isAdmin()) {
			return true;
		}

		for (int n = 0; n < list.size(); n++) {
			String id = (String) list.elementAt(n);
			NewsChannel t = TopicManager.getTopic(id);

			if (UserAccessControl.hasPrivilege(t, permission)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false with no selection and true for an admin. Otherwise every selected id except
	 * the alert id must hold the permission, so a selection containing only the alert id returns
	 * true. Indices map through topicList, so theList must be lstNewsChannels.
	 */
	boolean canAccessAllInSelection(JList theList, int permission) {
		boolean ok = true;
		int[] ind = theList.getSelectedIndices();
		if (ind.length <= 0) {
			return false;
		}
		if (UserAccessControl.isAdmin()) {
			Manager.Out(" User is admin");
			return true;
		}
		Vector list = (Vector) topicList.clone();

		for (int n = 0; n < ind.length; n++) {
			String id = (String) list.elementAt(ind[n]);
			if (!TopicManager.ID_TOPIC_ALERT_ID.equals(id)) {
				NewsChannel t = TopicManager.getTopic(id);
				if (!UserAccessControl.hasPrivilege(t, permission)) {
					ok = false;
				}
			}
		}
		return ok;
	}

	/**
	 * Each selected topic is deleted only if permission 30 holds on it; every topic that fails
	 * shows its own message. The channel model is notified even when No is chosen.
	 */
	void btnDeleteTopic_actionPerformed(java.awt.event.ActionEvent event) {
		int[] ind = lstNewsChannels.getSelectedIndices();
		if (ind.length <= 0) {
			JOptionPane.showMessageDialog(this, ID_SELECT_TOPIC_FIRST);
			return;
		}

		Vector list = (Vector) topicList.clone();

		int tmp = JOptionPane.showConfirmDialog(_parentFrame, ID_SURE_DELETE,
				topicManagementBundle.getString("Delete_topic"),
				JOptionPane.YES_NO_OPTION);
		if (tmp == JOptionPane.YES_OPTION) {
			for (int n = 0; n < ind.length; n++) {
				String id = (String) list.elementAt(ind[n]);
				NewsChannel t = TopicManager.getTopic(id);
				if (UserAccessControl.hasPrivilege(t, 30)) {
					iIM.deleteTopic(t);
				} else {
					String msg = topicManagementBundle
							.getString("You_do_not_have_the_privilege_to_delete");
					JOptionPane.showMessageDialog(this, msg);
				}
			}
		}
		topicmodel.changed();
	}

	/**
	 * Opens destination administration owned by the parent frame.
	 */
	void btnAdmin_actionPerformed(java.awt.event.ActionEvent event) {
		iIM.openDestinationAdmin(_parentFrame, 0);
	}

	/**
	 * Mouse motion listeners
	 */

	class SymMouseMotion extends java.awt.event.MouseMotionAdapter {
		public void mouseMoved(java.awt.event.MouseEvent event) {
			Object object = event.getSource();
			if (object == TopicManagement.this)
				TopicManagement_mouseMoved(event);
		}
	}

	void TopicManagement_mouseMoved(java.awt.event.MouseEvent event) {
	}

	/** Create escape keystroke for dialogs */
	protected javax.swing.JRootPane createRootPane() {
		// JFrame builds its root pane during its own construction, before this class's fields are
		// set, so the listener touches nothing until Escape is pressed. Escape anywhere in the
		// window then runs close().
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				close();
			}
		};
		JRootPane rootPane = new JRootPane();
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		rootPane.registerKeyboardAction(actionListener, stroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	JPanel pnlNewsChannels;

	JLabel lblNewsChannels;

	JScrollPane scrNewsChannels;

	/**
	 * Selected indices here map directly into topicList.
	 */
	JList lstNewsChannels;

	JPanel pnlChannelMessages;

	JLabel lblChannelMessages;

	JScrollPane scrChannelMessages;

	/**
	 * Selected indices here map directly into _messages.
	 */
	JList lstChannelMessages;

	JPanel pnlOptions;

	JButton btnAdmin;

	JButton btnAddMsg;

	JButton btnDeleteMsg;

	JButton btnViewMsg;

	DialogButtonsPanel pnlButtons;
	// End of variables declaration//GEN-END:variables

}
