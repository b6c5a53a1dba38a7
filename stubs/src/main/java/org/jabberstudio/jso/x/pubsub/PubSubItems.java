/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.pubsub;

import java.util.List;
import org.jabberstudio.jso.StreamElement;

/** <items node=..> with <item> children. */
public class PubSubItems extends StreamElement {
    public List listPubSubItems() { return listElements("item"); }
}
