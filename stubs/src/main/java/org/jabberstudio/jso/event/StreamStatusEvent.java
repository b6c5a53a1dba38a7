/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.event;

import java.util.EventObject;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;

/** A status change of one direction (the context tells which) of a stream. */
public class StreamStatusEvent extends EventObject {
    private final StreamContext context;
    private final Stream.Status previous, next;

    public StreamStatusEvent(Stream source, StreamContext context, Stream.Status previous, Stream.Status next) {
        super(source);
        this.context = context;
        this.previous = previous;
        this.next = next;
    }

    public StreamContext getContext() { return context; }
    public Stream.Status getPreviousStatus() { return previous; }
    public Stream.Status getNextStatus() { return next; }
    public Stream getStream() { return (Stream) getSource(); }
}
