/*
 * Handles packets read from an external component's stream. A handshake element authenticates the
 * component, and every later packet goes to a remote session, to a local user, or through the
 * component's own processing before the inherited client dispatcher takes it. Authentication finds
 * the component by the stream's inbound target address. It then compares the SHA-1 of the outbound
 * stream ID plus that component's password with the handshake text. On success the component is
 * reset to this session and the session is marked authenticated. Later packets find their
 * component through the session JID, so a session without one is closed.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.util.DigestHash;
import org.jabberstudio.jso.x.core.AuthQuery;

// Extends the client dispatcher because disco and other packets from a
// component may have to be forwarded to a client.
    public class ComponentPacketDispatcher extends ClientPacketDispatcher{
                
                    protected static final String ELEMENT_HANDSHAKE = "handshake";
                    /**
                     * Name with no namespace, used to build the empty handshake element sent back
                     * on success.
                     */
                    protected static NSI HANDSHAKE_NAME = new NSI(ELEMENT_HANDSHAKE,null);
                    protected static final String COMPONENT_PASSWORD_OPTION = "iim_server.components.password";
                    /**
                     * Filled from the setting below and empty when the setting is unset; the
                     * handshake check reads the looked-up component's password instead, so this
                     * value takes no part in it.
                     */
                    private  String _defaultPassword="";


                        protected ComponentPacketDispatcher()
                        {
                            // get the default component password from the ServerConfig
                             ServerConfig sc = ServerConfig.getServerConfig();
                             _defaultPassword = sc.getSetting(COMPONENT_PASSWORD_OPTION,"");
                         }

                        
	/**
	 * The branch is chosen by the element's local name, so only a 'handshake' element reaches
	 * authentication and every other element goes through routing.
	 */
	public void handle(StreamEndPoint session, Packet packet) 
	{
                    JID from = packet.getFrom();
		
                    if(packet.getLocalName().equals(ELEMENT_HANDSHAKE))
                        {
                            StreamDataFactory sdf = session.getDataFactory();
                            StreamContext ctx = session.getStream().getOutboundContext();
                            String handshake = packet.normalizeText();
                            Log.debug("component ID "+session.getStream().getInboundContext().getTo().toString());
                            // The session has no JID before the handshake, so the component is
                            // keyed by the address the remote side named as stream target; a null
                            // lookup closes the stream.
                            XMPPComponentSession component =  XMPPComponent.get(session.getStream().getInboundContext().getTo());
                            String password =null;
                            if(component==null)
                                {
                                    Log.info("[ComponentPacketDispatcher] Component "+session.getStream().getInboundContext().getTo()+" is disabled or unknown");
                                    session.close();
                                    return;
                                } else {
                                password = component.getPassword();
                            }
                            
                            try{
                                    Log.debug("Ctx ID "+ctx.getID());                            
                                    // The expected digest is SHA-1 over the outbound stream ID
                                    // followed by the password: ID 'abc' and password 'pw' hash
                                    // the string 'abcpw', and the component must send the same
                                    // digest string.
                                    String verify = DigestHash.SHA1.hash(ctx.getID()+password);
                                Log.debug("[ComponentPacketDispatcher] SHA1 "+session.getStream().getOutboundContext().getID()+" = "+verify);
                                if(handshake.equals(verify))
                                    {
                                                // An empty handshake element acknowledges success;
                                                // it is sent at once, before the component is reset
                                                // and the session is marked authenticated.
                                                session.sendNow(sdf.createPacketNode(HANDSHAKE_NAME));
                                                Log.debug("[ComponentPacketDispatcher] sent handshake response: hash based on inbound context: "+
                                                             DigestHash.SHA1.hash(session.getStream().getInboundContext().getID()+password));
                                                component.reset(session,this);
                                                ((ClientSession)session).setAuthenticated(true);
				}
                            else
                                    {
                                         Log.warning("[ComponentPacketDispatcher] failed to validate handshake for "
						+ session.getJID()+" "+ handshake+" instead of " + verify );
                                         Log.debug("[ComponentPacketDispatcher] hash based on inbound ctx: "+
                                                           DigestHash.SHA1.hash(session.getStream().getInboundContext().getID()+password));
                                         // A mismatched digest ends the stream.
                                         session.close();
                                     }
                            }
                            catch(StreamException se) {
                                // A failure while hashing or sending the acknowledgement also
                                // closes the stream.
                                session.close();
                                Log.printStackTrace(se);
                            }
                        } // end of the if
		else {
			//get the remote session
                    if (session.getJID() == null) {
                        Log.debug("[ComponentPacketDispatcher] Session without identity");
                        session.close();
                        return;
                    }
                    // Look up by the full session JID first, then by its bare form.
                    XMPPComponentSession component = XMPPComponent.get(session.getJID());
                    
                    if(component == null) {
                        // it will be nice if we can get the JID
                        // from the stream context; but we dont have that information
                        component = XMPPComponent.get(session.getJID().toBareJID());
                    }
                            
                    // Neither form matched, so the packet cannot be tied to a component and the
                    // stream is closed.
                    if (component == null) {
                        Log.debug("[ComponentPacketDispatcher] No such component");
                        session.close();
                        return;
                    }
                            
                            
                            // Before processing remember to check if the packet is for the component
                            // or for the client.
                            // if the packet has a to() address, then lookup the local user for that address
                            // and then send it to the user.
				JID recipient = packet.getTo();
				RemoteSession rs = null;
				// A recipient served by a remote session takes priority over local delivery; the
				// assignment inside the test keeps that session for the call.
				if(recipient != null && (rs = NMS.getRemoteSession(recipient)) != null ) {
					sendToRemoteSession(rs,session,packet);
				}
				else if (recipient != null && recipient.hasNode()) {
                            // the component is sending a packet to a client
					try {
                            Log.debug("[Component:" +session.getJID() + "] to " + recipient.toBareJID());
                            // Only recipients with a node part count as users, and the lookup uses
                            // the bare JID, so 'bob@host/res' is looked up as 'bob@host'.
                            LocalUser user =
                                    RealmManager.getUser(recipient.toBareJID().toString());
                            if (user != null) {
                                boolean doAutoSubscribe = false;
                                // A sender with a node that differs from the component's own JID
                                // is a user behind the component, so the packet is dispatched from
                                // that user's endpoint; otherwise it is dispatched from the
                                // component.
                                if (from != null && from.hasNode()
                                        && !from.equals(component.getJID())) {
                                    StreamEndPoint ep = component.getEndPoint(from);
                                    super.handle(ep, packet);
                                } else {
                                    if (from == null) {
                                        // A packet without a sender gets the session JID, so the
                                        // recipient sees where it came from.
                                        packet.setFrom(session.getJID());
                                    }
                                    super.handle(component, packet);
                                }
                            } else {
                                Log.info("[Component:" +session.getJID() + "] recipient not found");
                                // An unknown recipient gets an item-not-found error of type
                                // cancel.
                                session.sendError(packet, PacketError.CANCEL, "item-not-found", "Not found: " + recipient);
                            }
					} catch (RealmException re) {
						Log.printStackTrace(re);
						// A realm failure goes back as internal-server-error with the exception
						// text; any other exception is only logged and the packet is dropped.
						session.sendError(packet, PacketError.CANCEL, "internal-server-error", re.getMessage());
					}
                    catch (Exception e) {
                        Log.printStackTrace(e);
                    }
				}
				else {
						// this packet should go to the handler
                    Log.debug("[ComponentPacketDispatcher] packet sent to component handler: "+session.getJID());
                    Log.debug("PRINT THE PACKET OF INTEREST: "+packet);
                    // are we getting a request for disco information // or for
                            //registration in this case. 
                    if(packet instanceof InfoQuery)
                     {    // look for the disco package
                         // for the infoQuery
                         Log.debug("[ComponentPacketDispatcher] processing info/query");
                         packet.listElements("query");
                         // Disco info, disco items or browse replies, whether results or errors,
                         // go to the disco handler. There is no return here, so such a packet also
                         // runs through the auth checks and the final dispatch below.
                         if((InfoQuery.RESULT.equals(packet.getType()) || 
                                                   Packet.ERROR.equals(packet.getType())) &&
                            (   (packet.getExtension("http://jabber.org/protocol/disco#info")    !=null) ||
                                (packet.getExtension("http://jabber.org/protocol/disco#items")   !=null) ||
                                (packet.getExtension("jabber:iq:browse")   !=null)))
                                   {
                                          component.process(session, packet, discoHandler);
                                   }
                           // check for the auth/unauth get
                          
                              AuthQuery aq = null;
                              aq =(AuthQuery)packet.getExtension("jabber:iq:auth"); 
                              if(aq != null)  Log.debug("[ComponentPacketDispatcher]: It is indeed an auth query");
                              // An auth get is answered with its own query, with password and
                              // resource cleared, and the packet stops here.
                              if(packet.getType().equals(InfoQuery.GET) && (aq != null))
                              {
                                   // Send the response with the authQuery stripped of password
                                    aq.setPassword(null);
                                    aq.setResource(null);
                                    session.sendResult(packet,aq);
                                    return;
                                    
                              } else if((InfoQuery.SET.equals(packet.getType())) && (aq  !=null)) {
                                   session.getDataFactory();
                                   BaseUser u             = null;
                                   // An auth set is checked against the realm with the plain
                                   // password first. The digest is tried only when that gave no
                                   // user, bound to the server name and this stream's outbound ID.
                                   String uid             =  aq.getUsername();
                                   String password        =  aq.getField("password");
                                   String digest           = aq.getField("digest");
                                   String errorText        = null;
                                   try {
                                          if(password !=null)
                                                u = RealmManager.auth(uid,password);
                                          if(u == null && digest != null)
                                          {
                                               u = RealmManager.digestAuth(uid,NMS.getName(),digest,
                                                                            session.getStream().getOutboundContext().getID());
                                          }
                                   }
                                   catch (Exception e)
                                       {
                                                // Any failure counts as no user, and its message
                                                // becomes the text of the forbidden reply.
                                                u       = null;
                                                errorText  = e.getMessage();
                                                Log.printStackTrace(e);
                                   }
                                   // On success a gatewayed endpoint stands for the user behind
                                   // the component, addressed as name@domain/resource from the
                                   // realm user and the requested resource, and the result is sent
                                   // from that endpoint's JID.
                                   if(u != null)
                                           {
                                                     // create a gateway endpoint for this
                                                    GatewayedEndPoint gep = 
						new GatewayedEndPoint(component,  // component 
							new JID(u.getName(),u.getDomainName(),aq.getResource()),  // endpoint
								u //  represents the local user rep

						);

                                                    Log.debug("About to send result for Authentication " + packet);
                                                    gep.sendResult(packet,null,null,gep.getJID());
                                             }
                                           else // send a forbidden error
                                                  session.sendError(packet, PacketError.AUTH, "forbidden",errorText);
                                   // Both outcomes of an auth set end here, so such a packet never
                                   // reaches the inherited dispatcher.
                                   return;
							  }
                     }
                    // All other packets, including disco replies already processed above, are
                    // dispatched from the user endpoint or from the component, by the same sender
                    // rules as local delivery.
                    if(from != null && from.hasNode()
                            && !from.equals(component.getJID())) {
                        StreamEndPoint ep = component.getEndPoint(from);
                        super.handle(ep, packet);
                    } else {
                        if(from == null) packet.setFrom(session.getJID());
                        super.handle(component, packet);
                    }
				}
			} // end of the else for the stream elements
	} //end of handle method
	
	/**
	 * Forwards to the remote session unless it has the same JID as the sending session, which
	 * would send the packet back where it came from; send failures are only logged.
	 */
	private void sendToRemoteSession(RemoteSession rs, StreamEndPoint session, Packet packet)	{
		// packets going back to the same session are dropped
		if(!rs.getJID().equals(session.getJID())) {
			try {rs.send(session,packet);} 
			catch(StreamException se) { Log.printStackTrace(se); }
		}	
	}
} // end of the class
