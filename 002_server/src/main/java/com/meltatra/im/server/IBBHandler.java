/*
 * Routes in-band bytestream traffic: IQ open and close requests go through process and sendIQ, and
 * data messages through processMessage and sendMessage. When content filters are on, or the packet
 * targets a group chat, the server handles it itself and tracks an XMPPByteStream per stream id on
 * the session. Otherwise it passes the packet to the base handler together with the Worker
 * registered under that stream id. Room packets go to the room's addMessage, and other packets are
 * delivered to the user found by bare JID.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.service.util.Worker;

import java.util.Iterator;
import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;

public class IBBHandler extends PassThruHandler {
    public static String NAMESPACE = "http://jabber.org/protocol/ibb";
    public static final NSI SUN_ATTACH_NAME = new NSI("attach", "sun:xmpp:attach");
    public static NSI DATA_NAME = new NSI("data", NAMESPACE);
    GroupChatHandler groupChatHandler;
    /**
     * A thread whose run body is empty, handed to Worker.stop when a pass-through stream closes.
     */
    private static Thread lastThread = new Thread() {
        public void run() {
        }
    };    
    
    /** Creates a new instance of IBBHandler */
    public IBBHandler(GroupChatHandler gch) {
        super();
        groupChatHandler = gch;
    }

    public void process(StreamEndPoint session, Packet packet) {
        // Local handling applies when content filters are enabled or the packet targets a group
        // chat; every other packet takes the pass-through branch below.
        if (ContentFilters.enabled() || (groupChatHandler.isChatPacket(session, packet))) {
            String errorText = null;
            PacketError.Type errorType = null;
            Log.debug("[IBB] new packet received");
            // A packet that fails session validation is dropped here.
            if (!session.validate(packet)) {
                return;
            }
        
            JID to = packet.getTo();
            // The recipient must have a non-empty node part; a bare domain target gets a
            // bad-request error.
            if (to == null || to.getNode() == null || to.getNode().length() == 0) {
           	    session.sendError(packet, PacketError.MODIFY, "bad-request", "need to specify client JID receipient for Feture Neg request"); 
           	    return;
            }
            if (ContentFilters.enabled()) {
            	Log.debug("[IBB] Content filters is enabled");
	            // A null name lists every child in the IBB namespace, so one IQ may carry several
	            // open or close elements; any other local name is ignored.
	            Iterator iter = packet.listElements((String)null, 
	        			IBBHandler.NAMESPACE).iterator();	        	
	            while(iter.hasNext()) {
	            	StreamElement element = (StreamElement)iter.next();
	            	String sid = element.getAttributeValue("sid");
	            	if (element.getLocalName().equals("close")) {
	           		 	Log.debug("[IBB] Received a close stream request: " + sid);
	        	 		// The stream is removed from the session before it is closed, so later
	        	 		// lookups by this sid find nothing.
	        	 		XMPPByteStream closed = session.removeByteStream(sid);
	        	 		if (closed != null) {
	        	 			closed.close(packet);
	        	 		}
	        	 		if (!ContentFilters.conversionEnabled()) {	
	        	 			sendIQ(session, packet);
	        	 		}
	            	} else if (element.getLocalName().equals("open")) {
	           		 	Log.debug("[IBB] Received a open stream request: " + sid);
		           	 	// An existing stream for this sid is reused and given the new open packet
		           	 	// and element, not replaced.
		           	 	XMPPByteStream bs = session.getByteStream(sid);
		           	 	if (bs == null) {
		           	 		bs = new XMPPByteStream(session, packet, element);	           	 	
		           	 	} else {
		           	 		bs.setOpenPacket(packet);
		           	 		bs.setOpenElement(element);
		           	 	}
			           	bs.process();
	        	 		sendIQ(session, packet);
	            	}
	            }
	        } else {
	        	sendIQ(session, packet);
	        }
        }else {
            // Only the first open element, or failing that the first close element, is used; an IQ
            // with neither is neither forwarded nor answered.
            List list = packet.listElements("open");
            Worker w = null;
            if (list.size() > 0) {
                StreamElement element = (StreamElement)list.get(0);
                String sid = element.getAttributeValue("sid");
                w = session.getWorker(sid);
                super.process(session, packet, w);
            } else {
            	list = packet.listElements("close");
 	        	if (list.size() > 0) {
 	        		StreamElement element = (StreamElement)list.get(0);
	                String sid = element.getAttributeValue("sid");
	                // The worker is removed before the close is passed through and stopped only
	                // afterwards; a missing worker is passed through as null.
	                w = session.removeWorker(sid);
                	super.process(session, packet, w);	
                	Log.debug("[IBBHandler] Stop the worker thread");	
	                if (w != null) {
	                    w.stop(lastThread);
	                }
 	        	}
            }
        }
    }    
 
    public void sendIQ(StreamEndPoint session, Packet packet) {
        // am dealing with client to client routing iq here
        if(groupChatHandler.isChatPacket(session, packet)) {
            // Only SET IQs to a known room are handled; other types, unknown rooms and a
            // StreamException from addMessage all get no reply.
            if(packet.getType().equals(InfoQuery.SET)) {
                GroupChat gc = groupChatHandler.getGroupChat(packet.getTo().toBareJID());
                if(gc != null) {
                    try {
                        if(gc.addMessage(session, packet)) {
                            session.sendResult(packet);
                        } else {
                            session.sendError(packet, PacketError.CANCEL, "forbidden", 
                                "cannot sent to "+packet.getTo().toString());
                        }
                    } catch(StreamException se) {
                        // error while adding the message
                    }
                }
            }
        } else {
            BaseUser u;
            u = null;
            try{
                // A realm failure during the bare-JID lookup is logged and answered with
                // internal-server-error.
                u = getUser(packet.getTo().toBareJID());
                if(u!=null)
                    deliver(session, packet, u);
                else
                    session.sendError(packet, PacketError.CANCEL, "item-not-found", 
                        packet.getTo().toString()+" not found");
            }catch(RealmException re){
                Log.printStackTrace(re);
                session.sendError(packet, PacketError.CANCEL, "internal-server-error", re.getMessage());
            }
        }
    }

    void processMessage(StreamEndPoint session, Packet packet, MonitorTransaction transaction) {
        if (ContentFilters.enabled()) {
            // Each IBB data element goes to the byte stream for its sid, with this handler passed
            // along; data for an unknown sid is only logged.
            Iterator iter = packet.listElements(DATA_NAME).iterator();	        	
            while(iter.hasNext()) {
                StreamElement element = (StreamElement)iter.next();
                String sid = element.getAttributeValue("sid");
       		 	XMPPByteStream bs = session.getByteStream(sid);
       		 	if (bs != null) {
		            bs.processData(packet, element, this); 						
       		 	} else {
                   	Log.debug("[IBB] Cannot get the XMPPByteStream: " + sid);
       		 	}
            }
        }
        // With conversion enabled, this method does not forward the message itself.
        if (!ContentFilters.conversionEnabled()) {
        	sendMessage(session, packet, transaction);
        }
    }
    
    public void sendMessage(StreamEndPoint session, Packet packet) {
    	sendMessage(session, packet, (MonitorTransaction)null);
    }
    
    public void sendMessage(StreamEndPoint session, Packet packet, MonitorTransaction transaction) {
        if(groupChatHandler.isChatPacket(session, packet)) {
            GroupChat gc = groupChatHandler.getGroupChat(packet.getTo().toBareJID());
            if(gc != null) {
                try {
                    // A refused room message gets a forbidden error that carries the room JID, the
                    // sender JID and the transaction; a StreamException is swallowed.
                    boolean ok = gc.addMessage(session, packet);
                    if(!ok) {
                        session.sendError(packet, PacketError.CANCEL, "forbidden", 
                            "not allowed to participate this room", 
                            gc.getJID(),
                            session.getJID(),
                            null, 
                            transaction);
                    }
                } catch(StreamException se) {
                    // error while adding the message
                }
            }
        } else {
        	// Only the first data element's sid picks the worker; a message without a data element
        	// is not delivered.
        	List list = packet.listElements(DATA_NAME);
            if (list.size() > 0) {
	        	StreamElement element = (StreamElement)list.get(0);
	        	String sid = element.getAttributeValue("sid");
	            deliver(session, packet, transaction, session.getWorker(sid));
            }
        }
    }    
    
}
