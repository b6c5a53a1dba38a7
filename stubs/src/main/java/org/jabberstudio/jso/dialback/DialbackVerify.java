/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.dialback;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;

/** <db:verify>: asks the authoritative server whether a key is its own; the key is the text. */
public class DialbackVerify extends Packet {
    public static final NSI NAME = new NSI("verify", "jabber:server:dialback");
    public static final Type VALID = DialbackResult.VALID, INVALID = DialbackResult.INVALID;

    public String getKey() { return normalizeTrimText(); }

    public void setKey(String key) {
        clearText();
        if (key != null) addText(key);
    }
}
