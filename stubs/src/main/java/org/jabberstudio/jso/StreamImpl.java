/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.io.src.ChannelStreamSource;

/** The stream over a ByteChannel, see Stream. */
final class StreamImpl implements Stream, XmlReader.Sink {
    private static final long TIMEOUT = 60000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String defaultNs;
    private final StreamDataFactory factory = new StreamDataFactory();
    private final List<PacketListener> packetListeners = new CopyOnWriteArrayList<>();
    private final List<StreamStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private final Object readLock = new Object();
    private volatile StreamContext in, out;
    private volatile Status inStatus = DISCONNECTED, outStatus = DISCONNECTED;
    private volatile ChannelStreamSource src;
    private volatile XmlReader reader;
    private CharsetDecoder decoder;
    private ByteBuffer bytes;
    private final CharBuffer chars = CharBuffer.allocate(8192);
    /** Events raised while reading wait here until the read lock is released. */
    private final ThreadLocal<List<Runnable>> deferred = new ThreadLocal<>();

    StreamImpl(String defaultNs) {
        this.defaultNs = defaultNs;
        in = new StreamContext(true, defaultNs);
        out = new StreamContext(false, defaultNs);
    }

    public Status getInboundStatus() { return inStatus; }
    public Status getOutboundStatus() { return outStatus; }
    public StreamContext getInboundContext() { return in; }
    public StreamContext getOutboundContext() { return out; }
    public StreamDataFactory getDataFactory() { return factory; }
    public String getDefaultNamespace() { return defaultNs; }
    public void addStreamStatusListener(StreamStatusListener l) { statusListeners.add(l); }
    public void addPacketListener(PacketListener l) { packetListeners.add(l); }

    /** Binds the channel; on a stream that is already bound this restarts it on the new channel. */
    public void connect(ChannelStreamSource s) throws StreamException {
        if (s == null || s.getChannel() == null) throw new StreamException("no channel");
        synchronized (this) {
            XmlReader old = reader;
            if (old != null) old.abandoned = true;
            src = s;
            reader = new XmlReader(true, new HashMap<>(), this);
            decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            bytes = ByteBuffer.allocate(8192);
            in = new StreamContext(true, null);
            byte[] id = new byte[8];
            RANDOM.nextBytes(id);
            StringBuilder sb = new StringBuilder();
            for (byte b : id) sb.append(String.format("%02x", b));
            out.setAttributeValue("id", sb.toString());
        }
        status(true, CONNECTED);
        status(false, CONNECTED);
    }

    /** Writes our header, then reads until the peer's header has arrived. */
    public void open() throws StreamException {
        synchronized (this) {
            if (src == null || !outStatus.isConnected()) throw new StreamException("stream not connected");
            if (outStatus != OPENED) write(header());
        }
        status(false, OPENED);
        List<Runnable> d = defer();
        try {
            awaitPeer();
        } finally {
            flush(d);
        }
    }

    private void awaitPeer() throws StreamException {
        long end = System.currentTimeMillis() + TIMEOUT;
        synchronized (readLock) {
            try {
                if (reader.paused) reader.resume();
            } catch (IllegalArgumentException e) {
                throw new StreamException("bad XML from peer: " + e.getMessage(), e);
            }
            while (!inStatus.isOpened()) {
                if (inStatus != CONNECTED) throw new StreamException("peer sent no stream header (" + inStatus + ")");
                if (read() == 0) {
                    if (System.currentTimeMillis() > end) throw new StreamException("timed out waiting for the peer's stream header");
                    try { Thread.sleep(5); } catch (InterruptedException e) { throw new StreamException("interrupted"); }
                }
            }
        }
    }

    private String header() {
        StringBuilder sb = new StringBuilder("<?xml version='1.0'?><stream:stream");
        for (Map.Entry<String, String> d : out.decls.entrySet())
            sb.append(d.getKey().isEmpty() ? " xmlns" : " xmlns:" + d.getKey()).append("='").append(StreamObject.esc(d.getValue(), true)).append('\'');
        boolean responder = inStatus.isOpened();
        synchronized (out.attrs) {
            for (Map.Entry<String, String> a : out.attrs.entrySet())
                if (responder || !a.getKey().equals("id"))
                    sb.append(' ').append(a.getKey()).append("='").append(StreamObject.esc(a.getValue(), true).replace("'", "&apos;")).append('\'');
        }
        return sb.append('>').toString();
    }

