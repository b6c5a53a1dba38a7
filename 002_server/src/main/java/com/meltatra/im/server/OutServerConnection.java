/*
 * Keeps one outgoing server-to-server stream alive and authorised through dialback. The
 * constructor queues a start task on the worker; start connects, opens the stream, records the
 * inbound stream ID with the S2S session and sends a dialback key. Packets sent before dialback
 * completes are copied into a bounded pending list. A VALID db:result received on the stream sets
 * dialbackComplete and flushes that list, and other received packets go to the client packet
 * dispatcher. On disconnect the connection closes and, with keepalive, a separate thread retries
 * start every three seconds while running.
 */
package com.meltatra.im.server;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackUtilities;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;

/**
 * Represents a connection we initiated to another server.
 */
class OutServerConnection extends OutConnection implements Runnable,
        StreamStatusListener, PacketListener, EndPointListener {

    /**
     * Cap on queued packets; once 60 are waiting, further packets are dropped without notice in
     * addPendingPacket.
     */
    static final int MAX_PENDING_PACKETS = 60;

    private boolean keepalive;

    /**
     * reference to the S2SSession of which this connection is a part
     * 
     */
    S2SSession s2s;
    /**
     * Set under the lock before connecting so only one start proceeds at a time; cleared again on
     * a failed start or a disconnect so a new attempt can be scheduled.
     */
    private boolean _alive = false;
    /**
     * Guarded by this; deliverPendingPackets replaces it with a new list rather than clearing it.
     */
    private LinkedList _pendingPackets = new LinkedList();
    private StartRunnable _startRunnable = new StartRunnable();

    private ClientPacketDispatcher rq = NMS.get().getClientPacketDispatcher();

    protected OutServerConnection(S2SSession s2s, String hp, String remote,
            boolean ssl, boolean keepalive) {
        super(hp, remote, ssl);
        this.keepalive = keepalive;
        this.s2s = s2s;
        Log.debug("OutServerConnection[" + getJID() + "] Creating, host=" + hp
                + " domain=" + remote);
        // Starting is asynchronous, so the constructor returns before any connection exists and
        // early sends are queued.
        worker.addRunnable(_startRunnable);
    }

    /**
     * Dispatch received packets to the client packet dispatcher
     */
    public void packetTransferred(PacketEvent event) {
        Packet packet = event.getData();
        if (event.getType().equals(PacketEvent.RECEIVED)) {
            Log.xfer("[" + getJID() + "] Received: " + packet);
            Packet.Type type = packet.getType();
            // Error packets are only logged and never reach the dispatcher.
            if (type == Packet.ERROR) {
                Log.debug("OutServerConnection[" + getJID()
                        + "] This is an error packet");
            } else if (packet instanceof DialbackResult) {
                // A db:result with no type is a request from the other side rather than an answer
                // to ours, so it is dropped.
                if (type != null) {
                    if (type.equals(DialbackResult.VALID)) {
                        // TODO: Is this the right place to do this?
                        dialbackComplete = true;
                        Log
                                .warning("OutServerConnection[" + getJID()
                                        + "] Dialback successful");
                        deliverPendingPackets();
                    } else {
                        Log
                                .warning("OutServerConnection["
                                        + getJID()
                                        + "] Received an INVALID db:result packet.  Dropping");
                        // The close runs later on the worker thread, not inside this packet
                        // callback.
                        worker.addRunnable(new Runnable() {
                            public void run() {
                                close();
                            }
                        });
                    }
                } else {
                    Log
                            .warning("OutServerConnection["
                                    + getJID()
                                    + "] Received an initiating db:result packet.  Dropping");
                }
            } else {
                // send to regular packet dispatcher
                rq.handle(s2s.getEndPoint(packet.getFrom()), packet);
            }
        } else {
            Log.xfer("[" + getJID() + "] Sent: " + packet);
        }
    }

    /**
     * Verify the dialback result received
     * 
     * @param resPacket
     */
    void processDialbackResult(DialbackResult resPacket) {
        Packet.Type type = resPacket.getType();
        // Set even for a non-VALID result; that branch closes the connection instead.
        dialbackComplete = true;
        if (type.equals(DialbackResult.VALID)) {
            com.meltatra.im.server.Log
                    .info("OutServerConnection[" + getJID()
                            + "] dialback completed successfully");
        } else {
            com.meltatra.im.server.Log.warning("OutServerConnection["
                    + getJID() + "] Dialback failed");
            close();
        }
    }

    public void run() {
        Log.debug("OutServerConnection[" + getJID() + "] processing.");
        process();
        Log.debug("OutServerConnection[" + getJID() + "] processed.");
    }

    static Class presenceClass;

    void probe(JID jid) {
        // The Presence class is resolved on the first probe and cached in presenceClass for later
        // calls.
        Presence probe = (Presence) getDataFactory().createPacketNode(
                PresenceHandler.NAME,
                (presenceClass != null) ? presenceClass
                        : (presenceClass = OutServerConnection
                                .classForName("org.jabberstudio.jso.Presence")));
        probe.setType(Presence.PROBE);
        probe.setFrom(getJID());
        probe.setTo(jid);
        send(probe);
    }

    boolean isReady() {
        return dialbackComplete;
    }

    /**
     * Stores a copy of the packet, and schedules a start when nothing is alive, retries are
     * allowed and something is waiting, even if this packet was dropped at the cap.
     */
    synchronized void addPendingPacket(Packet p) {
        if (_pendingPackets.size() < MAX_PENDING_PACKETS) {
            _pendingPackets.add(duplicate(p));
        }
        if (_doNotRetry == false && _alive == false
                && _pendingPackets.size() > 0) {
            worker.addRunnable(_startRunnable);
        }
    }

    void deliverPendingPackets() {
        List l = null;
        // The list is swapped under the lock and then sent outside it, so packets queued during
        // delivery land in the fresh list, not the one being iterated.
        synchronized (this) {
            l = _pendingPackets;
            if (l.size() == 0)
                return;
            _pendingPackets = new LinkedList();
        }
        for (Iterator i = l.iterator(); i.hasNext();) {
            Packet p = (Packet) i.next();
            send(p);
        }
    }

    /**
     * The packet is queued whenever it is not sent: before dialback completes, when the parent
     * returns false, or when it throws; in the last case it is queued first and the exception is
     * then rethrown. Example: a send before dialback returns false and leaves the packet pending,
     * which may schedule a start.
     */
    boolean sendNow(Packet p) throws StreamException {
        boolean sent = false;
        StreamException se = null;
        if (dialbackComplete) {
            try {
                sent = super.sendNow(p);
            } catch (StreamException e) {
                se = e;
            }
        } else {
            Log.info("OutServerConnection[" + getJID()
                    + "] dialback not complete - cannot send");
        }
        if (!sent)
            addPendingPacket(p);
        if (se != null)
            throw se;
        return sent;
    }

    private void start() throws UnknownHostException,
            IOException, StreamException {
        // Check-and-set of _alive is atomic, so concurrent start tasks cannot both connect.
        synchronized (this) {
            if (_alive) {
                Log.debug("OutServerConnection[" + getJID()
                        + "] Already alive: " + hp);
                return;
            }
            _alive = true;
        }
        // With retries disabled the queue is emptied and no connection is made; _alive stays true
        // here.
        if (_doNotRetry) {
            synchronized (this) {
                _pendingPackets.clear();
            }
            return;
        }
        Log.debug("OutServerConnection[" + getJID() + "] Creating stream to "
                + hp);
        connect();
        open();
        // Records the ID of the stream's inbound context with the S2S session.
        s2s.setOutDialbackID(getStream().getInboundContext()
                .getID());
        // The dialback key is derived from the stream ID set while the stream was opened.
        String key = DialbackUtilities.generateDialbackKey(_streamID);
        DialbackResult p = (DialbackResult) getDataFactory().createPacketNode(DialbackResult.NAME);
        p.setTo(_jid);
        p.setKey(key);

        // Registered under the inbound stream ID before the packet is sent, so the request is on
        // record by the time the remote server can answer.
        S2SPacketDispatcher.addDialbackRequest(getStream()
                .getInboundContext().getID(), p);
        p.setFrom(NMS.getJID());
        getStream().send(p);
        _reissueWatches();
    }

    public void statusChanged(StreamStatusEvent ev) {
        StreamContext sc = ev.getContext();
        boolean isInbound = sc.isInbound();
        if (isInbound) {
            Log.debug("OutServerConnection[" + getJID()
                    + "] inbound status changed from " + ev.getPreviousStatus()
                    + " to " + ev.getNextStatus());
        } else {
            Log.debug("OutServerConnection[" + getJID()
                    + "] outbound status changed from "
                    + ev.getPreviousStatus() + " to " + ev.getNextStatus());
        }

        // Only a drop from OPENED to CLOSED or DISCONNECTED resets dialback, after which sendNow
        // queues packets again.
        if (ev.getPreviousStatus().equals(Stream.OPENED)) {
            if (ev.getNextStatus().equals(Stream.CLOSED)
                    || ev.getNextStatus().equals(Stream.DISCONNECTED)) {
                dialbackComplete = false;
            }
        }
        if (getStream() != null) {
            // Clearing _alive lets a later addPendingPacket or the retry thread start a new
            // stream.
            if (ev.getNextStatus().equals(Stream.DISCONNECTED)) {
                _alive = false;
                close();
                if (keepalive) {
                    // Each disconnect with keepalive spawns its own retry thread.
                    new Thread(new SleepAndRetryRunnable()).start();
                }
            }
        }
    }

    private synchronized void _reissueWatches() {
    }

    boolean validate(Packet packet) {
        JID from = packet.getFrom();
        // A missing sender is filled with this connection's JID; the method always returns true,
        // so it never rejects a packet.
        if (packet.getFrom() == null) {
            // TODO: is this the best thing to do?
            packet.setFrom(getJID());
        }
        return true;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
     * as its cause.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError e2 = new NoClassDefFoundError();
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Runnable that attempts to start up a connection.
     */
    class StartRunnable implements Runnable {

        /**
         * Attempts to start the outgoing S2S connection.
         */
        public void run() {
            try {
                Log.debug("OutServerConnection[" + getJID()
                        + "] Staring connection");
                start();
            } catch (Exception e) {
                // Resetting _alive lets a later pending packet schedule another start attempt.
                _alive = false;
                Log.printStackTrace(e);
                Log.warning("OutServerConnection[" + getJID()
                        + "] Failed to open stream");
            }
        }
    }

    class SleepAndRetryRunnable implements Runnable {
        public void run() {
            // The loop ends after the first start that throws nothing, including when start
            // returns early because the connection is already alive or retries are disabled.
            while (running) {
                try {
                    // Waits three seconds (3000 ms) before each attempt, including the first.
                    Thread.sleep(3000);
                    Log.debug("OutServerConnection[" + getJID()
                            + "] Retrying connection");
                    start();
                    break;
                } catch (Exception e) {
                    _alive = false;
                    Log.printStackTrace(e);
                    Log.warning("OutServerConnection[" + getJID()
                            + "] Failed to open stream");
                }
            }
        }
    }
}
