package com.meltatra.im.client.swing;

import com.sun.im.service.Message;

import java.util.Vector;

/**
 * The alert controller: opens the compose window and shows received alerts.
 */
public class Alert {
	private Client parent;

	public Alert(Client c) {
		parent = c;
	}

	public void init() {
	}

	/**
	 * Closes the alert windows still open.
	 */
	public void close() {
		InstantMessageBar.closeAll();
	}

	/**
	 * type 1 alerts the users in the first Vector (chosen from the second); type 0 posts to the
	 * NewsChannels in the first Vector.
	 */
	public static void AddMsg(Vector users, Vector actives, int type) {
		new AddMsg(users, actives, type);
	}

	/**
	 * A received alert, shown in its own window.
	 */
	public static void AddMsg(Message m) {
		new InstantMessageBar(m, 1);
	}
}
