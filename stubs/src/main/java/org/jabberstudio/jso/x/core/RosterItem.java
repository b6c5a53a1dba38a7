/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.core;

import java.util.ArrayList;
import java.util.Collection;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JIDFormatException;
import org.jabberstudio.jso.StreamElement;

/** <item jid= name= subscription= ask=><group/>..</item> of a roster. */
public class RosterItem extends StreamElement {
    /** A subscription state; it also equals the String of its name. */
    public static class SubscriptionType {
        private final String name;

        private SubscriptionType(String name) { this.name = name; }

        public boolean equals(Object o) { return o == this || (o instanceof String && name.equals(o)); }

        public int hashCode() { return name.hashCode(); }

        public String toString() { return name; }
    }

    public static final SubscriptionType NONE = new SubscriptionType("none"), TO = new SubscriptionType("to"),
            FROM = new SubscriptionType("from"), BOTH = new SubscriptionType("both"), REMOVE = new SubscriptionType("remove");
    private static final SubscriptionType[] ALL = {NONE, TO, FROM, BOTH, REMOVE};

    public JID getJID() {
        String j = getAttributeValue("jid");
        try { return j == null ? null : new JID(j); } catch (JIDFormatException e) { return null; }
    }

    /** The subscription; NONE when absent or unknown. */
    public SubscriptionType getSubscription() {
        String s = getAttributeValue("subscription");
        for (SubscriptionType t : ALL) if (t.equals(s)) return t;
        return NONE;
    }

    public void setSubscription(SubscriptionType t) { setAttributeValue("subscription", t == null ? null : t.toString()); }

    public Collection listGroups() {
        Collection c = new ArrayList();
        for (Object o : listElements("group")) c.add(((StreamElement) o).normalizeText());
        return c;
    }

    public void addGroup(String group) {
        if (listGroups().contains(group)) return;
        addElement("group").addText(group);
    }

    public String getDisplayName() { return getAttributeValue("name"); }

    public void setDisplayName(String name) { setAttributeValue("name", name); }
}
