/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.disco;

import org.jabberstudio.jso.StreamElement;

/** <identity category= type= name=/> of a disco#info answer. */
public class DiscoIdentity extends StreamElement {
    public String getName() { return getAttributeValue("name"); }
    public String getCategory() { return getAttributeValue("category"); }
    public String getType() { return getAttributeValue("type"); }
}
