/*
 * Handles the STARTTLS request on a client session. A session that is already authenticated, or a
 * server with no SSL context, gets a failure and is closed. Otherwise the session gets proceed and
 * its channel switches to TLS.
 */
package com.meltatra.im.server;

import javax.net.ssl.SSLContext;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;

/**
 * STARTTLS: answers proceed, wraps the channel with TLS and restarts the stream.
 */
public class StartTLSHandler extends AbstractHandler {

    public void process(StreamEndPoint sep, Packet packet) {
        if (!(sep instanceof ClientSession) || !"starttls".equals(packet.getLocalName())) {
            return;
        }
        ClientSession session = (ClientSession)sep;
        SSLContext ctx = session.authenticated() ? null : SSLContextManager.getInstance();
        try {
            if (ctx == null) {
                session.sendNow((Packet)session.getDataFactory().createPacketNode(new NSI("failure", ClientSession.TLS_NS)));
                session.close();
                return;
            }
            // Proceed must be sent before startTLS so the peer still reads it as plain text. Any
            // error after this point closes the session.
            session.sendNow((Packet)session.getDataFactory().createPacketNode(new NSI("proceed", ClientSession.TLS_NS)));
            session.startTLS(ctx);
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.warning("[TLS] " + e);
            session.close();
        }
    }
}
