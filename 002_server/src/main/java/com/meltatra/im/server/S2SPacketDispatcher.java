/*
 * Dispatches packets arriving on server-to-server streams, handling dialback itself and passing
 * other packets to the client dispatcher. handle() finds the S2SSession from the endpoint's JID,
 * or from the packet sender when the endpoint has none. An initiating db:result registers a
 * session if needed and starts dialback on it; a db:verify request is answered through
 * doDialbackCheck. doDialbackCheck consumes a DialbackResult that addDialbackRequest must have
 * stored earlier under the same ID. Other packets are routed to an endpoint of the session, and
 * are logged and dropped when no session exists.
 */
package com.meltatra.im.server;

import java.util.Hashtable;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackUtilities;
import org.jabberstudio.jso.dialback.DialbackVerify;

public class S2SPacketDispatcher extends ClientPacketDispatcher {
    
    protected S2SPacketDispatcher() {
    }
    
    public void handle(StreamEndPoint session, Packet packet) {
        Log.debug("[S2SPacketDispatcher] / handle():");
        JID sessionJID = session.getJID();
        if(sessionJID==null) {
            sessionJID = packet.getFrom();
        }
        S2SSession s2s = (S2SSession)NMS.getRemoteSession(sessionJID);
        // A verify packet without a type is a request from the remote server; a typed one is a
        // response, which is not expected on this connection and is only logged.
        if(packet instanceof DialbackVerify) {
            DialbackVerify vfyPacket = (DialbackVerify)packet;
            String key = vfyPacket.getKey();
            Packet.Type type = vfyPacket.getType();
            Log.debug("[S2SPacketDispatcher] verify to="+vfyPacket.getTo()+
                " from="+vfyPacket.getFrom()+
                " id="+vfyPacket.getID()+
                " key="+key+
                " type="+vfyPacket.getType());
            if(type!=null) {
                Log.warning("[S2SPacketDispatcher] not expecting a verify response packet on incoming connection!");
                
            }
            else {
                doDialbackCheck(vfyPacket, session.getStream());
            }
            return;
        }
        else if(packet instanceof DialbackResult) {
            DialbackResult resPacket = (DialbackResult)packet;
            String key = resPacket.getKey();
            Packet.Type type = resPacket.getType();
            Log.debug("[S2SPacketDispatcher] result to="+resPacket.getTo()+
                " from="+resPacket.getFrom()+
                " id="+resPacket.getID()+
                " key="+key+
                " type="+resPacket.getType());
            
            
            // A db:result without a type is the remote side opening dialback; a session is created
            // and registered only if none is known for this JID.
            if(type==null) {
                Log.debug("Received an initiating db:Result Packet");
                if(s2s==null && sessionJID!=null) {
                    Log.warning("S2SSession["+sessionJID+"] registering new s2s session");
                    ((ServerSession) session).setParent(s2s);
                    s2s = new S2SSession(sessionJID, (ServerSession)session);
                    NMS.addRemoteSession(sessionJID, s2s);
                }
                //This is the incoming channel.
                ((ServerSession) session).setParent(s2s);
                ((ServerSession)session).startDialback(resPacket);
            }
            else {
                Log.warning("S2SSession["+sessionJID+"] received unexpected db:result response on incoming connection");
            }
            return;
        }
        if(s2s!=null) {
            StreamEndPoint sep=null;
            // Packets whose sender has no node part go to the session's own endpoint; others go to
            // the endpoint for that sender, and are dropped if none exists.
            if(packet.getFrom()==null || !packet.getFrom().hasNode()) {
                sep = s2s.getEndPoint();
            }
            else {
                sep = s2s.getEndPoint(packet.getFrom());
            }
            if(sep!=null) {
                super.handle(sep, packet);
            }
        }
        else {
            Log.error("[S2SPacketDispatcher] null s2s ");
        }
    }
    
    /**
     * Pending dialback results keyed by stream ID; each entry is used at most once.
     */
    private static Hashtable _dialbackRequests = new Hashtable(); 
    
    static void addDialbackRequest(String id, DialbackResult p) {
        _dialbackRequests.put(id, p);
    }
    
    static DialbackResult removeDialbackRequest(String id) {
        return (DialbackResult)_dialbackRequests.remove(id);
    }
    
    public static void doDialbackCheck(Packet vfyPacket, Stream dbStream) {
        // Removing the entry means a repeated verify for the same ID finds nothing and is answered
        // INVALID.
        DialbackResult ref = (DialbackResult)_dialbackRequests.remove(vfyPacket.getID()); 
        
        boolean verified = false;
        if(ref==null) {
            Log.warning("[S2SPacketDispatcher] null dialback reference for "+vfyPacket.getFrom());
        }
        else {
            verified = DialbackUtilities.validate(ref, vfyPacket);
            Log.debug("[S2SPacketDispatcher] Dialback validation result: "+verified+
                " ref={from="+ref.getFrom()+
                ", to="+ref.getTo()+
                ", key="+ref.normalizeText()+"}"+
                "  tst={from="+vfyPacket.getFrom()+
                ", to="+vfyPacket.getTo()+
                ", key="+vfyPacket.normalizeText()+"}");
        }
        DialbackVerify p = (DialbackVerify)dbStream.getDataFactory().createPacketNode(DialbackVerify.NAME);
        // The reply swaps sender and receiver and keeps the request ID so the remote server can
        // match it; an unknown ID is also answered INVALID.
        p.setTo(vfyPacket.getFrom());
        p.setFrom(vfyPacket.getTo());
        p.setID(vfyPacket.getID());
        if(verified) {
            p.setType(DialbackVerify.VALID);
        }
        else {
            p.setType(DialbackVerify.INVALID);
        }
        try {
            dbStream.send(p);
            Log.debug("Verification response packet sent, verified: "+verified);
        }
        catch (StreamException se) { Log.printStackTrace(se); }    
    }
    
}
