/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.disco;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.StreamElement;

/** <query xmlns="http://jabber.org/protocol/disco#items"> with <item jid= node= name=/> children. */
public class DiscoItemsQuery extends Extension {
    public void addItem(JID jid, String node, String name) {
        StreamElement e = addElement("item");
        e.setAttributeValue("jid", jid == null ? null : jid.toString());
        e.setAttributeValue("node", node);
        e.setAttributeValue("name", name);
    }

    public void addItem(JID jid, String node) { addItem(jid, node, null); }
}
