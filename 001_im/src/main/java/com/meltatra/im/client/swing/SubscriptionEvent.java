package com.meltatra.im.client.swing;

/**
 * Types: 0 subscribed, 1 unsubscribed or deleted, 2 new message (id is the message id), 5 the
 * alert channel setting changed.
 */
public class SubscriptionEvent {
	private String name;
	private int type;
	private String id;

	public SubscriptionEvent(String name, int type, String id) {
		this.name = name;
		this.type = type;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getId() {
		return id;
	}
}
