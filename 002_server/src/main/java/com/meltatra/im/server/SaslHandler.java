package com.meltatra.im.server;

import java.util.Base64;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * SASL authentication, mechanism PLAIN. On success the stream is restarted; the resource is bound
 * afterwards by the BindHandler.
 */
public class SaslHandler extends AbstractHandler {

    public void process(StreamEndPoint sep, Packet packet) {
        if (!(sep instanceof ClientSession)) {
            return;
        }
        ClientSession session = (ClientSession)sep;
        if (!"auth".equals(packet.getLocalName())) {
            // abort, or a response to a challenge we never sent
            failure(session, "aborted");
            return;
        }
        if (session.authenticated()) {
            failure(session, "malformed-request");
            return;
        }
        if (!"PLAIN".equals(packet.getAttributeValue("mechanism"))) {
            failure(session, "invalid-mechanism");
            return;
        }
        LocalUser u = null;
        try {
            String[] parts = new String(Base64.getDecoder().decode(packet.normalizeTrimText()), "UTF-8").split("\u0000", -1);
            if (parts.length != 3) {
                failure(session, "incorrect-encoding");
                return;
            }
            u = RealmManager.auth(parts[1], parts[2]);
        } catch (IllegalArgumentException e) {
            failure(session, "incorrect-encoding");
            return;
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        if (u == null) {
            failure(session, "not-authorized");
            return;
        }
        session.setUser(u);
        session.setJID(u.getJID());
        session.setAuthenticated(true);
        Log.info("[SASL] " + session.getJID() + " authenticated");
        try {
            session.sendNow((Packet)session.getDataFactory().createPacketNode(new NSI("success", ClientSession.SASL_NS)));
            session.restartStream();
        } catch (Exception e) {
            Log.printStackTrace(e);
            session.close();
        }
    }

    private void failure(ClientSession session, String condition) {
        try {
            Packet f = (Packet)session.getDataFactory().createPacketNode(new NSI("failure", ClientSession.SASL_NS));
            f.add(session.getDataFactory().createElementNode(new NSI(condition, ClientSession.SASL_NS)));
            session.sendNow(f);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }
}
