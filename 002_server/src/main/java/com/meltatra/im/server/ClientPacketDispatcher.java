/*
 * Routes every packet from a client stream to a handler. add queues a ProcessRunnable on the
 * shared worker, which calls handle and logs any exception. handle first checks whether the
 * recipient's domain belongs to another server, either through a known remote session or a public
 * host answering on the server-to-server port, and forwards there. Otherwise it branches on packet
 * class (message, presence, iq, SASL, StartTLS) and, for iq, on result or error type, then the
 * query namespace, then known extensions. All handlers are built once in the constructor, and
 * several hold references to others.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.Worker;

import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamNode;
import org.jabberstudio.jso.sasl.SASLPacket;
import org.jabberstudio.jso.tls.StartTLSPacket;

public class ClientPacketDispatcher {

  /**
   * Every packet from every session shares this one worker.
   */
  private Worker worker = NMS.get().getWorker();

  protected void add(StreamEndPoint session, Packet packet) {
      // The returned count is the queue length and is used only for logging.
      int n = worker.addRunnable(new ProcessRunnable(session, packet));
      Log.debug("[ClientPacketDispatcher] enqueueing new request; "+n+
        " in queue");
  }

  MessageHandler messageHandler;
  NewsHandler newsHandler;
  GroupChatHandler groupChatHandler;
  PresenceHandler presenceHandler;
  RosterHandler rosterHandler;
  AuthHandler authHandler;
  BindHandler bindHandler;
  SessionHandler sessionHandler;
  PrivateHandler privateHandler;
  AgentsHandler agentsHandler;
  DiscoHandler discoHandler;
  VersionHandler versionHandler;
  TimeHandler timeHandler;
  SearchHandler searchHandler;
  PrivacyHandler privacyHandler;
  PassThruHandler passThruHandler;
  RegisterHandler registerHandler;
  SaslHandler saslHandler;
  IBBHandler ibbHandler;
  StartTLSHandler tlsHandler;
  SIHandler siHandler;
    
  /**
   * Construction order matters because handlers are passed to later constructors: IBB takes group
   * chat, message takes IBB, news takes roster, and presence takes roster and news.
   */
  protected ClientPacketDispatcher() {
    discoHandler=new DiscoHandler();
    authHandler = new AuthHandler();
    bindHandler = new BindHandler();
    sessionHandler = new SessionHandler();
    groupChatHandler = new GroupChatHandler();
    ibbHandler = new IBBHandler(groupChatHandler);
    messageHandler = new MessageHandler(ibbHandler);
    rosterHandler = new RosterHandler();
    newsHandler = new NewsHandler(rosterHandler);
    presenceHandler = new PresenceHandler(rosterHandler, newsHandler);
    privateHandler = new PrivateHandler();
    agentsHandler = new AgentsHandler();
    versionHandler = new VersionHandler();
    timeHandler = new TimeHandler();
    searchHandler = new SearchHandler();
    privacyHandler = new PrivacyHandler();
    passThruHandler = new PassThruHandler();
    registerHandler = new RegisterHandler();
    saslHandler = new SaslHandler();
    tlsHandler = new StartTLSHandler();
    siHandler = new SIHandler();
   try { 
     // Registers these handlers with disco under these names; a failure is only logged and the
     // dispatcher is still built.
     discoHandler.addDiscoverable("muc", groupChatHandler);
     discoHandler.addDiscoverable("pubsub", newsHandler);
     discoHandler.addDiscoverable("jud", searchHandler);
   } catch(Exception e) {
    Log.error(e.getMessage());
   } 
    
  }

  class ProcessRunnable implements Runnable {
    StreamEndPoint session;
    Packet packet;

    ProcessRunnable(StreamEndPoint session, Packet packet) {
      this.session = session;
      this.packet = packet;
    }

    public void run() {
      try {
        handle(session, packet);
      } catch (Exception e) {
        Log.printStackTrace(e);
      }
    }
  }

  /**
   * Returns true only for a domain that differs from the local name, the sender's domain and their
   * subdomains, and that contains a dot after its first character. The domain must also resolve to
   * a non-private, non-loopback, non-wildcard address that accepts a TCP connection on port 5269,
   * the standard XMPP server-to-server port. Example with local "example.org": "chat.example.org"
   * fails the suffix test and "localhost" has no dot. Lookup or connection failures return false.
   */
  private boolean isRemoteHost(StreamEndPoint session,String local, String remote) {
	if ((remote == null) || (session == null) || 
	    (session.getJID() == null)) {
		return false;
	}
	remote = remote.toLowerCase();
	local = local.toLowerCase();

	if (remote.equals(local)) return false;
	if (remote.endsWith("." + local)) return false;
	
	if (remote.equals(session.getJID().getDomain())) return false;
	if (remote.endsWith("." + session.getJID().getDomain())) return false;

	if (remote.indexOf('.') <= 0) return false; // not a fully qualified host name

	try {
		Log.debug("[ClientPacketDispatcher] looking up "+remote);
		InetAddress ina = InetAddress.getByName(remote);
		if (ina.isSiteLocalAddress() ||
			ina.isLinkLocalAddress() ||
			ina.isLoopbackAddress() ||
			ina.isAnyLocalAddress()) {
			return false;
		}

		// is this remote host listening for S2S connections?
		Socket s = new Socket(ina,5269);
		// The probe connection is closed at once, because only reachability is being tested.
		s.close();
		return true;
	} catch (Exception e) {
		return false;
	}
}
			


  public void handle(StreamEndPoint session, Packet packet) {
    Packet.Type type = packet.getType();
    JID to = packet.getTo();
    try {
      RemoteSession rs = null;
      // Only domains other than this server's name are looked up as existing remote sessions.
      if ((to != null) && !NMS.getName().equals(to.getDomain())) {
	  rs = NMS.getRemoteSession(to);
      }
	if ((rs == null) && (to != null) && 
		isRemoteHost(session,NMS.getName(),
		to.getDomain())) {
			// If no session exists but the probe succeeds, a new S2SSession is built for that
			// domain.
			rs = new S2SSession(to.getDomain());
	}
        if (rs != null) {
         // A missing from is filled with the session's JID so the remote server sees the sender.
         if ((session.getJID() != null) && (packet.getFrom() == null)) {
           packet.setFrom(session.getJID());
         }
         Log.debug("[ClientPacketDispatcher] sending to remote session "+
          rs.getJID());
         if (packet instanceof Presence) {
          // Subscription approvals and cancellations to a remote user go through the presence
          // handler instead of being sent directly.
          if (Presence.SUBSCRIBED.equals(type)) {
           presenceHandler.subscribedRemote(session, packet, rs); 
	   return;
          } else if (Presence.UNSUBSCRIBED.equals(type)) {
           presenceHandler.unsubscribedRemote(session, packet, rs);
	   return; 
	  }
         }  
         rs.send(session, packet);
         return; 
       }
    } catch (StreamException se) {
      // A StreamException during remote lookup or sending produces remote-server-not-found, and
      // the packet is not handled locally.
      Log.printStackTrace(se);
      session.sendError(packet, PacketError.CANCEL, "remote-server-not-found", "Remote server or component not reachable");
      return;
    }
    if (packet instanceof Message) {
      // A message with no type is treated as normal; messages addressed to chat rooms go to group
      // chat.
      if (type == null || type.equals(Message.NORMAL) || type.equals(Message.CHAT)) { //message
        if (groupChatHandler.isChatPacket(session, packet)) {
          groupChatHandler.handleChatMessage(session, packet);
        } else {
         messageHandler.process(session, packet);
        }
      } else if (type.equals(Message.GROUPCHAT)) { //groupchat
          groupChatHandler.handleChatMessage(session, packet);
      } else if (type.equals(Message.HEADLINE)) {
      }
      // Headline messages reach the empty branch above and are not passed to any handler.
      return; 
    } else if (packet instanceof Presence) {
      if (groupChatHandler.isChatPacket(session, packet)) {
          groupChatHandler.handleChatPresence(session, packet);
     } else { //plain presence
       // Presence with no type, or with a type not listed below, is treated as an availability
       // update.
       if (type == null) {
         presenceHandler.update(session, packet, this);
       } else if (type.equals(Presence.SUBSCRIBE)) {
         presenceHandler.subscribe(session, packet);
       } else if (type.equals(Presence.UNSUBSCRIBE)) {
         presenceHandler.unsubscribe(session, packet);
       } else if (type.equals(Presence.SUBSCRIBED)) {
         presenceHandler.subscribed(session, packet);
       } else if (type.equals(Presence.UNSUBSCRIBED)) {
         presenceHandler.unsubscribed(session, packet);
       } else if (type.equals(Presence.PROBE)) {
         presenceHandler.probe(session, packet);
       } else { 
         presenceHandler.update(session, packet, this);
       }
     }
     return;
    } else if (packet instanceof InfoQuery) {
      List queryNodes=packet.listElements("query");
      // Replies are checked before the query namespace, so they are never routed by their payload.
      if (InfoQuery.RESULT.equals(packet.getType()) ||
          Packet.ERROR.equals(packet.getType())) {
        // replies not consumed by pending requests are passed through
        if (session.processIQReply(packet) || siHandler.processIQReply(session, packet) ) 
          return;
        passThruHandler.process(session, packet);
     } else if (queryNodes.size()>0) {
        /* detect query type */
        StreamNode queryNode=(StreamNode) queryNodes.get(0);

        String ns=queryNode.getNamespaceURI();
        Log.debug("[ClientPacketDispatcher] ns="+ns);
        /* roster */
        if (ns.equals("jabber:iq:roster")) {
          rosterHandler.process(session, packet, this);
        } else if (ns.equals("jabber:iq:privacy")) {
          privacyHandler.process(session, packet);
        } else if (ns.equals("jabber:iq:auth")) {
           Log.debug("[ClientPacketDispatcher] AuthQuery detected");
           authHandler.process(session, packet);
        } else if (ns.equals("jabber:iq:private")) {
           privateHandler.process(session, packet);
        } else if (ns.equals("jabber:iq:agents")) {
           discoHandler.processAgentInfoRequest(session, packet);
        } else if ( ns.equals("jabber:iq:browse")) {
          discoHandler.processBrowseRequest(session, packet);
        } else if ( ns.equals("http://jabber.org/protocol/disco#info")) {
          discoHandler.processInfoQuery(session, packet);
        } else if ( ns.equals("http://jabber.org/protocol/disco#items")) {
          discoHandler.processItemsQuery(session, packet);    
        } else if ( ns.equals(GroupChatHandler.NAMESPACE_ADMIN)) {
          groupChatHandler.processAdminRequest(session, packet);  
        } else if ( ns.equals(GroupChatHandler.NAMESPACE_OWNER)) {
          groupChatHandler.processOwnerRequest(session, packet); 
        } else if (ns.equals("jabber:iq:search")) {
                searchHandler.process(session,packet);
        } else if (ns.equals("jabber:iq:version")) {
					versionHandler.process(session,packet);
	      } else if (ns.equals("jabber:iq:time")) {
					timeHandler.process(session,packet);
        } else if (queryNode.getNamespaceURI().equals("http://jabber.org/protocol/feature-neg")) {
           Log.debug("[ClientPacketDispatcher] FeatureNeg passThru");
           passThruHandler.process(session, packet);
	} else if (queryNode.getNamespaceURI().equals("jabber:iq:register")) {
           registerHandler.process(session, packet);
        } else if ( to != null && (session.getJID() != null) &&
                    !to.equals(session.getJID().getDomain()) && 
                    !to.equals(NMS.getJID())) {   //PassThru
           // Reached only when the recipient checks above pass; any other unknown namespace gets
           // feature-not-implemented.
           Log.debug("[ClientPacketDispatcher] passing thru iq packet with unknown namespace "+ns);
           passThruHandler.process(session, packet); 
        } else   
           session.sendError(packet, PacketError.CANCEL, "feature-not-implemented", 
               "Extension "+ns+" is not implemented");
     } else if (packet.getExtension("urn:ietf:params:xml:ns:xmpp-bind")!=null) {
           // An iq with no query child is matched on extensions in this order: bind, session,
           // pub-sub, IBB, SI; the first match wins.
           Log.debug("[ClientPacketDispatcher] calling bindHandler");
           bindHandler.process(session, packet);
     } else if (packet.getExtension("urn:ietf:params:xml:ns:xmpp-session")!=null) {
           sessionHandler.process(session, packet);
     } else if (newsHandler.isPubSubPacket(packet) ) {
           newsHandler.handle(session, packet); 
     } else if (packet.getExtension(IBBHandler.NAMESPACE)!=null) {
           Log.debug("[ClientPacketDispatcher] found ibb namespace in the packet");
           ibbHandler.process(session, packet);
     } else if (packet.getExtension("http://jabber.org/protocol/si")!=null) {
           Log.debug("[ClientPacketDispatcher] found si namespace in the packet");
           siHandler.process(session, packet);
     } else if ( to != null && (session.getJID() != null) &&
                 !to.equals(session.getJID().getDomain()) && 
                 !to.equals(NMS.getJID())) {   //PassThru
           passThruHandler.process(session, packet); 
     } else {
           session.sendError(packet, PacketError.CANCEL, "feature-not-implemented", 
               "Extension not implemented");
     }
   } else if (packet instanceof SASLPacket) { 
      Log.debug("[ClientPacketDispatcher] SASLPacket detected");
      // SASL and StartTLS packets are tested only after message, presence and iq.
      saslHandler.process(session, packet);
      return;
   } else if (packet instanceof StartTLSPacket) {
      Log.debug("[ClientPacketDispatcher] StartTLS Packet detected");
      tlsHandler.process(session, packet);
      return;
    } else  session.sendError(packet, PacketError.CANCEL, "feature-not-implemented", 
             "feature not implemented");
  }
  /**
   * Lets BatchByteStreamFilter reuse this dispatcher's IBB handler for sending.
   */
  public IBBHandler getIBBHandler(){
    return ibbHandler;
  }
}
