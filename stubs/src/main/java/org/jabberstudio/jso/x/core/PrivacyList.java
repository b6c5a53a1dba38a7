/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.StreamElement;

/** <list name=..> of privacy <item> rules. */
public class PrivacyList extends StreamElement {
    public String getName() { return getAttributeValue("name"); }
}
