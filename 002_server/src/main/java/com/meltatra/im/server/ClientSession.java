/*
 * Runs one inbound XMPP stream over a ByteChannel. The worker calls run whenever the channel is
 * readable. The first read chooses the namespace, and newStream wraps the channel in a
 * SessionChannel that first replays those bytes to a jso Stream. run then drives the stream until
 * no more bytes are consumed, opening our side when the peer's header arrives. Each received
 * packet passes the login gate in received and goes on to the dispatcher. restartStream and
 * startTLS replace the stream under the same lock as run, and disconnected tears the session down
 * only once.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.sun.im.service.util.Worker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import javax.net.ssl.SSLContext;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.io.src.ChannelStreamSource;
import org.jabberstudio.jso.sasl.SASLPacket;
import org.jabberstudio.jso.tls.StartTLSPacket;

/**
 * One accepted XMPP stream over a ByteChannel (a socket or a multiplexed channel). The worker
 * runs it whenever data can be read; received packets are dispatched in order on that thread.
 */
public class ClientSession extends StreamEndPoint implements Runnable {

    static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String TLS_NS = "urn:ietf:params:xml:ns:xmpp-tls";

    /**
     * startTLS may replace this with a TLS wrapper. SessionChannel reads this field on every call,
     * so later reads go through the wrapper.
     */
    ByteChannel _channel;
    private ServerSocketListener _listener;
    /**
     * Passed to the listener's closeChannel when the session ends. For a multiplexed channel the
     * key is the channel itself.
     */
    private Object _key;
    private boolean _authenticated = false;
    private long _lastActivity = LazyDate.getTime();
    /**
     * Serialises run, restartStream and startTLS. Java monitors are reentrant, so a call made on
     * the thread already inside run does not block.
     */
    private final Object _readLock = new Object();
    /**
     * Guards only _closed, so closing need not wait for a read in progress.
     */
    private final Object _stateLock = new Object();
    private boolean _closed = false;
    private boolean _started = false;
    /**
     * Tells whether our header was sent for the current stream. newStream resets it.
     */
    private boolean _opened = false;
    private String _namespace;
    private SessionChannel _source;

    public ClientSession(NioSelectAcceptor acceptor, ByteChannel ch) throws StreamException {
        _listener = acceptor;
        _channel = ch;
        // This stream is a placeholder. The first read in run replaces it through newStream.
        setStream(jso.createStream(streamNamespace(null)));
    }

    public ClientSession(MultiplexChannel ch) throws StreamException {
        _listener = ch.msMgr;
        _key = ch;
        _channel = ch;
        setStream(jso.createStream(streamNamespace(null)));
    }

    /**
     * The default namespace of the stream, chosen from the peer's first bytes.
     */
    String streamNamespace(String head) {
        // Returns "jabber:client" for any head, including the null the constructors pass.
        return "jabber:client";
    }

    ClientPacketDispatcher dispatcher() {
        return NMS.get().getClientPacketDispatcher();
    }

    /**
     * Called with our header before it is written.
     */
    void prepare(StreamContext out) {
    }

    /**
     * Stream features for a version 1.0 peer.
     */
    StreamElement getFeatures() {
        StreamDataFactory sdf = getDataFactory();
        StreamElement f = sdf.createElementNode(new NSI("features", "http://etherx.jabber.org/streams"));
        // Before login the features are STARTTLS, SASL PLAIN, iq-auth and iq-register. STARTTLS is
        // offered only with a keystore configured and when the channel is not already the TLS
        // wrapper. After login only bind and session are offered.
        if (!_authenticated) {
            if (ServerConfig.getServerConfig().getSetting("iim_server.sslkeystore") != null
                    && !_channel.getClass().getName().endsWith("SecureByteChannelImpl")) {
                f.add(sdf.createElementNode(new NSI("starttls", TLS_NS)));
            }
            StreamElement m = sdf.createElementNode(new NSI("mechanisms", SASL_NS));
            m.addElement("mechanism").addText("PLAIN");
            f.add(m);
            f.add(sdf.createElementNode(new NSI("auth", "http://jabber.org/features/iq-auth")));
            f.add(sdf.createElementNode(new NSI("register", "http://jabber.org/features/iq-register")));
        } else {
            f.add(sdf.createElementNode(new NSI("bind", "urn:ietf:params:xml:ns:xmpp-bind")));
            f.add(sdf.createElementNode(new NSI("session", "urn:ietf:params:xml:ns:xmpp-session")));
        }
        return f;
    }

