/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.pubsub;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.NSI;

/** <event xmlns="http://jabber.org/protocol/pubsub#event">. */
public class PubSubEvent extends Extension {
    public static final NSI NAME = new NSI("event", "http://jabber.org/protocol/pubsub#event");

    /** A new <items node=..> (not attached). */
    public PubSubItems createPubSubItemsElement(String node) {
        PubSubItems i = (PubSubItems) JSOImplementation.getInstance().getDataFactory()
                .createElementNode(new NSI("items", "http://jabber.org/protocol/pubsub#event"), PubSubItems.class);
        i.setAttributeValue("node", node);
        return i;
    }
}
