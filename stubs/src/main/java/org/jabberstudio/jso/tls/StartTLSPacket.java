/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.tls;

import org.jabberstudio.jso.Packet;

/** A top-level element in urn:ietf:params:xml:ns:xmpp-tls (starttls, proceed, failure). */
public class StartTLSPacket extends Packet {
}
