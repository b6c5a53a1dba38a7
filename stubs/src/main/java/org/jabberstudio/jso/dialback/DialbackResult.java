/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.dialback;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;

/** <db:result>: a dialback request (no type) or its answer (valid, invalid); the key is the text. */
public class DialbackResult extends Packet {
    public static final NSI NAME = new NSI("result", "jabber:server:dialback");
    public static final Type VALID = type("valid"), INVALID = type("invalid");

    public String getKey() { return normalizeTrimText(); }

    public void setKey(String key) {
        clearText();
        if (key != null) addText(key);
    }
}
