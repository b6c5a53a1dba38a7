/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.io.src;

import java.nio.channels.ByteChannel;

/** The channel a stream reads from and writes to; blocking or not. */
public class ChannelStreamSource {
    private final ByteChannel channel;

    public ChannelStreamSource(ByteChannel channel) { this.channel = channel; }

    public ByteChannel getChannel() { return channel; }
}
