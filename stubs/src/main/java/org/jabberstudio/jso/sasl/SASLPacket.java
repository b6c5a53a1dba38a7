/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.sasl;

import org.jabberstudio.jso.Packet;

/** A top-level element in urn:ietf:params:xml:ns:xmpp-sasl (auth, challenge, response, success, failure, abort). */
public class SASLPacket extends Packet {
}
