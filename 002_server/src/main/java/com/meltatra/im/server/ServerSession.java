/*
 * Adapts an inbound stream to whichever peer opened it. streamNamespace inspects the raw stream
 * header and records the namespace. That namespace then chooses the dispatcher, the stream
 * prefixes and the features offered. For server peers, startDialback checks the peer's key through
 * an OutDialbackConnection, and finishDialback sends the db:result reply. It then marks the
 * session ready and authenticated, and hands it to the parent S2SSession, or closes it when the
 * check fails.
 */
package com.meltatra.im.server;

import java.nio.channels.ByteChannel;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackVerify;

/**
 * A stream accepted on the server port: a server (jabber:server, with dialback), an external
 * component (jabber:component:accept) or a client (jabber:client).
 */
public class ServerSession extends ClientSession {

    static final String COMPONENT_NS = "jabber:component:accept";
    static final String SERVER_NS = "jabber:server";

    private String _ns = SERVER_NS;
    private S2SSession _parent;
    private boolean _ready = false;
    private JID _dialbackFrom;

    public ServerSession(NioSelectAcceptor acceptor, ByteChannel ch) throws StreamException {
        super(acceptor, ch);
    }

    String streamNamespace(String head) {
        if (head == null) return SERVER_NS;
        // The header is searched as plain text. The component namespace is tested first. The
        // server namespace must appear quoted so that "jabber:server:dialback" alone does not
        // match it. If nothing matches, the namespace chosen before (initially server) is kept.
        if (head.indexOf(COMPONENT_NS) >= 0) _ns = COMPONENT_NS;
        else if (head.indexOf("'" + SERVER_NS + "'") >= 0 || head.indexOf("\"" + SERVER_NS + "\"") >= 0) _ns = SERVER_NS;
        else if (head.indexOf("jabber:client") >= 0) _ns = "jabber:client";
        return _ns;
    }

    ClientPacketDispatcher dispatcher() {
        if (COMPONENT_NS.equals(_ns)) return NMS.get().componentDispatcher;
        if (SERVER_NS.equals(_ns)) return NMS.get().s2sDispatcher;
        return super.dispatcher();
    }

    void prepare(StreamContext out) {
        if (SERVER_NS.equals(_ns)) {
            out.addNamespace("db", XMPPDialback.NAMESPACE);
        }
    }

    StreamElement getFeatures() {
        if (SERVER_NS.equals(_ns)) {
            // A server peer gets an empty features element. A component gets no features at all,
            // and a client gets the usual client features.
            return getDataFactory().createElementNode(new NSI("features", "http://etherx.jabber.org/streams"));
        }
        return COMPONENT_NS.equals(_ns) ? null : super.getFeatures();
    }

    boolean isAServer() {
        return SERVER_NS.equals(_ns);
    }

    boolean isReady() {
        return _ready;
    }

    void setParent(S2SSession s2s) {
        _parent = s2s;
    }

    /**
     * A db:result request from the peer: ask its authoritative server whether the key is right.
     */
    void startDialback(DialbackResult result) {
        _dialbackFrom = result.getFrom();
        // The session takes the bare domain of the claimed sender as its JID when it has none yet.
        if (getJID() == null && _dialbackFrom != null) {
            setJID(new JID(_dialbackFrom.getDomain()));
        }
        if (_dialbackFrom == null) {
            finishDialback(DialbackResult.INVALID);
            return;
        }
        String domain = _dialbackFrom.getDomain();
        // The parent S2SSession's remote host, when known, overrides the domain as the host to
        // connect to, and the parent also decides whether SSL is used.
        String host = (_parent != null && _parent.getRemoteHost() != null) ? _parent.getRemoteHost() : domain;
        boolean usessl = (_parent != null) && _parent.usessl();
        try {
            // The peer's key and this stream's outbound ID go to the verifying connection. Its
            // answer is expected to come back through finishDialback.
            new OutDialbackConnection(this, host, domain, usessl, result.getKey(), getStream().getOutboundContext().getID());
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.warning("ServerSession[" + getJID() + "] dialback with " + host + " failed: " + e);
            finishDialback(DialbackResult.INVALID);
        }
    }

    void finishDialback(DialbackVerify verify) {
        finishDialback(DialbackVerify.VALID.equals(verify.getType()) ? DialbackResult.VALID : DialbackResult.INVALID);
    }

    void finishDialback(DialbackResult.Type type) {
        boolean valid = DialbackResult.VALID.equals(type);
        Log.info("ServerSession[" + getJID() + "] dialback " + (valid ? "valid" : "invalid"));
        DialbackResult r = (DialbackResult)getDataFactory().createPacketNode(DialbackResult.NAME);
        r.setTo(_dialbackFrom);
        r.setFrom(NMS.getJID());
        r.setType(valid ? DialbackResult.VALID : DialbackResult.INVALID);
        try {
            sendNow(r);
        } catch (StreamException e) {
            Log.printStackTrace(e);
            // If the result cannot be sent, the session is treated as invalid and closed even when
            // the key checked out.
            valid = false;
        }
        _ready = valid;
        setAuthenticated(valid);
        // Only a valid session becomes ready and is registered with the parent as its inbound
        // side.
        if (valid && _parent != null) _parent.setInbound(this);
        if (!valid) {
            close();
        }
    }
}
