/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.info;

import org.jabberstudio.jso.Extension;

/** <query xmlns="jabber:iq:version"> with name, version and os. */
public class VersionQuery extends Extension {
    public void setName(String s) { setChildText("name", s); }
    public void setVersion(String s) { setChildText("version", s); }
    public void setOS(String s) { setChildText("os", s); }
}
