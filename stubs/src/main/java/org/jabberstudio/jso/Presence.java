/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

public class Presence extends Packet {
    public static final Type UNAVAILABLE = type("unavailable"), SUBSCRIBE = type("subscribe"), SUBSCRIBED = type("subscribed"),
            UNSUBSCRIBE = type("unsubscribe"), UNSUBSCRIBED = type("unsubscribed"), PROBE = type("probe");

    public int getPriority() {
        String p = getChildText("priority");
        try { return p == null ? 0 : Integer.parseInt(p.trim()); } catch (NumberFormatException e) { return 0; }
    }
    public void setPriority(int p) { setChildText("priority", Integer.toString(p)); }
    public boolean hasPriority() { return getFirstElement("priority") != null; }

    public String getShow() { return getChildText("show"); }
    public void setShow(String s) { setChildText("show", s); }

    public String getStatus() { return getChildText("status"); }
    public void setStatus(String s) { setChildText("status", s); }
    public boolean hasStatus() { return getFirstElement("status") != null; }
}
