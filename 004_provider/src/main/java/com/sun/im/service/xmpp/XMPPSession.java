/*
 * Opens one stream, optionally switches it to TLS, then authenticates as a client or component,
 * and afterwards carries the traffic of lazily created services. A synchronous exchange registers
 * a key in _pending before sending. The stream's reader thread, in packetTransferred, then stores
 * the matching reply under that key and wakes waitFor. IQ replies are keyed by id, and other
 * top-level elements by "#" plus their local name. Incoming requests go to handleRequest, and
 * messages and presences go to attachments or the services. Listener callbacks run on one daemon
 * thread, and close marks the session closed, wakes every waiter and shuts that thread down.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.ApplicationInfo;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.ConflictException;
import com.sun.im.service.NewsService;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.TimeoutException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.util.DigestHash;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;

/**
 * A session with the server over one XMPP stream: a client logged in with jabber:iq:auth, or
 * an external component (jabber:component:accept) that did the handshake. A reader thread
 * parses what arrives; requests wait for their answer, everything else goes to the services.
 */
public class XMPPSession implements CollaborationSession, PacketListener, StreamStatusListener {

    /**
     * Milliseconds waitFor allows for one answer, so a request gives up after 30 seconds.
     */
    static final long TIMEOUT = 30000;
    static final NSI IQ_NAME = new NSI("iq", null);
    static final NSI MESSAGE_NAME = new NSI("message", null);
    static final NSI PRESENCE_NAME = new NSI("presence", null);
    static final String NS_AUTH = "jabber:iq:auth";
    static final String NS_PRIVATE = "jabber:iq:private";
    static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
    static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    private static final String HANDSHAKE = "#handshake";

