/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.muc;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;

/** <x xmlns="http://jabber.org/protocol/muc#user">. */
public class MUCUserQuery extends Extension {
    public static final NSI NAME = new NSI("x", "http://jabber.org/protocol/muc#user");
}
