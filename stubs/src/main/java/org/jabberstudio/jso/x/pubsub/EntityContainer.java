/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.pubsub;

import org.jabberstudio.jso.StreamElement;

/** An element holding <entity> children, e.g. <affiliations>. */
public class EntityContainer extends StreamElement {
    public void addPubSubEntity(PubSubEntityElement e) { add(e); }
}
