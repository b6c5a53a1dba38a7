/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.NSI;

/** <query xmlns="jabber:iq:roster"> with <item> children. */
public class RosterQuery extends Extension {
    public static final NSI NAME = new NSI("query", "jabber:iq:roster");

    /** Creates an item for the JID and appends it. */
    public RosterItem createItem(JID jid) {
        RosterItem i = (RosterItem) JSOImplementation.getInstance().getDataFactory().createElementNode(new NSI("item", null), RosterItem.class);
        add(i);
        i.setAttributeValue("jid", jid.toString());
        return i;
    }

    public RosterItem getItem(JID jid) {
        for (Object o : listElements("item"))
            if (o instanceof RosterItem && jid.equals(((RosterItem) o).getJID())) return (RosterItem) o;
        return null;
    }
}
