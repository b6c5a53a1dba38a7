/*
 * Stands for one resource of a remote user. Both its stream and its sending go to the S2S session
 * that getHomeServer takes from the RemoteUser on each call. The user must be a RemoteUser,
 * because getHomeServer casts it.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.Worker;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;

/**
 * One resource of a user on a remote server; packets to it go out through the user's S2S session.
 */
public class RemoteEndPoint extends StreamEndPoint {

    public RemoteEndPoint(RemoteUser user, JID jid) {
        super(jid);
        setUser(user);
    }

    private S2SSession getHomeServer() {
        return ((RemoteUser)getUser()).getHomeServer();
    }

    public Stream getStream() {
        return getHomeServer().getStream();
    }

    /**
     * Each packet is passed to the S2S session with a null first argument. The transaction, when
     * given, is stopped with true after all packets are handed over.
     */
    public void send(Packet[] packets, MonitorTransaction transaction, Worker w) {
        S2SSession s2s = getHomeServer();
        for (int i = 0; i < packets.length; i++) {
            s2s.send(null, packets[i]);
        }
        if (transaction != null) {
            transaction.stop(true);
        }
    }

    /**
     * Remote endpoints accept every packet.
     */
    boolean validate(Packet packet) {
        return true;
    }

    public Packet duplicate(Packet packet) {
        return (Packet)packet.copy();
    }
}
