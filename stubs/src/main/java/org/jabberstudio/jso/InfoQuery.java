/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

public class InfoQuery extends Packet {
    public static final Type GET = type("get"), SET = type("set"), RESULT = type("result"), ERROR = Packet.ERROR;
}
