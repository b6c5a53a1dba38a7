/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.core;

import java.util.List;
import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.StreamElement;

/** <query xmlns="jabber:iq:privacy"> with <active name=/>, <default name=/> and <list> children. */
public class PrivacyQuery extends Extension {
    public List listPrivacyLists() { return listElements("list"); }

    public PrivacyList getPrivacyList(String name) {
        for (Object o : listElements("list"))
            if (o instanceof PrivacyList && name != null && name.equals(((PrivacyList) o).getName())) return (PrivacyList) o;
        return null;
    }

    public boolean hasActive() { return getFirstElement("active") != null; }
    public String getActive() { return named("active"); }
    public void setActive(String name) { setNamed("active", name); }

    public boolean hasDefault() { return getFirstElement("default") != null; }
    public String getDefault() { return named("default"); }
    public void setDefault(String name) { setNamed("default", name); }

    private String named(String el) {
        StreamElement e = getFirstElement(el);
        return e == null ? null : e.getAttributeValue("name");
    }

    private void setNamed(String el, String name) {
        StreamElement e = getFirstElement(el);
        if (e == null) e = addElement(el);
        e.setAttributeValue("name", name);
    }
}
