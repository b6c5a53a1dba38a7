/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

public abstract class StreamNode extends StreamObject {
    public abstract String getNamespaceURI();
}
