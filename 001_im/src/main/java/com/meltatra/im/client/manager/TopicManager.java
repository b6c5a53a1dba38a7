/*
 * Caches the news channels by destination name in _topics, the names subscribed to in _subscribed,
 * and locally kept messages per name in _messages; all three are static and shared, and clearCache
 * empties them at login. refreshTopics fills the cache from _newsSession, which Manager.login
 * sets, and subscribes the shared _listener to each channel not yet subscribed. That listener
 * hands new messages to the topics window on the event thread, or stores them in _messages when no
 * window exists. getTopicMessages prefers the server's messages and falls back to the stored ones.
 * The alert channel is served by the ALERT_TOPIC proxy and never reaches the server.
 */
package com.meltatra.im.client.manager;

import com.meltatra.im.client.iIM;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The news channels (topics) known to the user, the ones subscribed to and their messages. The
 * alert channel is a topic of the client only: it keeps the alerts received.
 */
public class TopicManager extends Manager {
    public static final String ID_ALERT_ID = "Alerts";
    /**
     * The same string as ID_ALERT_ID, so either name matches the alert channel.
     */
    public static final String ID_TOPIC_ALERT_ID = ID_ALERT_ID;

    private static Hashtable _topics = new Hashtable();
    private static Vector _subscribed = new Vector();
    private static Hashtable _messages = new Hashtable();
    /**
     * Set at login from the user's settings; getTopicIds lists the alert channel only while this
     * is true.
     */
    private static boolean _alertChannelEnabled = false;

