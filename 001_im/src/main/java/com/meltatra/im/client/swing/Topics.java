/*
 * Connects the Swing topic windows to TopicManager. It creates and deletes news channels, routes
 * incoming topic and alert messages, and opens the topic management, subscription and view
 * windows. After a change, TopicManager is updated first, then SubscriptionListeners are told
 * through fireSubscriptionListeners, then open windows are redrawn through refreshTopicViews. The
 * listener list and the subscription frame are static and shared by every Topics instance; the
 * topic view and the management dialog belong to one instance.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.swing.login.DefaultLoginDialog;
import com.meltatra.im.client.swing.topic.TopicManagement;
import com.meltatra.im.client.swing.topic.TopicSubscriptionFrame;
import com.meltatra.im.client.swing.topic.TopicView;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.ConflictException;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;

import java.awt.Frame;
import java.util.Vector;

public class Topics {
	/**
	 * Loaded when the class initializes, so ID_ITEM_EXISTS already holds the localized conflict
	 * text before any method runs.
	 */
	static SafeResourceBundle topicsBundle = new com.meltatra.im.client.util.SafeResourceBundle(
			"com.meltatra.im.client.swing.topic.topic");

	// topic ID conflict
	public static final String ID_ITEM_EXISTS = topicsBundle.getString("TopicManagement_topic_already_exists");
	
	// topic subscriptions listeners
	private static Vector subscriptionListeners = null;
	/**
	 * Static, so refreshTopicViews reaches the frame opened from any instance; it is set in
	 * showTopicSubscription.
	 */
	private static com.meltatra.im.client.swing.topic.TopicSubscriptionFrame tsFrame = null;

	private com.meltatra.im.client.swing.topic.TopicView _topicView = null;

	private Client parent;

	private com.meltatra.im.client.swing.login.DefaultLoginDialog login;

	private TopicManagement topicManager;

	public Topics(Client c, com.meltatra.im.client.swing.login.DefaultLoginDialog d) {
		parent = c;
		login = d;
	}

	public void init() {
		initTopicConnections();
	}

	public void close() {
		if (_topicView != null)
			_topicView.dispose();
		_topicView = null;
	}

	/*
	 * Adds a subscription listener
	 */
	private final static synchronized void addSubscriptionListener(SubscriptionListener l) {
		if (subscriptionListeners == null)
			subscriptionListeners = new Vector(2);

		// Duplicates are ignored, so registering the same view twice does not deliver each event
		// twice.
		if (subscriptionListeners.contains(l)) {
			return;
		}

		subscriptionListeners.addElement(l);
	}

	public final boolean addTopic(String name, String server, int access) {
		if (!parent.isConnected()) {
			return false;
		}

		// The channel is created under the name returned by getValidDestinationName, not under the
		// raw input.
		name = Manager.getValidDestinationName(name);
		try {
			NewsChannel t = Manager._newsSession.newNewsChannel(name, null, access);
            TopicManager.addTopicToServer(t);
		} catch (ConflictException ce) {
			ApplicationManager.showMessageBox(ID_ITEM_EXISTS);
			return false;
		} catch (CollaborationException collexp) {
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		refreshTopicViews(true);
		return true;
	}

	/* Clone the list of subscription listeners */
	public final static synchronized Vector cloneListeners() {
		return (Vector) subscriptionListeners.clone();
	}

	public final void deleteTopic(NewsChannel t) {
		// Listeners get type 1 while the topic is still held by TopicManager, since the deletion
		// follows the notification. Topics that are not subscribed are deleted without an event.
		if (TopicManager.isTopicSubscribed(t.getDestination())) {
			fireSubscriptionListeners(t.getDestination(), 1, null);
		}
		TopicManager.deleteTopic(t);
		refreshTopicViews(true);
	}
	
	public final static void fireSubscriptionListeners(String name, int type, String id) {
		if (subscriptionListeners == null) {
			return;
		}

		// Callbacks run over a copy taken under the class lock, so a listener may add or remove
		// listeners inside subscriptionChange without disturbing this loop, and the lock is not
		// held while listeners run.
		Vector tl = cloneListeners();
		int size = tl.size();
		if (size == 0) {
			return;
		}

		SubscriptionEvent event = new SubscriptionEvent(name, type, id);

		for (int i = 0; i < size; i++) {
			SubscriptionListener listener = (SubscriptionListener) tl.elementAt(i);
			listener.subscriptionChange(event);
		}
	}

	public static void handleAlertMsg(Message m) {
		// Alert messages are stored under ID_ALERT_ID only while the alert channel is enabled;
		// otherwise they are dropped here.
		if (TopicManager.isTopicAlertChannelEnabled())
			TopicManager.addTopicMessage(TopicManager.ID_ALERT_ID, m, true);
	}

	public final void handleNewTopicMsg(Message m, NewsChannel nc) {
		String cname = nc.getDestination();
		TopicManager.addTopicMessage(cname, m, false);
		// Type 2 carries the message ID and is sent after the message is stored, so listeners can
		// find it; views are refreshed with update=false.
		fireSubscriptionListeners(cname, 2, m.getMessageId());
		refreshTopicViews(false);
	}

	public final void initTopicConnections() {
		Manager.Out("DEBUG: Topics.initTopicConnections()");
		// Runs on the calling thread, unlike the static refreshTopics, which queues the same call
		// on Manager.worker.
		TopicManager.refreshTopics();
	}

	public final void openTopicManager() {
		if (TopicManagement.isTopicManagementOpened()) {
			topicManager.setVisible(true);
		} else {
			topicManager = new TopicManagement(this.login);
			topicManager.setVisible(true);
		}
	}

	public static void refreshTopics() {
		Manager.worker.addRunnable(new TopicRefreshRunnable());
	}

	/*
	 * Refreshes the topic management and topic subscription views
	 */
	public final void refreshTopicViews(boolean update) {
		if (topicManager != null) {
			topicManager.refresh(update);
		}

		if (tsFrame != null) {
			tsFrame.refresh();
		}
	}
	
	/*
	 * Removes a subscription listener
	 */
	public final static synchronized void removeSubscriptionListener(SubscriptionListener l) {
		if (subscriptionListeners == null) {
			subscriptionListeners = new Vector(2);
		}

		subscriptionListeners.removeElement(l);
	}
	
	
	public void showTopicSubscription() {
		// Only one subscription frame opens at a time; the new one replaces tsFrame so later
		// refreshes reach it.
		if (TopicSubscriptionFrame._OPEN)
			return;

		tsFrame = new TopicSubscriptionFrame();
		tsFrame.setVisible(true);
		tsFrame.refresh();
	}

	public final void showTopicView() {
		Manager.Out("DEBUG: Topics.showTopicView()");
		// An open view is restored from the minimized state and raised. Otherwise a new view is
		// built and registered for subscription events.
		if (TopicView.getOpenedTopicsCount() > 0) {
			_topicView.setVisible(true);
			_topicView.setState(Frame.NORMAL);
			_topicView.toFront();
		} else {
			_topicView = new TopicView();
			addSubscriptionListener(_topicView);
		}
	}

	public final TopicView getTopicView() {
		return _topicView;
	}
	
	public final void updatePauseButton(){
		if (_topicView!=null){
			_topicView.updatePauseButton();
		}
	}
	
	private final static class TopicRefreshRunnable implements Runnable {
		public void run() {
			TopicManager.refreshTopics();
		}
	}
	
	private final static class TopicUpdateThread implements Runnable{
		public void run() {
		}
	}
}
