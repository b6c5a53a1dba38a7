/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.core;

/** The actions of a privacy rule. */
public class PrivacyItem {
    public static final String ALLOW = "allow", DENY = "deny";
}
