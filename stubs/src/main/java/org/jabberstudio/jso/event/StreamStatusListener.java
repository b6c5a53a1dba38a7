/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.event;

public interface StreamStatusListener {
    void statusChanged(StreamStatusEvent event);
}