    /** Stands for the alert channel where a NewsChannel is needed; only its name answers. */
    private static final NewsChannel ALERT_TOPIC = (NewsChannel) Proxy.newProxyInstance(
        NewsChannel.class.getClassLoader(), new Class[] { NewsChannel.class }, new InvocationHandler() {
            // equals compares identity, so the proxy equals only itself. Every other method, such
            // as subscribe or getMessages, throws, which is why the subscribe, unsubscribe and
            // message paths below test for ALERT_TOPIC or the alert name first.
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("equals")) {
                    return Boolean.valueOf(proxy == args[0]);
                } else if (m.getName().equals("hashCode")) {
                    return Integer.valueOf(ID_ALERT_ID.hashCode());
                } else if (m.getName().equals("isPublic")) {
                    return Boolean.FALSE;
                } else if (m.getName().equals("getDestination") || m.getName().equals("toString")) {
                    return ID_ALERT_ID;
                }
                throw new CollaborationException(ID_ALERT_ID + " is not a news channel");
            }
        });

    /** New messages of subscribed channels go to the topic views. */
    private static ConferenceListener _listener = new ConferenceListener() {
        // invokeLater moves the message to the event thread. Without a topics window, it is stored
        // under the channel's destination so that getTopicMessages can still return it.
        public void onMessageAdded(final Conference c, final Message m) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (iIM.getTopics() != null) {
                        iIM.getTopics().handleNewTopicMsg(m, (NewsChannel) c);
                    } else {
                        addTopicMessage(c.getDestination(), m, false);
                    }
                }
            });
        }

        public void onUserJoined(Conference c, String uid) {
        }

        public void onUserLeft(Conference c, String uid) {
        }

        public void onInvite(Conference c, InviteMessage m) {
        }
    };

    public static void clearCache() {
        _topics.clear();
        _subscribed.clear();
        _messages.clear();
    }

    public static void setTopicAlertChannelEnabled(boolean b) {
        _alertChannelEnabled = b;
    }

    public static boolean isTopicAlertChannelEnabled() {
        return _alertChannelEnabled;
    }

    /**
     * Takes in a channel the user just made, subscribed.
     */
    public static void addTopicToServer(NewsChannel t) throws CollaborationException {
        // Cached before subscribing, so the getTopic call inside addSubscribedTopic finds the
        // channel without a server lookup.
        _topics.put(t.getDestination(), t);
        addSubscribedTopic(t.getDestination());
    }

    public static boolean isTopicSubscribed(String id) {
        return _subscribed.contains(id);
    }

    /**
     * Deletes the channel on the server.
     */
    public static void deleteTopic(NewsChannel t) {
        // The local state is dropped first, so the channel is forgotten even when close fails.
        String id = t.getDestination();
        _topics.remove(id);
        _subscribed.remove(id);
        _messages.remove(id);
        try {
            t.close();
        } catch (CollaborationException e) {
            Out("TopicManager.deleteTopic: " + id + ": " + e);
        }
    }

    /**
     * Reads the channels and the subscriptions from the server, and listens to the subscribed.
     */
    public static void refreshTopics() {
        // The list of all channels is read first. Then the subscribed ones are added, and
        // _listener is attached only to names not yet in _subscribed, so a repeated refresh
        // subscribes nothing twice. An exception ends the loop, and the channels handled before it
        // stay cached.
        getTopicsFromServer(CurrentUserManager.getCurrentUserServer());
        try {
            for (Iterator i = _newsSession.getSubscribedNewsChannels().iterator(); i.hasNext();) {
                NewsChannel t = (NewsChannel) i.next();
                _topics.put(t.getDestination(), t);
                if (!_subscribed.contains(t.getDestination())) {
                    t.subscribe(_listener);
                    _subscribed.addElement(t.getDestination());
                }
            }
        } catch (Exception e) {
            Out("TopicManager.refreshTopics: " + e);
        }
    }

    /**
     * The channels the user manages.
     */
    public static NewsChannel[] getManagedTopics() {
        Vector v = new Vector();
        for (Iterator i = _topics.values().iterator(); i.hasNext();) {
            NewsChannel t = (NewsChannel) i.next();
            if (UserAccessControl.hasPrivilege(t, 30)) {
                v.addElement(t);
            }
        }
        return (NewsChannel[]) v.toArray(new NewsChannel[v.size()]);
    }

    public static int getTopicCount() {
        return getTopicIds().length;
    }

    /**
     * The names of all channels, and of the alert channel when it is on.
     */
    public static String[] getTopicIds() {
        // The alert name goes after the channel names, which come in the Hashtable's own order.
        Vector v = new Vector(_topics.keySet());
        if (_alertChannelEnabled) {
            v.addElement(ID_TOPIC_ALERT_ID);
        }
        return (String[]) v.toArray(new String[v.size()]);
    }

    /**
     * The channel of that name, looked up on the server when not known yet; null if none.
     */
    public static NewsChannel getTopic(String id) {
        // Tested first, so the alert name never causes a server lookup.
        if (ID_TOPIC_ALERT_ID.equals(id)) {
            return ALERT_TOPIC;
        }
        NewsChannel t = (NewsChannel) _topics.get(id);
        // A failed lookup is not cached, so each later call for that name asks the server again.
        if (t == null && _newsSession != null) {
            try {
                t = _newsSession.getNewsChannel(id);
                if (t != null) {
                    _topics.put(id, t);
                }
            } catch (CollaborationException e) {
                Out("TopicManager.getTopic: " + id + ": " + e);
            }
        }
        return t;
    }

    public static void clearCachedTopic(String id) {
        _topics.remove(id);
        _messages.remove(id);
    }

    public static void addTopicMessage(String id, Message m, boolean isAlert) {
        // Creates the name's list on first use; the lock keeps two threads from each creating a
        // list for the same name.
        synchronized (_messages) {
            Vector v = (Vector) _messages.get(id);
            if (v == null) {
                v = new Vector();
                _messages.put(id, v);
            }
            v.addElement(m);
        }
    }

    /**
     * The messages of the channel as the server keeps them (the alert channel's as received).
     */
    public static Message[] getTopicMessages(String id) {
        Collection c = null;
        // For the alert name, the server is skipped and the messages come from _messages. For
        // other names, the stored messages are used only when the channel is unknown, getMessages
        // fails or it returns null. When neither source has any, the result is an empty array.
        if (!ID_TOPIC_ALERT_ID.equals(id)) {
            NewsChannel t = getTopic(id);
            try {
                c = (t == null) ? null : t.getMessages();
            } catch (CollaborationException e) {
                Out("TopicManager.getTopicMessages: " + id + ": " + e);
            }
        }
        if (c == null) {
            c = (Vector) _messages.get(id);
        }
        return (c == null) ? new Message[0] : (Message[]) c.toArray(new Message[c.size()]);
    }

    public static void removeTopicMessage(String id, Message m) {
        Vector v = (Vector) _messages.get(id);
        // Does nothing when no messages are stored under that name.
        if (v != null) {
            v.removeElement(m);
        }
    }

    /**
     * The names of the channels subscribed to.
     */
    public static String[] getSubscribedTopicIDs() {
        return (String[]) _subscribed.toArray(new String[_subscribed.size()]);
    }

    /**
     * Reads the list of all channels of the server.
     */
    public static void getTopicsFromServer(String server) {
        try {
            for (Iterator i = _newsSession.getNewsChannels().iterator(); i.hasNext();) {
                NewsChannel t = (NewsChannel) i.next();
                _topics.put(t.getDestination(), t);
            }
        } catch (Exception e) {
            Out("TopicManager.getTopicsFromServer: " + server + ": " + e);
        }
    }

    public static void addSubscribedTopic(String id) throws CollaborationException {
        // A second subscription to the same name returns without error. An unknown name throws,
        // and the alert name is only recorded.
        if (_subscribed.contains(id)) {
            return;
        }
        NewsChannel t = getTopic(id);
        if (t == null) {
            throw new CollaborationException("no news channel " + id);
        }
        if (t != ALERT_TOPIC) {
            t.subscribe(_listener);
        }
        _subscribed.addElement(id);
    }

    public static void removeSubscribedTopic(String id) {
        // Removed before unsubscribing, so the name is gone from _subscribed even if unsubscribe
        // fails.
        _subscribed.remove(id);
        NewsChannel t = getTopic(id);
        if (t != null && t != ALERT_TOPIC) {
            try {
                t.unsubscribe();
            } catch (CollaborationException e) {
                Out("TopicManager.removeSubscribedTopic: " + id + ": " + e);
            }
        }
    }
}