    private void newStream(ByteBuffer head) throws StreamException {
        // The replaced stream's channel is detached, so that stream reads nothing more.
        if (_source != null) {
            _source.detached = true;
        }
        _source = new SessionChannel(head);
        Stream s = jso.createStream(_namespace);
        s.addPacketListener(new PacketListener() {
            public void packetTransferred(PacketEvent e) {
                if (PacketEvent.RECEIVED.equals(e.getType())) {
                    received(e.getData());
                }
            }
        });
        s.connect(new ChannelStreamSource(_source));
        // The new stream still has to be opened, which run does when the peer's header arrives.
        _opened = false;
        setStream(s);
    }

    /**
     * Starts a new stream on the same channel, after SASL success or TLS; the peer then sends a
     * new header.
     */
    void restartStream() throws StreamException {
        synchronized (_readLock) {
            // With no head, the new stream reads straight from the channel.
            newStream(null);
        }
    }

    /**
     * Wraps the channel with TLS (tiger.SecureByteChannelImpl) and restarts the stream.
     */
    void startTLS(SSLContext ctx) throws Exception {
        synchronized (_readLock) {
            // The wrapper takes the current channel. Because the new stream's SessionChannel reads
            // through _channel, all later traffic is encrypted.
            _channel = (ByteChannel)Class.forName("com.meltatra.im.server.tiger.SecureByteChannelImpl")
                .getDeclaredConstructor(new Class[] { ByteChannel.class, SSLContext.class, Worker.class })
                .newInstance(new Object[] { _channel, ctx, NMS.get().getWorker() });
            restartStream();
        }
    }

    void received(Packet packet) {
        try {
            // until a client stream has logged in, only what logging in needs goes on
            if (!_authenticated && "jabber:client".equals(_namespace) && !(packet instanceof SASLPacket)
                    && !(packet instanceof StartTLSPacket) && packet.getExtension("jabber:iq:auth") == null
                    && packet.getExtension("jabber:iq:register") == null) {
                sendError(packet, PacketError.AUTH, "not-authorized", null);
                return;
            }
            dispatcher().handle(this, packet);
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.error("Session[" + getJID() + "] failed to handle " + packet + ": " + e);
        }
    }