    /** Reads and handles what the channel has now (a blocking channel waits for one read). */
    public void process() throws StreamException {
        List<Runnable> d = defer();
        try {
            synchronized (readLock) {
                ChannelStreamSource s = src;
                if (s == null || !inStatus.isConnected()) throw new StreamException("stream not connected");
                ByteChannel ch = s.getChannel();
                boolean drain = ch instanceof SelectableChannel && !((SelectableChannel) ch).isBlocking();
                int n;
                do {
                    n = read();
                } while (n > 0 && src == s && !reader.paused && inStatus.isConnected() && (drain || n == 8192));
            }
        } finally {
            flush(d);
        }
    }

    /** One read from the channel, parsed at once; -1 at the end of input. */
    private int read() throws StreamException {
        ChannelStreamSource s = src;
        XmlReader r = reader;
        ByteBuffer b = bytes;
        int n;
        try {
            n = s.getChannel().read(b);
        } catch (IOException e) {
            lost();
            throw new StreamException("read failed: " + e.getMessage(), e);
        }
        if (n < 0) { lost(); return -1; }
        if (n == 0) return 0;
        b.flip();
        try {
            while (true) {
                chars.clear();
                boolean more = decoder.decode(b, chars, false).isOverflow();
                chars.flip();
                r.feed(chars);
                if (!more || r.abandoned) break;
            }
        } catch (IllegalArgumentException e) {
            throw new StreamException("bad XML from peer: " + e.getMessage(), e);
        } finally {
            b.compact();
        }
        return n;
    }

    public void send(StreamElement e) throws StreamException {
        synchronized (this) {
            if (src == null || !outStatus.isConnected()) throw new StreamException("stream not connected");
            StringBuilder sb = new StringBuilder();
            e.write(sb, out.decls, e.parent == null ? null : e.parent.getNamespaceURI());
            write(sb.toString());
        }
        if (e instanceof Packet) fire((Packet) e, PacketEvent.SENT);
    }

    private void write(String s) throws StreamException {
        ByteBuffer b = ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
        long end = System.currentTimeMillis() + TIMEOUT;
        try {
            while (b.hasRemaining()) {
                if (src.getChannel().write(b) == 0) {
                    if (System.currentTimeMillis() > end) throw new StreamException("write timed out");
                    Thread.sleep(2);
                }
            }
        } catch (IOException | InterruptedException x) {
            throw new StreamException("write failed: " + x.getMessage(), x);
        }
    }

    /** Ends our side of the stream; if the peer has ended its side, the connection goes too. */
    public void close() {
        synchronized (this) {
            if (outStatus != OPENED) return;
            try { write("</stream:stream>"); } catch (StreamException e) { /* the peer is gone */ }
        }
        status(false, CLOSED);
        if (inStatus == CLOSED) disconnect();
    }

    /** Closes the channel; both directions become disconnected. */
    public void disconnect() {
        ChannelStreamSource s = src;
        if (s != null) try { s.getChannel().close(); } catch (IOException e) { /* already closed */ }
        status(true, DISCONNECTED);
        status(false, DISCONNECTED);
    }

    private void lost() { disconnect(); }

    // ---- reader callbacks

    /** The peer's header; what follows waits until we have opened our side too. */
    public boolean header(Map<String, String> attrs, Map<String, String> decls) {
        StreamContext c = in;
        c.attrs.putAll(attrs);
        c.decls.putAll(decls);
        status(true, OPENED);
        return outStatus != OPENED;
    }

    public void top(StreamElement e) { fire((Packet) e, PacketEvent.RECEIVED); }

    public void end() { status(true, CLOSED); }

    // ---- events

    private List<Runnable> defer() {
        if (deferred.get() != null) return null;
        List<Runnable> d = new ArrayList<>();
        deferred.set(d);
        return d;
    }

    private void flush(List<Runnable> d) {
        if (d == null) return;
        deferred.remove();
        for (Runnable r : d) r.run();
    }

    private void emit(Runnable r) {
        List<Runnable> d = deferred.get();
        if (d != null) d.add(r);
        else r.run();
    }

    private void fire(Packet p, String type) {
        PacketEvent ev = new PacketEvent(this, p, type);
        emit(() -> {
            for (PacketListener l : packetListeners) {
                try { l.packetTransferred(ev); } catch (RuntimeException x) { x.printStackTrace(); }
            }
        });
    }

    private void status(boolean inbound, Status next) {
        Status prev;
        StreamContext c;
        synchronized (statusListeners) {
            prev = inbound ? inStatus : outStatus;
            if (prev == next) return;
            if (inbound) inStatus = next; else outStatus = next;
            c = inbound ? in : out;
        }
        StreamStatusEvent ev = new StreamStatusEvent(this, c, prev, next);
        emit(() -> {
            for (StreamStatusListener l : statusListeners) {
                try { l.statusChanged(ev); } catch (RuntimeException x) { x.printStackTrace(); }
            }
        });
    }
}
