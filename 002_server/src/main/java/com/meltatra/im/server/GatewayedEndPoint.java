package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;

/**
 * This class represents an endpoint that is really connected the server
 * via a gateway component
 */

public class GatewayedEndPoint extends StreamEndPoint {
    
    private XMPPComponentSession gateway;
    
    public GatewayedEndPoint() {
        
    }

    /**
     * The user is created in the gateway's domain, and the endpoint is not registered with the
     * gateway.
     */
    public GatewayedEndPoint(XMPPComponentSession gateway, JID jid) {
        super(jid);
        this.gateway = gateway;
        setUser(new BaseUser(jid.getNode(), gateway.getJID().getDomain()));
        getUser().addSession(this);
    }
    
    /**
     * Registers with the gateway. A new user, when needed, takes the domain of the JID itself.
     */
    public GatewayedEndPoint(XMPPComponentSession gateway, JID jid, BaseUser u) {
        super(jid);
        this.gateway = gateway;
        if (u == null) {
            u = new BaseUser(jid.getNode(), jid.getDomain());
        }
        setUser(u);
        getUser().addSession(this);
        gateway.addGatewayedEndPoint(this);
    }
            
    
    public Stream getStream() {
        return gateway.getStream();
    }
    

    // we validate packet but send them on stream 
    boolean validate(Packet packet) {        
        if (packet.getFrom() == null) {
            packet.setFrom(getJID());
        }
        return true;
    }
    
    /**
     * Detaches from the user under the lock, then sends unavailable presence. A presence with no
     * recipient is addressed to this endpoint's own JID.
     */
    public void close() {
        
        Log.debug("GatewayedEndPoint[" + getJID() + "] being closed");
        
        // change state
        BaseUser u = getUser();
        synchronized (this) {
            if (u != null) {
                u.removeSession(this);
                setUser(null);
            }
        }
                
        // unavailable presence will remove us from rosters
        Presence p = getUnavailablePresence();
        if (p.getTo() == null)
            p.setTo(getJID());
        send(p);
    }
    
    /**
     * Callback to notify that channel is being closed.
     * We allow this callback because if there are any 
     * resources they ought to be released
     */
    public void closedByStream() {
        sendUnavailable();
        // change state
        BaseUser u = getUser();
        synchronized (this) {
            if (u != null) {
                u.removeSession(this);
                setUser(null);
            }
        }
    }
    
    /**
     * Sends unavailable presence on behalf of the user
     */
    private void sendUnavailable() {
        Presence p = getPresence();  // check last presence packet
        Log.debug("Session[" + getJID() + "] DEBUG sendUnavailable p=" + p);
        
        // Sends only if some presence was seen and it was not already unavailable, so no duplicate
        // or unprompted unavailable is produced.
        if (p != null && !Presence.UNAVAILABLE.equals(p.getType())) {
            
            Log.debug("Session[" + getJID() + "] sending unavailable presence on behalf of user");
            
            p = getUnavailablePresence();
                       
            ClientPacketDispatcher rq = gateway.getDispatcher();
            rq.presenceHandler.update(this, p, rq);
           
        }
    }
    

}
