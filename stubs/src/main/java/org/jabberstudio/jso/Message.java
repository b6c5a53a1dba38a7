/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

public class Message extends Packet {
    public static final Type NORMAL = type("normal"), CHAT = type("chat"), GROUPCHAT = type("groupchat"), HEADLINE = type("headline");

    public String getSubject() { return getChildText("subject"); }
    public void setSubject(String s) { setChildText("subject", s); }
    public boolean hasSubject() { return getFirstElement("subject") != null; }

    public String getBody() { return getChildText("body"); }
    public void setBody(String s) { setChildText("body", s); }
    public boolean hasBody() { return getFirstElement("body") != null; }

    public String getThread() { return getChildText("thread"); }
    public void setThread(String s) { setChildText("thread", s); }

    /** The xml:lang of the message, or null. */
    public String getDeclaredLocale() { return getAttributeValue("xml:lang"); }
}
