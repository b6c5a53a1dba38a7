/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.disco;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

/** <query xmlns="http://jabber.org/protocol/disco#info"> with identities and features. */
public class DiscoInfoQuery extends Extension {
    public static final NSI NAME = new NSI("query", "http://jabber.org/protocol/disco#info");

    public List listIdentities() { return listElements("identity"); }

    public Set getFeatures() {
        Set s = new LinkedHashSet();
        for (Object o : listElements("feature")) s.add(((StreamElement) o).getAttributeValue("var"));
        return s;
    }

    public void addIdentity(String category, String type, String name) {
        StreamElement e = addElement("identity");
        e.setAttributeValue("category", category);
        e.setAttributeValue("type", type);
        e.setAttributeValue("name", name);
    }

    public void addFeature(String var) {
        if (!getFeatures().contains(var)) addElement("feature").setAttributeValue("var", var);
    }
}
