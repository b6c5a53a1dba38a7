package com.meltatra.im.server;

import javax.jms.MessageListener;

/**
 * A consumer plug-in of the JMS bridge (jms.consumer.<k>.factory, public no-arg constructor).
 * It makes the listener for the messages of one destination; param is
 * jms.consumer.<k>.param.
 */
public interface JMSMessageListenerFactory {
    public MessageListener createMessageListener(String destination, String param);
}
