/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

public class JIDFormatException extends IllegalArgumentException {
    public JIDFormatException(String msg) { super(msg); }
}