    private final XMPPSessionProvider _provider;
    private final CollaborationSessionListener _listener;
    private final XMPPConnection _connection;
    final Stream _stream;
    final StreamDataFactory _sdf;
    JID _jid;
    /**
     * A key mapped to null means a reply is awaited, and packetTransferred fills only keys already
     * present, so unasked replies are not stored. The map is also the lock for _lastId and the
     * monitor waiters sleep on.
     */
    private final HashMap _pending = new HashMap();
    /**
     * Incremented under the _pending lock, so concurrent iq calls get distinct ids "c1", "c2" and
     * so on.
     */
    private int _lastId;
    /**
     * Volatile, so send and waitFor on other threads see close at once.
     */
    private volatile boolean _closed;
    private XMPPPrincipal _principal;
    private XMPPPresenceService _presence;
    private XMPPConferenceService _conference;
    private XMPPNewsService _news;
    private XMPPPersonalStoreService _store;
    private XMPPNotificationService _notification;
    final XMPPAttachments _attachments = new XMPPAttachments(this);
    /**
     * One thread runs listener calls in order, off the reader thread; as a daemon thread it does
     * not keep the JVM alive.
     */
    private final ExecutorService _events = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "xmpp-events");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * loginName is "user[@domain][/resource]" for a client, the component's JID for a
     * component; serviceUrl is "host[:port]".
     */
    XMPPSession(XMPPSessionProvider provider, String serviceUrl, String loginName, String password,
            CollaborationSessionListener listener, Object trust) throws CollaborationException {
        _provider = provider;
        _listener = listener;
        String host = serviceUrl;
        int port = provider.getDefaultPort();
        // With lastIndexOf and colon > 0, "im.corp.org:5223" gives host "im.corp.org" and port
        // 5223; with no colon the provider's default port stays.
        int colon = serviceUrl.lastIndexOf(':');
        if (colon > 0) {
            host = serviceUrl.substring(0, colon);
            port = Integer.parseInt(serviceUrl.substring(colon + 1).trim());
        }
        String user = loginName == null ? "" : loginName, domain = host, resource = "im";
        int slash = user.indexOf('/');
        if (slash >= 0) {
            resource = user.substring(slash + 1);
            user = user.substring(0, slash);
        }
        int at = user.lastIndexOf('@');
        if (at >= 0) {
            domain = user.substring(at + 1);
            user = user.substring(0, at);
        }
        // A component addresses the stream to its own JID, a client to the domain.
        String to = provider.isComponent() ? loginName : domain;
        _connection = new XMPPConnection(host, port, provider.isComponent() ? "jabber:component:accept" : "jabber:client",
                provider.useSSL(), trust);
        _stream = _connection.getStream();
        _sdf = _stream.getDataFactory();
        _stream.addPacketListener(this);
        _stream.addStreamStatusListener(this);
        // The connection's loss hook and the DISCONNECTED status both end in lost(), which returns
        // once closed, so the listener hears of a loss at most once.
        _connection._onLost = new Runnable() {
            public void run() {
                lost();
            }
        };
        try {
            // The key must exist before the stream opens, since the reader may deliver the
            // server's features at once, and an element nobody waits for is dropped.
            if (provider.useStartTLS()) expect("#features");
            _connection.open(to, provider.useStartTLS());
            _connection.start();
            if (provider.useStartTLS()) startTLS(to);
            if (loginName == null) {
                // a bare stream, for registration
            } else if (provider.isComponent()) {
                _jid = new JID(loginName);
                handshake(password);
            } else {
                String from = _stream.getInboundContext().getAttributeValue("from");
                // The 'from' of the server's stream header replaces the host as domain only when
                // the login name had no "@domain".
                if (from != null && from.length() > 0 && at < 0) domain = from;
                authenticate(user, password, resource);
                _jid = new JID(user, domain, resource);
                _principal = new XMPPPrincipal(_jid.toBareJID().toString(), null);
                loadPolicy();
            }
        } catch (CollaborationException e) {
            // On failure the half-open connection and event thread are closed before the exception
            // goes on.
            close();
            throw e;
        }
    }

    /** STARTTLS, which the server must offer. */
    private void startTLS(String to) throws CollaborationException {
        Packet features = waitFor("#features");
        if (features.getFirstElement("starttls") == null) throw new CollaborationException("the server offers no TLS");
        // #proceed is registered before starttls is sent so the reply cannot arrive unclaimed;
        // only after it arrives is the socket switched.
        expect("#proceed");
        send(_sdf.createPacketNode(new NSI("starttls", "urn:ietf:params:xml:ns:xmpp-tls")));
        waitFor("#proceed");
        _connection.startTLS(to);
    }

    /** Keeps the next top-level element of this name ("#" + local name) for waitFor. */
    private void expect(String key) {
        synchronized (_pending) {
            _pending.put(key, null);
        }
    }

    private void handshake(String password) throws CollaborationException {
        Packet h = _sdf.createPacketNode(new NSI("handshake", null));
        // The value is the SHA-1 hash of the server's stream id followed by the shared secret.
        h.addText(DigestHash.SHA1.hash(_stream.getInboundContext().getID() + password));
        expect(HANDSHAKE);
        send(h);
        try {
            // A timeout keeps its type; any other failure, such as the connection closing while
            // waiting, reads as a refused handshake.
            waitFor(HANDSHAKE);
        } catch (TimeoutException e) {
            throw e;
        } catch (CollaborationException e) {
            throw new AuthenticationException("handshake refused");
        }
    }

    /**
     * jabber:iq:auth: the digest when the server offers it, else (or when the digest is
     * refused, as with realms that keep no readable password) the plain password.
     */
    private void authenticate(String user, String password, String resource)
            throws CollaborationException {
        // A GET carrying only the username asks which fields the server accepts.
        Packet fields = request(iq(InfoQuery.GET, null, authQuery(user, null, null, null)));
        StreamElement offered = fields.getFirstElement("query");
        Packet result = null;
        if (offered != null && offered.getFirstElement("digest") != null) {
            // the same computation the server's realm manager checks a digest with
            String d = DigestHash.SHA1.hash(_stream.getInboundContext().getID() + password);
            result = answer(iq(InfoQuery.SET, null, authQuery(user, "digest", d, resource)));
        }
        // If no digest was tried, result is null and the check stops there, so offered is read
        // only when it was non-null. The plain password is also sent when the digest was refused
        // and the server listed a password field.
        if (result == null || (InfoQuery.ERROR.equals(result.getType()) && offered.getFirstElement("password") != null))
            result = answer(iq(InfoQuery.SET, null, authQuery(user, "password", password, resource)));
        if (InfoQuery.ERROR.equals(result.getType())) {
            String c = errorCondition(result);
            // Conditions carry '_' because errorCondition rewrites '-', as in "not_authorized".
            // These three become AuthenticationException, anything else ConflictException or
            // CollaborationException.
            if ("not_authorized".equals(c) || "forbidden".equals(c) || "not_acceptable".equals(c))
                throw new AuthenticationException(errorText(result));
            throw toException(result);
        }
    }

    private StreamElement authQuery(String user, String field, String value, String resource) {
        StreamElement q = _sdf.createElementNode(new NSI("query", NS_AUTH), null);
        q.addElement("username").addText(user);
        if (field != null) q.addElement(field).addText(value);
        if (resource != null) q.addElement("resource").addText(resource);
        return q;
    }

    /** The user's policy (sunmsgrpolicy) becomes the properties of getPrincipal(). */
    private void loadPolicy() {
        try {
            StreamElement p = getPrivate("sunmsgrpolicy", "sun:xmpp:properties");
            if (p == null) return;
            for (Iterator i = p.listElements("property").iterator(); i.hasNext(); ) {
                StreamElement prop = (StreamElement)i.next();
                StreamElement v = prop.getFirstElement("value");
                // A property without a value element is stored as an empty string; a later
                // property of the same name replaces an earlier one.
                _principal.setProperty(prop.getAttributeValue("name"), v == null ? "" : v.normalizeTrimText());
            }
        } catch (CollaborationException e) {
            // no policy: the principal has no properties
        }
    }

    /** The child element name/ns of the user's jabber:iq:private storage, or null. */
    StreamElement getPrivate(String name, String ns) throws CollaborationException {
        StreamElement q = _sdf.createElementNode(new NSI("query", NS_PRIVATE), null);
        q.add(_sdf.createElementNode(new NSI(name, ns), null));
        // request throws on an error answer, so missing storage reaches loadPolicy as an
        // exception, which it ignores.
        StreamElement r = request(iq(InfoQuery.GET, null, q)).getFirstElement("query");
        return r == null ? null : r.getFirstElement(name);
    }

    void setPrivate(StreamElement data) throws CollaborationException {
        StreamElement q = _sdf.createElementNode(new NSI("query", NS_PRIVATE), null);
        q.add(data);
        request(iq(InfoQuery.SET, null, q));
    }

    String getDomain() {
        return _jid.getDomain();
    }

    Packet iq(Packet.Type type, String to, StreamElement child) {
        Packet p = _sdf.createPacketNode(IQ_NAME, InfoQuery.class);
        p.setType(type);
        synchronized (_pending) {
            // Taken under the same lock as the waiters, so two threads never share an id.
            p.setID("c" + (++_lastId));
        }
        if (to != null) p.setTo(new JID(to));
        if (child != null) p.add(child);
        return p;
    }

    void send(Packet p) throws CollaborationException {
        if (_closed) throw new CollaborationException("not connected");
        // A component stamps its own JID on every packet that has no sender, except the handshake
        // element.
        if (_provider.isComponent() && p.getFrom() == null && !"handshake".equals(p.getLocalName()))
            p.setFrom(_jid);
        try {
            _stream.send(p);
        } catch (StreamException e) {
            throw new CollaborationException(e.getMessage());
        }
    }

    /** Sends an IQ and returns its answer; an error answer is thrown. */
    Packet request(Packet iq) throws CollaborationException {
        Packet p = answer(iq);
        if (InfoQuery.ERROR.equals(p.getType())) throw toException(p);
        return p;
    }

    /** Sends an IQ and returns its answer, which may be an error. */
    Packet answer(Packet iq) throws CollaborationException {
        String id = iq.getID();
        synchronized (_pending) {
            // Registered before sending; a fast answer found without its key would be dropped and
            // the caller would time out.
            _pending.put(id, null);
        }
        send(iq);
        return waitFor(id);
    }

    private Packet waitFor(String id) throws CollaborationException {
        // The deadline is fixed once and the remaining time recomputed on each wake, since
        // notifyAll wakes every waiter for any reply and wait may return early.
        long end = System.currentTimeMillis() + TIMEOUT;
        synchronized (_pending) {
            try {
                long left = TIMEOUT;
                while (_pending.get(id) == null && !_closed && left > 0) {
                    _pending.wait(left);
                    left = end - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                // The key is removed so a later reply for it is not kept.
                _pending.remove(id);
                throw new CollaborationException("interrupted");
            }
            // A null here means timeout or closure, which the lines below tell apart.
            Packet p = (Packet)_pending.remove(id);
            if (p != null) return p;
        }
        if (_closed) throw new CollaborationException("connection closed");
        throw new TimeoutException("no answer from the server");
    }

    /** The condition of an error answer, with '-' written as '_'. */
    static String errorCondition(Packet p) {
        StreamElement err = p.getFirstElement("error");
        if (err != null) {
            for (Iterator i = err.listElements().iterator(); i.hasNext(); ) {
                String n = ((StreamElement)i.next()).getLocalName();
                // The first child not named text is the condition: <item-not-found/> gives
                // "item_not_found"; with no error element or only text, the result is
                // "undefined_condition".
                if (!"text".equals(n)) return n.replace('-', '_');
            }
        }
        return "undefined_condition";
    }

    static String errorText(Packet p) {
        StreamElement err = p.getFirstElement("error");
        StreamElement t = err == null ? null : err.getFirstElement("text");
        return t != null ? t.normalizeTrimText() : errorCondition(p);
    }

    static CollaborationException toException(Packet p) {
        if ("conflict".equals(errorCondition(p))) return new ConflictException(errorText(p));
        return new CollaborationException(errorText(p));
    }

    public void packetTransferred(PacketEvent evt) {
        if (!PacketEvent.RECEIVED.equals(evt.getType())) return;
        Packet p = evt.getData();
        try {
            if (p instanceof InfoQuery) {
                String id = p.getID();
                // Only result and error replies whose id is awaited complete a wait; unmatched
                // ones are ignored.
                if ((InfoQuery.RESULT.equals(p.getType()) || InfoQuery.ERROR.equals(p.getType())) && id != null) {
                    synchronized (_pending) {
                        if (_pending.containsKey(id)) {
                            _pending.put(id, p);
                            _pending.notifyAll();
                        }
                    }
                } else if (InfoQuery.GET.equals(p.getType()) || InfoQuery.SET.equals(p.getType())) {
                    handleRequest(p);
                }
            } else if (p instanceof Message) {
                // Messages with attachment data go to the attachments helper; otherwise conference
                // and then news may claim them, and notification gets what both decline.
                if (p.getFirstElement(XMPPAttachments.DATA) != null) _attachments.data(p);
                else if (!getConferenceServiceImpl().handle(p) && !getNewsServiceImpl().handle(p))
                    getNotificationServiceImpl().handle(p);
            } else if (p instanceof Presence) {
                if (!getConferenceServiceImpl().handle(p)) getPresenceServiceImpl().handle(p);
            } else {
                // Other elements, such as features, handshake or TLS proceed, are handed over
                // under "#" plus their name when awaited.
                synchronized (_pending) {
                    if (_pending.containsKey("#" + p.getLocalName())) {
                        _pending.put("#" + p.getLocalName(), p);
                        _pending.notifyAll();
                    }
                }
            }
        } catch (Exception e) {
            // a packet that cannot be handled is dropped
        }
    }

    /** Answers disco#info with the application's identity, a roster push, attachments; refuses the rest. */
    private void handleRequest(Packet p) throws CollaborationException {
        // The reply reuses the request's id and goes back to its sender; its type stays result
        // unless the request is unsupported.
        Packet r = iq(InfoQuery.RESULT, null, null);
        r.setID(p.getID());
        r.setTo(p.getFrom());
        if (p.getExtension(NS_DISCO_INFO) != null && InfoQuery.GET.equals(p.getType())) {
            DiscoInfoQuery q = (DiscoInfoQuery)_sdf.createElementNode(new NSI("query", NS_DISCO_INFO), null);
            ApplicationInfo ai = _provider.getApplicationInfo();
            if (ai != null) q.addIdentity(ai.getCategory(), ai.getType(), ai.getName());
            q.addFeature(NS_DISCO_INFO);
            r.add(q);
        } else if (p.getExtension(XMPPPersonalStoreService.NS_ROSTER) != null) {
            // The roster push is answered with an empty result.
            getPersonalStoreServiceImpl().handlePush(p);
        } else if (p.getExtension(XMPPAttachments.NS_SI) != null || p.getExtension(XMPPAttachments.NS_IBB) != null) {
            _attachments.request(p, r);
        } else {
            r.setType(InfoQuery.ERROR);
            r.add(_sdf.createPacketError(PacketError.CANCEL, "service-unavailable"));
        }
        send(r);
    }

    /** Listener calls run on their own thread, so they may call back into the session. */
    void deliver(Runnable r) {
        // Once the executor is shut down, new calls are not queued.
        if (!_events.isShutdown()) _events.execute(r);
    }

    public void statusChanged(StreamStatusEvent evt) {
        if (Stream.DISCONNECTED.equals(evt.getNextStatus())) lost();
    }

    /**
     * Synchronized so two loss signals on different threads cannot both pass the _closed check;
     * the error call is queued before close shuts the executor, so it still runs.
     */
    private synchronized void lost() {
        if (_closed) return;
        if (_listener != null) deliver(new Runnable() {
            public void run() {
                _listener.onError(new CollaborationException("connection to the server lost"));
            }
        });
        close();
    }

    /** Ends the stream; listener calls already queued still run. */
    void close() {
        // The flag is set and waiters woken first, so a blocked waitFor ends with "connection
        // closed" instead of waiting out the timeout.
        _closed = true;
        synchronized (_pending) {
            _pending.notifyAll();
        }
        _connection.close();
        _events.shutdown();
    }

    public CollaborationPrincipal getPrincipal() {
        return _principal;
    }

    public CollaborationPrincipal createPrincipal(String uid) throws CollaborationException {
        // "bob" becomes "bob@" plus the session's domain; a uid containing '@' or '/' is used as
        // given.
        if (uid.indexOf('@') < 0 && uid.indexOf('/') < 0) uid = uid + "@" + getDomain();
        return new XMPPPrincipal(uid, null);
    }

    public NotificationService getNotificationService() {
        return getNotificationServiceImpl();
    }

    public PresenceService getPresenceService() {
        return getPresenceServiceImpl();
    }

    public ConferenceService getConferenceService() {
        return getConferenceServiceImpl();
    }

    public NewsService getNewsService() {
        return getNewsServiceImpl();
    }

    public PersonalStoreService getPersonalStoreService() {
        return getPersonalStoreServiceImpl();
    }

    /**
     * Synchronized because the reader thread and callers may ask at once, so a session holds at
     * most one of each service.
     */
    synchronized XMPPNotificationService getNotificationServiceImpl() {
        if (_notification == null) _notification = new XMPPNotificationService(this);
        return _notification;
    }

    synchronized XMPPPresenceService getPresenceServiceImpl() {
        if (_presence == null) _presence = new XMPPPresenceService(this);
        return _presence;
    }

    synchronized XMPPConferenceService getConferenceServiceImpl() {
        if (_conference == null) _conference = new XMPPConferenceService(this);
        return _conference;
    }

    synchronized XMPPNewsService getNewsServiceImpl() {
        if (_news == null) _news = new XMPPNewsService(this);
        return _news;
    }

    synchronized XMPPPersonalStoreService getPersonalStoreServiceImpl() {
        if (_store == null) _store = new XMPPPersonalStoreService(this);
        return _store;
    }

    public void logout() {
        if (_closed) return;
        try {
            if (!_provider.isComponent()) {
                // A client announces unavailable presence first; a failed send still leads to
                // close.
                Packet p = _sdf.createPacketNode(PRESENCE_NAME, Presence.class);
                p.setType(Presence.UNAVAILABLE);
                send(p);
            }
        } catch (CollaborationException e) {
            // closing anyway
        }
        close();
    }
}
