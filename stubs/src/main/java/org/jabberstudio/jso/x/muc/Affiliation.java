/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.muc;

/** Room affiliations, as their attribute values. */
public class Affiliation {
    public static final String OWNER = "owner";
}
