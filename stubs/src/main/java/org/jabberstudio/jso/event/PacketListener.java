/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.event;

public interface PacketListener {
    void packetTransferred(PacketEvent event);
}
