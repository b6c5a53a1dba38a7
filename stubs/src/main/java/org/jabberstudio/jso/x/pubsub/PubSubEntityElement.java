/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.pubsub;

import org.jabberstudio.jso.StreamElement;

/** <entity node= jid= affiliation= subscription=/>. */
public class PubSubEntityElement extends StreamElement {
}
