/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

/** A stream-level error: <stream:error><condition xmlns=streams/></stream:error>. */
public class StreamError extends StreamElement {
}
