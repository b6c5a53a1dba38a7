/*
 * Lists the subscribed topic ids on the left, the selected topic's messages at the top right, and
 * the chosen message as HTML below them. Each list shares its Vector with an iIMListModel, so
 * every refill clears the Vector, refills it and then calls changed(). Selecting a topic reloads
 * the messages, and selecting a message shows its content. Subscription events are moved onto the
 * event thread, where they rebuild the topic list or, when the view is not paused, reload the
 * messages of the shown topic. A static counter tracks how many views are open; dispose()
 * decrements it and deregisters the view.
 */
package com.meltatra.im.client.swing.topic;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.Alert;
import com.meltatra.im.client.swing.SubscriptionEvent;
import com.meltatra.im.client.swing.SubscriptionListener;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The news reader ("viewtopics"): subscribed topics, their messages and the selected message.
 * While paused, new messages do not redraw the lists.
 */
public class TopicView extends AutoOrientationJFrame implements SubscriptionListener, ActionListener,
		ListSelectionListener {
	static SafeResourceBundle topicBundle = TopicSubscriptionFrame.topicBundle;
	/**
	 * Incremented once per constructed view and decremented once per disposed view;
	 * getOpenedTopicsCount() reads it.
	 */
	private static int openedCount = 0;
	private boolean paused = false;
	private Vector topics = new Vector();
	private Vector messages = new Vector();
	private JList lstTopics = new JList();
	private JList lstMessages = new JList();
	/**
	 * Each model holds its Vector by reference, so the lists show whatever topics and messages
	 * contain after changed().
	 */
	private iIMListModel topicModel = new iIMListModel(lstTopics, topics);
	private iIMListModel messageModel = new iIMListModel(lstMessages, messages);
	private JEditorPane txtMessage = new JEditorPane("text/html", "");
	private JButton btnPause = new JButton(), btnSubscribe = new JButton(), btnPost = new JButton(),
			btnHelp = new JButton();

	public TopicView() {
		openedCount++;
		setTitle(topicBundle.getString("TopicView_title"));
		setIconImage(SwingImageManager.getAppIcon(this).getImage());
		lstTopics.setModel(topicModel);
		lstMessages.setModel(messageModel);
		lstTopics.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstMessages.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstTopics.addListSelectionListener(this);
		lstMessages.addListSelectionListener(this);
		// Shows each message as "sender display name: subject", and uses the bundle's no_subject
		// text when the message has no subject header.
		lstMessages.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				Message m = (Message)value;
				String subject = ClientMessageFactory.getSubject(m);
				String text = UserCache.getDisplayName(m.getOriginator()) + ": "
						+ (subject != null ? subject : topicBundle.getString("no_subject"));
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		txtMessage.setEditable(false);
		// keys and b are parallel arrays: button b[i] takes its text from keys[i], and every
		// button reports to actionPerformed.
		String[] keys = { "TopicView_pause", "TopicView_subscriptions", "TopicView_post", "TopicView_help" };
		JButton[] b = { btnPause, btnSubscribe, btnPost, btnHelp };
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		for (int i = 0; i < b.length; i++) {
			b[i].setText(topicBundle.getString(keys[i]));
			b[i].addActionListener(this);
			pnlButtons.add(b[i]);
		}
		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(lstMessages),
				new JScrollPane(txtMessage));
		right.setResizeWeight(0.4);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(lstTopics), right);
		split.setResizeWeight(0.3);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		// Runs before the window is shown; with nothing selected, it also leaves the message list
		// empty.
		fillTopics();
		updatePauseButton();
		setSize(600, 420);
		ApplicationManager.addActiveObject(this);
		setVisible(true);
	}

	public static int getOpenedTopicsCount() {
		return openedCount;
	}

	public void updatePauseButton() {
		btnPause.setText(topicBundle.getString(paused ? "TopicView_resume" : "TopicView_pause"));
	}

	/**
	 * The subscribed topics, led by the alert channel when it is enabled.
	 */
	private void fillTopics() {
		// The selection is saved before the Vector is cleared, so it can be restored if that topic
		// is still subscribed.
		Object sel = lstTopics.getSelectedValue();
		topics.removeAllElements();
		if (TopicManager.isTopicAlertChannelEnabled())
			topics.addElement(TopicManager.ID_ALERT_ID);
		String[] ids = TopicManager.getSubscribedTopicIDs();
		for (int i = 0; i < ids.length; i++)
			topics.addElement(ids[i]);
		topicModel.changed(topics);
		// When the previous topic is gone, the messages are reloaded here for the current
		// selection, which leaves the list empty when nothing is selected.
		if (sel != null && topics.contains(sel))
			lstTopics.setSelectedValue(sel, true);
		else
			fillMessages();
	}

	private void fillMessages() {
		messages.removeAllElements();
		String id = (String)lstTopics.getSelectedValue();
		// An empty message list results when no topic is selected or when TopicManager returns
		// null.
		Message[] m = (id != null) ? TopicManager.getTopicMessages(id) : null;
		for (int i = 0; m != null && i < m.length; i++)
			messages.addElement(m[i]);
		messageModel.changed(messages);
		// The shown message is cleared on every refill.
		txtMessage.setText("");
	}

	public void subscriptionChange(final SubscriptionEvent event) {
		// The models and lists are changed only on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Type 2 events name a topic. Its messages are reloaded only if it is the selected
				// topic and the view is not paused; every other event type rebuilds the topic
				// list.
				if (event.getType() == 2) {
					if (!paused && event.getName() != null && event.getName().equals(lstTopics.getSelectedValue()))
						fillMessages();
				} else {
					fillTopics();
				}
			}
		});
	}

	public void valueChanged(ListSelectionEvent e) {
		// A selection change fires several events while it is adjusting; only the final event is
		// handled.
		if (e.getValueIsAdjusting())
			return;
		if (e.getSource() == lstTopics) {
			fillMessages();
		} else if (lstMessages.getSelectedValue() != null) {
			try {
				txtMessage.setText(ClientMessageFactory.getHTMLContent((Message)lstMessages.getSelectedValue()));
				// Moves the caret to the start so the pane shows the top of the message.
				txtMessage.setCaretPosition(0);
			} catch (Exception ex) {
				// If reading the content fails, the failure is logged and the previous text stays.
				Manager.Out("TopicView: " + ex);
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == btnPause) {
			paused = !paused;
			updatePauseButton();
			// Resuming reloads the messages, which brings in those that arrived while the view was
			// paused.
			if (!paused)
				fillMessages();
		} else if (o == btnSubscribe) {
			iIM.showTopicSubscription();
		} else if (o == btnPost) {
			String id = (String)lstTopics.getSelectedValue();
			Vector v = new Vector();
			// The alert channel, and ids without a topic object, are not used as post targets; in
			// those cases the Vector passed to Alert.AddMsg is empty.
			if (id != null && !id.equals(TopicManager.ID_ALERT_ID) && TopicManager.getTopic(id) != null)
				v.addElement(TopicManager.getTopic(id));
			Alert.AddMsg(v, null, 0);
		} else if (o == btnHelp) {
			HelpManager.showHelp("viewtopics");
		}
	}

	public void dispose() {
		// The isDisplayable check means only the first dispose counts; a second call leaves
		// openedCount and the registrations alone.
		if (isDisplayable()) {
			openedCount--;
			iIM.removeSubscriptionListener(this);
			ApplicationManager.removeActiveObject(this);
		}
		super.dispose();
	}
}
