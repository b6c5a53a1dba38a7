/*
 * Handles stream-initiation IQ requests and their replies. When content filters are on, a request
 * gets an XMPPByteStream built from the session and packet ID, tagged with the SI id and, for
 * file-transfer profiles, the file name, and is then passed through. When filters are off, it is
 * delivered to the addressed user or answered with an error. processIQReply finds a byte stream by
 * packet ID on the recipient's session, removes it, and re-adds it under its SI id when the
 * responder chose the in-band method.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.x.si.SIProfile;
import org.jabberstudio.jso.x.si.SIQuery;
import org.jabberstudio.jso.x.sift.FileTransferProfile;

public class SIHandler extends PassThruHandler {

    /**
     * Packets that fail validation, or whose recipient has no node, are dropped without an error
     * reply.
     */
    public void process( StreamEndPoint session, Packet packet) {
        if (!session.validate(packet)) {
            return;
        }
        JID to = packet.getTo();
        if (to == null || to.getNode() == null || to.getNode().length() == 0) {
            return;
        }
       	
        if (ContentFilters.enabled()){
        	XMPPByteStream bs = new XMPPByteStream(session, packet.getID());
        	// Expects at least one SI child element; only the first is read.
        	SIQuery si = (SIQuery) packet.listElements(SIQuery.NAME).get(0);
       		SIProfile profile = si.getProfile();
        	if (profile instanceof FileTransferProfile)
        		bs.setName(((FileTransferProfile)profile).getName());
        	bs.setSID(si.getID());
            super.process( session, packet);
           
        } else {
	        //check if the user it sent to can handle the request
	        try {
	            // The user is looked up by bare JID: an unknown user gets a cancel item-not-found
	            // error, and a realm failure gets internal-server-error with the exception
	            // message.
	            BaseUser u = getUser(to.toBareJID());
	            if ( u != null ) {
	                deliver(session, packet, u);
	            } else {
	                session.sendError(packet, PacketError.CANCEL, "item-not-found", to.toString() + " not found");
	            }
	        } catch (RealmException re) {
	            Log.printStackTrace(re);
	            session.sendError(packet, PacketError.CANCEL, "internal-server-error", re.getMessage());
	        } 
        }
    }

    /**
     * Returns true only when it consumed the reply. It returns false when filters are off, the ID
     * or recipient is missing, the user, session or byte stream is not found, or a realm error
     * occurs.
     */
    public boolean processIQReply( StreamEndPoint session, Packet packet) {
    	if (!ContentFilters.enabled())
    		return false;
    	
    	String id = packet.getID();
    	JID to = packet.getTo();
    	if (id == null || to == null)
    		return false;
    	try {
    		BaseUser u = getUser(to.toBareJID());
    		if (u == null)
    			return false;
    		StreamEndPoint rcptSession = u.getSession(to.getResource());
    		if (rcptSession == null)
    			return false;
		    XMPPByteStream bs = rcptSession.getByteStream(id);
		    if (bs == null)
		    	return false;

    		// remove the byte stream from the receipient's session
    		if (rcptSession.removeByteStream(id) != null)
    			Log.debug("[SIHandler] Removed byte stream from "+to.toString());

    		// if the remote entity prefers in-band bytestream then
    		// add the original downloadable byte stream.
    		if (packet.getType() == InfoQuery.RESULT) {
    			// After this step the stream is keyed by its SI id instead of the packet ID; for
    			// request ID "x" and SI id "s1", the entry under "x" was removed and one under
    			// "s1" is added.
    			List elements = packet.listElements(SIQuery.NAME);
    			if (elements.size() > 0 ) {
    				SIQuery si = (SIQuery)elements.get(0);
    				if (IBBHandler.NAMESPACE.equals(si.getPreferredStreamMethod())) {
    					Log.debug("[SIHandler] Preferred method is ibb. Adding byte stream for "+to.toString());
    					rcptSession.addByteStream(bs.getSID(), bs);
    				}
    			}
    		}

    		// The reply is forwarded through the pass-through handler whether or not the stream
    		// was re-added.
    		super.process( session, packet);
           
    		return true;
    		
    	} catch (RealmException re) {
            Log.printStackTrace(re);    		
    	}
    	
    	return false;
    }    
}