    public void run() {
        synchronized (_readLock) {
            if (isClosed()) return;
            try {
                if (!_started) {
                    // A read of 0 bytes returns without starting, so the next run tries again. A
                    // negative count means the peer closed.
                    ByteBuffer bb = ByteBuffer.allocate(8192);
                    int n = _channel.read(bb);
                    if (n < 0) {
                        disconnected();
                        return;
                    }
                    if (n == 0) return;
                    // The flip makes the SessionChannel replay exactly the n bytes that were read.
                    bb.flip();
                    _started = true;
                    _namespace = streamNamespace(new String(bb.array(), 0, n, "UTF-8"));
                    newStream(bb);
                }
                _lastActivity = LazyDate.getTime();
                Stream s;
                // process until a pass reads nothing, the stream was replaced or it ended
                while (true) {
                    s = getStream();
                    SessionChannel src = _source;
                    long before = src.count;
                    s.process();
                    if (isClosed()) return;
                    if (s != getStream()) continue;
                    if (!_opened && s.getInboundStatus().isOpened()) {
                        open(s);
                        continue;
                    }
                    if (src.count == before || !s.getInboundStatus().isConnected()) break;
                }
                Stream.Status in = s.getInboundStatus();
                // The session closes when the channel closed or the peer disconnected. It also
                // closes when our side was opened and the peer has since closed the stream.
                if (!_channel.isOpen() || !in.isConnected() || (_opened && !in.isOpened())) {
                    Log.debug("Session[" + getJID() + "] stream ended: " + in);
                    close();
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
                Log.info("Session[" + getJID() + "] closing: " + e);
                close();
            }
        }
    }

    private void open(Stream s) throws StreamException {
        _opened = true;
        StreamContext out = s.getOutboundContext();
        out.setAttributeValue("from", NMS.getName());
        // Version 1.0 is echoed, and only such peers get stream features. Older peers get just the
        // header.
        boolean v1 = "1.0".equals(s.getInboundContext().getAttributeValue("version"));
        if (v1) {
            out.setAttributeValue("version", "1.0");
        }
        // prepare must run before s.open, which writes the header.
        prepare(out);
        s.open();
        Log.debug("Session[" + getJID() + "] opened stream " + out.getID() + " (" + _namespace + ")");
        if (v1) {
            StreamElement f = getFeatures();
            if (f != null) {
                s.send(f);
            }
        }
    }

    private boolean isClosed() {
        synchronized (_stateLock) {
            return _closed;
        }
    }

    boolean authenticated() {
        return _authenticated;
    }

    void setAuthenticated(boolean b) {
        _authenticated = b;
    }

    long getLastActivity() {
        return _lastActivity;
    }

    void setLastActivity(long t) {
        _lastActivity = t;
    }

    ByteChannel getChannel() {
        return _channel;
    }

    void setSelectionKey(Object key) {
        _key = key;
    }

    /**
     * Sends unavailable presence for the user if the last presence was available.
     */
    void sendUnavailable() {
        Presence p = getPresence();
        // The unavailable presence goes through the presence handler, as one sent by the client
        // would, and only when the last presence was not already unavailable.
        if (p != null && !Presence.UNAVAILABLE.equals(p.getType()) && getUser() != null) {
            ClientPacketDispatcher d = NMS.get().getClientPacketDispatcher();
            d.presenceHandler.update(this, getUnavailablePresence(), d);
        }
    }

    public void close() {
        if (isClosed()) return;
        disconnected();
    }

    public void disconnected() {
        // The test-and-set under the lock lets only the first caller, from any thread, do the
        // teardown.
        synchronized (_stateLock) {
            if (_closed) return;
            _closed = true;
        }
        Log.info("Session[" + getJID() + "] disconnected");
        try {
            // A failure here is logged so that the rest of the teardown still runs.
            sendUnavailable();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        BaseUser u = getUser();
        if (u != null && getJID() != null) {
            u.removeSession(this);
        }
        // our side of the stream ends once the session is gone: what comes after is kept offline
        try {
            Stream s = getStream();
            // Only a stream whose header we sent gets its closing tag.
            if (s != null && _opened) {
                s.close();
            }
        } catch (Exception e) {
            Log.debug("Session[" + getJID() + "] close: " + e);
        }
        if (_key != null) {
            _listener.closeChannel(_key);
        }
        // A MultiplexChannel is not closed here; for it only closeChannel above was called.
        if (!(_channel instanceof MultiplexChannel)) {
            try {
                _channel.close();
            } catch (IOException e) {
            }
        }
        super.disconnected();
    }

    /**
     * The channel the jso stream reads and writes: it first replays the bytes already read to
     * pick the namespace, and reads nothing once the stream it belongs to was replaced.
     */
    class SessionChannel implements ByteChannel {
        /**
         * Bytes of the first read still to be handed to the jso stream.
         */
        ByteBuffer head;
        volatile boolean detached = false;
        /**
         * Bytes handed to the jso stream. run compares it across a pass to tell whether anything
         * was consumed.
         */
        long count = 0;

        SessionChannel(ByteBuffer head) {
            this.head = head;
        }

        public int read(ByteBuffer dst) throws IOException {
            // A replaced stream's channel yields 0, as if no data had come.
            if (detached) return 0;
            if (head != null && head.hasRemaining()) {
                // The head is copied in pieces as dst allows. For example, 120 head bytes into a
                // 64-byte buffer come out as 64 and then 56.
                int n = Math.min(dst.remaining(), head.remaining());
                for (int i = 0; i < n; i++) dst.put(head.get());
                count += n;
                return n;
            }
            // Once the head is drained, reads go to the live channel. A negative count is passed
            // on, so the stream sees the end of input.
            int n = _channel.read(dst);
            if (n > 0) {
                count += n;
                _lastActivity = LazyDate.getTime();
                if (Log.snoop()) Log.debug("Session[" + getJID() + "] read " + n + " bytes");
            }
            return n;
        }

        /**
         * Writes everything, waiting while a non-blocking channel is full.
         */
        public int write(ByteBuffer src) throws IOException {
            // A write of 0 bytes sleeps 5 ms and tries again. A negative count or an interrupt
            // becomes an IOException. On return, total equals the bytes that src held.
            int total = 0;
            while (src.hasRemaining()) {
                int n = _channel.write(src);
                if (n < 0) throw new IOException("channel closed");
                if (n == 0) {
                    try { Thread.sleep(5); } catch (InterruptedException e) { throw new IOException("interrupted"); }
                }
                total += n;
            }
            return total;
        }

        public boolean isOpen() {
            return _channel.isOpen();
        }

        public void close() throws IOException {
            _channel.close();
        }
    }
}
