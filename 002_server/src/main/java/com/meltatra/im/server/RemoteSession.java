package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;

/**
 * A peer reached through its own stream: a server (S2S) or an external component.
 */
public interface RemoteSession {

    void send(StreamEndPoint from, Packet packet) throws StreamException;

    JID getJID();

    StreamDataFactory getDataFactory();

    StreamEndPoint getEndPoint(JID jid);
}
