/*
 * Connects to a JMS broker and subscribes message listeners to topics. Subscribers are registered
 * first; start then builds the connection factory by reflection, opens one session, attaches a
 * listener per topic and starts delivery. On failure the partial connection is closed and a
 * one-shot timer calls start again, while stop cancels any pending retry and closes the
 * connection. start, stop and the retry's timer bookkeeping all lock on this object.
 */
package com.meltatra.im.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

/**
 * One JMS broker connection of the JMS bridge. The factory is a TopicConnectionFactory class,
 * made with its (String broker URL) constructor when a broker is given, else with no arguments.
 * A failed start is retried every JMSManager.RETRY_PERIOD ms; a lost connection is reported to
 * JMSManager.connectionClosed, which restarts it.
 */
public class JMSProvider implements ExceptionListener {
    private String _factory;
    private String _broker;
    private List _subscribers = new ArrayList();
    private TopicConnection _connection;
    private Timer _retry;

    public JMSProvider(String factory, String broker) {
        _factory = factory;
        _broker = broker;
    }

    public void addSubscriber(String topic, String param, JMSMessageListenerFactory factory) {
        // Held as {topic, param, factory}; start reads them only when it connects, so a subscriber
        // added while connected takes effect after the next reconnect.
        _subscribers.add(new Object[] { topic, param, factory });
    }

    public synchronized void start() {
        // A live connection makes start a no-op, so repeated calls do not open a second one.
        if (_connection != null) return;
        try {
            Class c = Class.forName(_factory);
            TopicConnectionFactory tcf = (TopicConnectionFactory) ((_broker != null)
                    ? c.getConstructor(new Class[] { String.class }).newInstance(new Object[] { _broker })
                    : c.getDeclaredConstructor().newInstance());
            _connection = tcf.createTopicConnection();
            _connection.setExceptionListener(this);
            // One non-transacted, auto-acknowledging session serves all topic subscribers.
            TopicSession session = _connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            for (Iterator i = _subscribers.iterator(); i.hasNext();) {
                Object[] s = (Object[]) i.next();
                Topic topic = session.createTopic((String) s[0]);
                session.createSubscriber(topic).setMessageListener(
                        ((JMSMessageListenerFactory) s[2]).createMessageListener((String) s[0], (String) s[1]));
                Log.info("[JMSProvider] subscribed to " + s[0] + " at " + _broker);
            }
            // Delivery starts only after every listener is set.
            _connection.start();
        } catch (Exception e) {
            Log.error("[JMSProvider] cannot connect to " + _broker + " (" + _factory + "): " + e);
            // Clearing the half-built connection lets the retried start get past the null check
            // above.
            close();
            scheduleRetry();
        }
    }

    public synchronized void stop() {
        if (_retry != null) {
            _retry.cancel();
            _retry = null;
        }
        close();
    }

    public void onException(JMSException e) {
        Log.warning("[JMSProvider] connection to " + _broker + " lost: " + e);
        JMSManager.getInstance().connectionClosed(this);
    }

    private void close() {
        if (_connection == null) return;
        try {
            _connection.close();
        } catch (JMSException e) {
        }
        _connection = null;
    }

    private void scheduleRetry() {
        // At most one retry is pending at a time.
        if (_retry != null) return;
        _retry = new Timer("JMSProvider retry");
        _retry.schedule(new TimerTask() {
            public void run() {
                synchronized (JMSProvider.this) {
                    // The timer is cleared before start so that a start that fails again can
                    // schedule a new retry.
                    _retry.cancel();
                    _retry = null;
                }
                start();
            }
        }, JMSManager.RETRY_PERIOD);
    }
}
