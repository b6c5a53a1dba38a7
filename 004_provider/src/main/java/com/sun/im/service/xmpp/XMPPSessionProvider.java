/*
 * Creates XMPPSession objects, and its subclasses pick the kind of stream by overriding
 * isComponent, useSSL, useStartTLS and getDefaultPort. getSession remembers the newest session.
 * register reuses that session when the target is a service under its domain, and otherwise opens
 * a bare unauthenticated stream that is closed afterwards. Registration fetches the server's form,
 * lets the listener fill in its fields, sends them back and reports the outcome through the
 * listener's callbacks.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.ApplicationInfo;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.CollaborationSessionProvider;
import com.sun.im.service.RegistrationListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

/**
 * Client sessions: XMPP over a plain socket (default port 5222), login with jabber:iq:auth.
 */
public class XMPPSessionProvider implements CollaborationSessionProvider {

    private static final NSI REGISTER = new NSI("query", "jabber:iq:register");

    private ApplicationInfo _appInfo;
    private XMPPSession _last;

    public void setApplicationInfo(ApplicationInfo info) {
        _appInfo = info;
    }

    ApplicationInfo getApplicationInfo() {
        return _appInfo;
    }

    boolean isComponent() {
        return false;
    }

    boolean useSSL() {
        return false;
    }

    boolean useStartTLS() {
        return false;
    }

    int getDefaultPort() {
        return 5222;
    }

    public CollaborationSession getSession(String serviceUrl, String loginName, String password,
            CollaborationSessionListener listener) throws CollaborationException {
        // The listener also serves as the session's trust argument, which receives untrusted
        // certificates.
        return _last = new XMPPSession(this, serviceUrl, loginName, password, listener, listener);
    }

    /**
     * In-band registration (jabber:iq:register) of a new account on the server. The exchange runs
     * on its own thread, as the listener may ask the user (a modal dialog) for the fields.
     */
    public void register(final String server, final RegistrationListener listener) throws CollaborationException {
        // a service of the server the user is logged in to (a gateway) registers over that session
        final String to = (_last != null && server.endsWith("." + _last.getDomain())) ? server : null;
        // With a last session in "corp.org", "aim.corp.org" reuses it and addresses the IQs there;
        // "corp.org" itself does not end with ".corp.org" and gets a new stream.
        final XMPPSession s = (to != null) ? _last : new XMPPSession(this, server, null, null, null, listener);
        new Thread(new Runnable() {
            public void run() {
                try {
                    register(s, to, server, listener);
                } catch (CollaborationException e) {
                    // Errors thrown by the exchange reach the listener as internal_server_error.
                    listener.registrationFailed("internal_server_error", e.getMessage(), server);
                }
            }
        }, "register").start();
    }

    private void register(XMPPSession s, String to, String server, RegistrationListener listener) throws CollaborationException {
        try {
            StreamDataFactory sdf = s._sdf;
            // On a fresh stream 'to' is null, so the IQ goes to the server the stream was opened
            // to.
            Packet answer = s.answer(s.iq(InfoQuery.GET, to, sdf.createElementNode(REGISTER, null)));
            if (InfoQuery.ERROR.equals(answer.getType())) {
                listener.registrationFailed(XMPPSession.errorCondition(answer), XMPPSession.errorText(answer), server);
                return;
            }
            StreamElement form = answer.getFirstElement("query");
            StreamElement oob = form.getFirstElement(new NSI("x", "jabber:x:oob"));
            // An out-of-band URL means registration happens elsewhere: the listener is redirected
            // and nothing is sent.
            if (oob != null && oob.getFirstElement("url") != null) {
                try {
                    listener.redirected(new URL(oob.getFirstElement("url").normalizeTrimText()), server);
                } catch (MalformedURLException e) {
                    listener.registrationFailed("bad_request", e.getMessage(), server);
                }
                return;
            }
            // A registered element means the account exists, so the outcome is reported as an
            // update.
            boolean update = form.getFirstElement("registered") != null;
            Map fields = new LinkedHashMap();
            for (Iterator i = form.listElements().iterator(); i.hasNext(); ) {
                StreamElement f = (StreamElement)i.next();
                String n = f.getLocalName();
                // Only form fields go to the listener, in the server's order thanks to
                // LinkedHashMap; key is left out and sent back unchanged below.
                if (!"instructions".equals(n) && !"registered".equals(n) && !"x".equals(n) && !"key".equals(n))
                    fields.put(n, f.normalizeTrimText());
            }
            // A false answer from the listener cancels without sending anything.
            if (!listener.fillRegistrationInformation(fields, server)) return;
            StreamElement q = sdf.createElementNode(REGISTER, null);
            for (Iterator i = fields.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry)i.next();
                // Null values are sent as empty elements.
                q.addElement((String)e.getKey()).addText(e.getValue() == null ? "" : e.getValue().toString());
            }
            if (form.getFirstElement("key") != null) q.addElement("key").addText(form.getFirstElement("key").normalizeTrimText());
            answer = s.answer(s.iq(InfoQuery.SET, to, q));
            if (!InfoQuery.ERROR.equals(answer.getType())) {
                if (update) listener.registrationUpdated(server);
                else listener.registered(server);
            } else {
                String c = XMPPSession.errorCondition(answer);
                // The conflict condition is reported as "already_registered".
                if ("conflict".equals(c)) c = "already_registered";
                if (update) listener.registrationUpdateFailed(c, XMPPSession.errorText(answer), server);
                else listener.registrationFailed(c, XMPPSession.errorText(answer), server);
            }
        } finally {
            // Only a stream opened for this registration is closed; a reused login session stays
            // open.
            if (to == null) s.close();
        }
    }
}
