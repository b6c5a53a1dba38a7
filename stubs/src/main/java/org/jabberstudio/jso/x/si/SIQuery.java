/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.si;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

/** <si xmlns="http://jabber.org/protocol/si" id= profile=> with a profile and a feature-neg form. */
public class SIQuery extends Extension {
    public static final NSI NAME = new NSI("si", "http://jabber.org/protocol/si");

    public SIProfile getProfile() {
        for (Object o : listElements()) if (o instanceof SIProfile) return (SIProfile) o;
        return null;
    }

    public String getID() { return getAttributeValue("id"); }

    /** The stream-method chosen in the feature-neg form, or the first one offered. */
    public String getPreferredStreamMethod() {
        StreamElement f = getFirstElement("feature", "http://jabber.org/protocol/feature-neg");
        StreamElement x = f == null ? null : f.getFirstElement("x", "jabber:x:data");
        if (x == null) return null;
        for (Object o : x.listElements("field")) {
            StreamElement field = (StreamElement) o;
            if (!"stream-method".equals(field.getAttributeValue("var"))) continue;
            StreamElement v = field.getFirstElement("value");
            if (v == null) {
                StreamElement opt = field.getFirstElement("option");
                v = opt == null ? null : opt.getFirstElement("value");
            }
            return v == null ? null : v.normalizeTrimText();
        }
        return null;
    }
}
