/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.si;

import org.jabberstudio.jso.Extension;

/** The profile child of an <si> offer. */
public class SIProfile extends Extension {
}
