/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.io;

import org.jabberstudio.jso.StreamElement;

public interface XMLImporter {
    /** Parses one element; malformed XML raises IllegalArgumentException. */
    StreamElement read(String xml);
}
