/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JID;

/** <bind xmlns="urn:ietf:params:xml:ns:xmpp-bind"> with a <resource> request or a <jid> answer. */
public class BindQuery extends Extension {
    public String getResource() { return getChildText("resource"); }
    public void setJID(JID jid) { setChildText("jid", jid == null ? null : jid.toString()); }
}
