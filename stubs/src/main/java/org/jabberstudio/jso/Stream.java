/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.io.src.ChannelStreamSource;

/**
 * An XML stream in both directions over one channel. connect() binds the channel (binding a new
 * one restarts the stream, e.g. after TLS), open() writes our header and waits for the peer's,
 * process() reads what is available and fires the packet and status events; send() locks this
 * object.
 */
public interface Stream {
    /** State of one direction of the stream. */
    final class Status {
        private final String name;

        private Status(String name) { this.name = name; }

        public boolean isConnected() { return this != DISCONNECTED; }

        public boolean isOpened() { return this == OPENED; }

        public String toString() { return name; }
    }

    Status DISCONNECTED = new Status("disconnected"), CONNECTED = new Status("connected"),
            OPENED = new Status("opened"), CLOSED = new Status("closed");

    Status getInboundStatus();
    Status getOutboundStatus();
    StreamContext getInboundContext();
    StreamContext getOutboundContext();
    StreamDataFactory getDataFactory();
    String getDefaultNamespace();
    void addStreamStatusListener(StreamStatusListener l);
    void addPacketListener(PacketListener l);
    void connect(ChannelStreamSource src) throws StreamException;
    void open() throws StreamException;
    void process() throws StreamException;
    void send(StreamElement e) throws StreamException;
    void close();
    void disconnect();
}
