/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.Extension;

/** <query xmlns="jabber:iq:auth"> with username, password, digest and resource children. */
public class AuthQuery extends Extension {
    public String getUsername() { return getChildText("username"); }
    public String getResource() { return getChildText("resource"); }
    public void setResource(String r) { setChildText("resource", r); }
    public void setPassword(String p) { setChildText("password", p); }
    public String getField(String name) { return getChildText(name); }
}
