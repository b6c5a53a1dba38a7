/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.io;

import org.jabberstudio.jso.StreamElement;

public interface DOMImporter {
    StreamElement read(org.w3c.dom.Element element);
}
