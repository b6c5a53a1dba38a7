/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

/** A child element in a namespace of its own. */
public class Extension extends StreamElement {
}
