package com.meltatra.im.client.swing;

import java.util.EventListener;

/**
 * Told of topic subscription changes fired by Topics.
 */
public interface SubscriptionListener extends EventListener {
	public void subscriptionChange(SubscriptionEvent event);
}
