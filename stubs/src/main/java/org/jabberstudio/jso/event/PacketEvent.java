/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.event;

import java.util.EventObject;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;

/** A packet that was received from or sent on a stream. */
public class PacketEvent extends EventObject {
    public static final String RECEIVED = "received", SENT = "sent";
    private final Packet data;
    private final String type;

    public PacketEvent(Stream source, Packet data, String type) {
        super(source);
        this.data = data;
        this.type = type;
    }

    public Packet getData() { return data; }

    public String getType() { return type; }
}
