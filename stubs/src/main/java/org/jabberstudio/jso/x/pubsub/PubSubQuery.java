/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.pubsub;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.NSI;

/** <pubsub xmlns="http://jabber.org/protocol/pubsub"> (or #owner). The create methods do not attach. */
public class PubSubQuery extends Extension {
    public static final NSI NAME = new NSI("pubsub", "http://jabber.org/protocol/pubsub");

    public PubSubEntityElement createEntityElement(String node, JID jid, String affiliation, String subscription) {
        PubSubEntityElement e = (PubSubEntityElement) JSOImplementation.getInstance().getDataFactory()
                .createElementNode(new NSI("entity", getNamespaceURI()), PubSubEntityElement.class);
        e.setAttributeValue("node", node);
        e.setAttributeValue("jid", jid == null ? null : jid.toString());
        e.setAttributeValue("affiliation", affiliation);
        e.setAttributeValue("subscription", subscription);
        return e;
    }

    public EntityContainer createAffiliationsElement() {
        return (EntityContainer) JSOImplementation.getInstance().getDataFactory()
                .createElementNode(new NSI("affiliations", getNamespaceURI()), EntityContainer.class);
    }
}
