/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

public class StreamException extends Exception {
    public StreamException(String msg) { super(msg); }
    public StreamException(String msg, Throwable cause) { super(msg, cause); }
}
