package com.sun.im.desktop;

import com.sun.im.service.ReadOnlyMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The messenger as the beans see it: one per client, made by the messenger before any bean runs.
 */
public class MessengerAppContext {
    private static MessengerAppContext _context = null;

    /** content type -> list of MessengerMessageListener */
    private HashMap _listeners = new HashMap();

    /**
     * The context of the running messenger, or null before it exists.
     */
    public static MessengerAppContext getAppContext() {
        return _context;
    }

    /**
     * Makes this the context of the running messenger.
     */
    public MessengerAppContext() {
        _context = this;
    }

    public synchronized void addMessageListener(String contentType, MessengerMessageListener l)
        throws MessengerException {
        if (contentType == null || l == null) {
            throw new MessengerException("content type and listener must not be null");
        }
        List list = (List) _listeners.get(contentType.toLowerCase());
        if (list == null) {
            list = new ArrayList();
            _listeners.put(contentType.toLowerCase(), list);
        }
        list.add(l);
    }

    /**
     * Hands the message to the listeners of its content type.
     * @return true if a listener took it
     */
    public boolean fireMessage(ReadOnlyMessage m) {
        String type = m.getContentType();
        List list;
        synchronized (this) {
            list = (type == null) ? null : (List) _listeners.get(type.toLowerCase());
            if (list == null) {
                return false;
            }
            list = new ArrayList(list);
        }
        for (Iterator i = list.iterator(); i.hasNext();) {
            ((MessengerMessageListener) i.next()).onMessage(m);
        }
        return true;
    }

    /**
     * Shows a message from a robot (a service, not a user) in an alert window.
     */
    public void displayBotAlert(final String originator, final String subject, final String htmlBody) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane pane = new JOptionPane("<html>" + htmlBody + "</html>",
                                                   JOptionPane.INFORMATION_MESSAGE);
                JDialog d = pane.createDialog(null, subject + " - " + originator);
                d.setModal(false);
                d.setVisible(true);
            }
        });
    }
}
