/*
 * Represents one session bound to an XMPP Stream. It builds outgoing result and error replies and
 * queues them on a background Worker, where SendRunnable writes each packet to the stream through
 * sendNow. It also tracks the session's presence and ranks its availability, and buffers in-band
 * bytestream (IBB) data until the recipient accepts it. Per-session registries hold workers, IBB
 * streams, byte streams, group chats, subscribed users and delayed results. A Stream must be
 * attached with setStream before queued sends run, and processIBBOpenPacket must register a sid
 * before data for that sid is kept.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.Worker;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamNamespace;
import org.jabberstudio.jso.io.DOMImporter;
import org.jabberstudio.jso.io.XMLImporter;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.w3c.dom.Element;

public class StreamEndPoint extends EndPoint implements EndPointListener {
    
	public StreamEndPoint() {
        super();
    }

    public StreamEndPoint(JID jid) {
        super(jid);
    }

    public StreamEndPoint(String jid) {
        super(jid);
    }

    public Stream getStream() {
        return stream;
    }
    
    public void setStream(Stream stream) {
        this.stream = stream;
    }
    
    public StreamDataFactory getDataFactory() {
        return jso.getDataFactory();
    }

    /**
     * Creates a Worker with argument 1 the first time a sid is asked for, then returns that same
     * instance. The lock on _workers makes the check-then-put atomic, so two callers asking for
     * the same sid share one Worker.
     */
    public Worker getWorker(String sid) {
    	synchronized (_workers) {
    		Worker w = (Worker) _workers.get(sid);
    		if (w == null) {
    			w = new Worker(1);
    			_workers.put(sid, w);
    		}
    		return w;
    	}
    }
    
    /**
     * Only detaches the Worker from the map; it is not stopped here, whereas disconnected stops
     * every Worker still registered.
     */
    public Worker removeWorker(String sid) {
       	return (Worker) _workers.remove(sid);
    }

    protected void sendResult(Packet packet) {
    	sendResult(packet, null, null, null, null, null);
    }
    
    protected void sendResult(Packet packet, MonitorTransaction transaction) {
    	sendResult(packet, null, null, null, transaction, null);
     }

    protected void sendResult(Packet packet, StreamElement meat) {
    	sendResult(packet, meat, null, null, null, null);
    }
    
    protected void sendResult(Packet packet, StreamElement meat, MonitorTransaction transaction) {
    	sendResult(packet, meat, null, null, transaction, null);
     }
    
    protected void sendResult(Packet packet, StreamElement meat, JID from, JID to) {
    	sendResult(packet, meat, from, to, null, null);
    }
    
    /**
     * The reply reuses the request's element kind (NSI) and id, with type result. Only for
     * RemoteEndPoint and GatewayedEndPoint do missing addresses default to the request's to and
     * from swapped; other endpoints use from and to exactly as passed. sendFirst is written to the
     * stream synchronously, so it goes out before the queued result. The transaction is stopped
     * once the result is queued, not when it is delivered.
     */
    protected void sendResult(Packet packet, StreamElement meat, JID from, JID to, MonitorTransaction transaction, Packet sendFirst) {
        try {
            Packet p = (Packet)getDataFactory().createPacketNode(packet.getNSI());
            p.setID(packet.getID());
            p.setType(InfoQuery.RESULT);
            if (this instanceof RemoteEndPoint || this instanceof GatewayedEndPoint) {
            	if (from == null) {
            		from = packet.getTo();
            	}
            	if (to == null) {
                	to = packet.getFrom();
            	}
            } 
            p.setFrom(from);
           	p.setTo(to);
            if (meat != null) {
                p.add(meat);
            }
            if (sendFirst != null) {
                // A StreamException here skips queuing the result and ends the transaction as
                // failed in the catch below.
                getStream().send(sendFirst);  
            }
            send(p);
            if (transaction != null) {
		    	transaction.stop(true);
		    }
        } catch (StreamException se) {
            Log.printStackTrace(se);
            if (transaction != null) {
		    	transaction.stop(false);
		    }
        }
    }

    /**
     * Writes the stream error directly, bypassing the worker queue, and logs any exception instead
     * of throwing it.
     */
    protected void sendStreamError(String errCond) {
        try {
            getStream().send(getStream().getDataFactory().createStreamError(errCond));
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    protected void sendError(Packet packet, PacketError.Type type, String condition, String text) {
    	sendError(packet, type, condition, text, null, null, null, null);
    }
    
    protected void sendError(Packet packet, PacketError.Type type, String condition, String text, MonitorTransaction transaction) {
    	sendError(packet, type, condition, text, null, null, null, transaction);
    }
    
    protected void sendError(Packet packet, PacketError.Type type, String condition, String text, JID from, JID to, StreamElement meat) {
    	sendError(packet, type, condition, text, from, to, meat, null);
    }
    
    /**
     * Builds an error stanza of the request's element kind, copying the id only when present.
     * Unlike sendResult, from and to are never defaulted; each is set only when given. A
     * transaction passed in is always stopped as failed.
     */
    protected void sendError(Packet packet, PacketError.Type type, String condition, String text, JID from, JID to, StreamElement meat, MonitorTransaction transaction) {
     	PacketError pe = getDataFactory().createPacketError(type, condition);
         if (text != null) {
    		 pe.setText(text);
    	 }
    	Packet p = (Packet)getDataFactory().createPacketNode(packet.getNSI());
    	if (packet.getID() != null) {
    		p.setID(packet.getID());
    	}
    	p.setType(Packet.ERROR);
    	if (from != null) {
    		p.setFrom(from);
    	}
    	if (to != null) {
    		p.setTo(to);
    	}
    	if (meat != null) {
    		// When meat is a whole Packet, only its first child element is echoed, for example the
    		// original query payload, not the stanza wrapper.
    		if (meat instanceof Packet) {
    			StreamElement child = ((Packet) meat).getFirstElement();
    			if (child != null) {
    				p.add(child);
    			}
    		} else {
    			p.add(meat);
    		}
    	}
    	// The error element is appended after any echoed payload.
    	p.add(pe);
    	send(p);
    	if (transaction != null) {
	 		transaction.stop(false);
	 	}
   }
    /**
     * Send the specified packet.
     * 
     * @param packet the packet to send
     */
    public void send(Packet packet) {
        send(packet, (MonitorTransaction) null); 
    }
    
    /**
     * Wraps the single packet in a one-element array so that one SendRunnable sends it on the
     * given worker.
     */
    public void send(Packet packet, MonitorTransaction transaction, Worker w) {
    	Packet[] pa = new Packet[1];
    	pa[0] = packet;
    	send(pa, transaction, w);
    }

    public void send(Packet packet, MonitorTransaction transaction) {
    	Packet[] pa = new Packet[1];
    	pa[0] = packet;
    	send(pa, transaction);
    }

    public void send(Packet[] packet) {
        send(packet, (MonitorTransaction) null); 
    }

    public void send(Packet[] packet, MonitorTransaction transaction) {
        send(packet, transaction, null);
    }
    
    /**
     * Packets in one array are sent in order by a single SendRunnable. Without a Worker, the
     * shared worker from NMS.get() is used.
     */
    public void send(Packet[] packet, MonitorTransaction transaction, Worker w) {
        if (transaction != null) {
			// The transaction is held while the packets wait in the queue; SendRunnable resumes it
			// on the worker thread.
			transaction.hold();
		}
        int n;
        if (w == null) {
        	n = NMS.get().getWorker().addRunnable(new SendRunnable(packet, transaction));
        } else {
        	n = w.addRunnable(new SendRunnable(packet, transaction));
        }
        // n is the queue count as reported by addRunnable.
        Log.debug("Session[" + getJID() + "] sending in bg; " + n + " in queue");
    }
    

    /**
     * Checks whether the element declares the given namespace, with the
     * given prefix if one is specified.
     */
    public boolean checkNamespace(StreamElement el, String namespace, String prefix) {
        StreamNamespace sn = el.getNamespaceByURI(namespace);

        if (sn != null) {
            // A null or empty prefix accepts any prefix bound to the namespace; otherwise the
            // declared prefix must match exactly.
            if ( ( prefix == null) || (prefix.equals("")) || sn.getPrefix().equals(prefix) ) {
	        return true;
            }
        }
		
        return false;
    }

    /** 
    * Sends the packet on the stream right away.
    * 
    * @return false if the stream is not opened
    */
    boolean sendNow(Packet packet) throws StreamException {
		// Called from SendRunnable on the worker thread; a StreamException from the stream
		// propagates there.
		Stream stream = getStream();
		if (stream == null) {
			Log.error("Session[" + getJID() + "] cannot send - stream not opened. =" + stream);
			return false;
		}
		stream.send(packet);
        return true;
    }
    
    /**
     * Validate where the specified packet is from
     * @param packet the packet from the client
     * @return always true
     */
    boolean validate(Packet packet) {
        JID from = packet.getFrom();
		if (from != null) {
		// allow packets with "from" blank
		// (server will affix real from)
	
			JID theFrom = from;
			String resource = theFrom.getResource();
	
			// The client's from is kept only if its bare JID is this session's, it has a non-empty
			// resource, and the user has a session for that resource. Example: session a@h/r1
			// receiving from a@h/r2 with no r2 session gets from cleared, and it is then set to
			// a@h/r1 below.
			if ( !getJID().toBareJID().equals(theFrom.toBareJID()) || (resource == null) || (resource.length() == 0) || (getUser().getSession(resource) == null) ) { 
				Log.info("User[" + getJID() + "] invalid from: " + from);
				packet.setFrom(null);
			}
		}
		
		// Check id and type attributes
		if (packet instanceof InfoQuery) {
			if ((packet.getID() == null) || (packet.getType() == null)) {
				// The error reply echoes the whole packet's first child; the method still returns
				// true, leaving the caller to decide whether to continue.
				sendError(packet, PacketError.MODIFY, "bad-request", "Missing id in incoming IQ packet", null, null, packet, null);
			}
		}
		if (packet.getFrom() == null) { 
			// Subscription answers carry the bare JID, while every other packet carries the full
			// session JID.
			if (Presence.UNSUBSCRIBED.equals(packet.getType()) || Presence.UNSUBSCRIBE.equals(packet.getType()) || Presence.SUBSCRIBED.equals(packet.getType())) {
				packet.setFrom(getJID().toBareJID());
			} else {
				packet.setFrom(getJID());
			}
		}
		
		return true;
    }

    protected synchronized StreamElement importElement(String xml) {
         // The importer is bound to the stream's outbound context so that imported elements use
         // this stream's namespaces; the stream must be attached.
         XMLImporter importer = jso.createXMLImporter(getStream().getOutboundContext());
         Log.debug("Session[" + getJID() + "] importing element " + xml);
        StreamElement e = importer.read(xml);
        Log.debug("Session[" + getJID() + "] imported element " + e.toString());
        return e;
    }
    
    protected synchronized StreamElement importElement(Element element) {
         DOMImporter importer = jso.createDOMImporter(getStream().getOutboundContext());
         Log.debug("Session[" + getJID() + "] importing dom element ");
         StreamElement e = importer.read(element);
         Log.debug("Session[" + getJID() + "] imported element " + e.toString());
         return e;
    }

    private Packet getPacket(String localName, String uri) {
         return (Packet)getDataFactory().createPacketNode(new NSI(localName, uri));
    }

// IBB handling
    public boolean processIQReply(Packet packet) {
    	Log.debug("[StreamEndPoint] process IQ reply " + packet.getID());
        if(packet.getID() == null) {
    	   return false;
        }
        
        if(InfoQuery.ERROR.equals(packet.getType())) {
            Log.debug("[StreamEndPoint] received a error reply packet:" + getJID());
            return _ibbStreams.remove(packet.getID()) != null;
        } else {
            IBBStream ibb = (IBBStream)_ibbStreams.get(packet.getID());
            if(ibb == null) {
               Log.debug("[StreamEndPoint] reply packet(" + packet.getID() + ") not for this session:" + getJID());
               return false;
            }
            Log.debug("[StreamEndPoint] received a ok reply packet:" + getJID());
            // now its accepted
            synchronized(ibb) {
                ibb.setAccepted(true);
                Log.debug("[StreamEndPoint] sending all the queued packets:" + getJID());
                // empty the queue
                Iterator itr = ibb.listPackets().iterator();
                while(itr.hasNext()) {
                    // Each buffered packet is readdressed and given a fresh id by the private send
                    // below.
                    send((Packet)itr.next(), ibb, null);
                }
                ibb.clearPackets();
            }
            return true;
        }
    }
    
    public void processSunAttachPacket(Packet packet, JID from, String sid) {
        IBBStream ibb = (IBBStream)_ibbStreams.get(sid);
    	// While an IBB stream with this sid is still open, the main packet is held on it and sent
    	// by the private send after the close element goes out.
    	if(ibb != null) {
    		// the ibb stream is not finished yet so save the main packet
            Log.debug("[StreamEndPoint] The " + sid + " stream is not yet finished so buffer main packet:" + getJID());   
            ibb.setMainMsgPacket(packet);
    	} else {
    		// copy the packet and send
            Packet p = (Packet)packet.copy();
            p.setTo(getJID());
            p.setFrom(from);
        	send(p);
        }
    }

    public void processIBBPacket(Packet packet, JID from, StreamElement element) {
    	String sid = element.getAttributeValue("sid");
        IBBStream ibb = (IBBStream)_ibbStreams.get(sid);
        // Data for a sid that was never opened is logged and dropped.
        if(ibb == null) {
            Log.debug("[StreamEndPoint] Cannot find the IBB packet for sid - " + sid + ":" + getJID());
            return;
        }
        Log.debug("[StreamEndPoint] Processing IBB packet:" + getJID());
        synchronized(ibb) {
            if(ibb.isAccepted()) {
                Log.debug("[StreamEndPoint] User has already accepted the stream so send the packet:" + getJID());
                send(packet, ibb, null);
            } else {
                Log.debug("[StreamEndPoint] User has not accepted the stream so queue the packet:" + getJID());
                // it means that there were some packets before the accept was sent
                // so clone the packet and queue it
                ibb.addPackets(duplicate(packet));
            }
        }
    }
    
    public void processIBBOpenPacket(JID from, String sid) {
        Log.debug("[StreamEndPoint] Processing IBB(" + sid + ") open packet:" + getJID());  
        IBBStream ibb = new IBBStream(from);
        // Hashtable.put replaces any earlier stream registered under the same sid.
        _ibbStreams.put(sid, ibb);
    }

    /**
     * Works on a copy addressed to this session from the IBB originator, with a new unique id per
     * forwarded packet.
     */
    private void send(Packet packet, IBBStream ibb, MonitorTransaction transaction) {
        Packet p = (Packet)packet.copy();
        p.setTo(getJID());
        p.setFrom(ibb.getFrom());
        p.setID(NMS.getUniqueID());
        Log.debug("[StreamEndPoint] sending packet:" + p.toString());
        send(p, transaction);

        // A close element in the IBB namespace ends the stream: any held main packet is queued
        // after the close packet, then the entry is removed under the sid carried by the close
        // element.
        StreamElement close = (StreamElement)p.getFirstElement("close", IBBHandler.NAMESPACE);
        if(close != null) {
            Packet mainPacket = ibb.getMainMsgPacket();
            if(mainPacket != null) {
                Log.debug("[StreamEndPoint] sending the main packet:" + mainPacket.toString());
                // we don't want to change the original packet
                mainPacket = (Packet)mainPacket.copy();
                // send it
                mainPacket.setTo(getJID());
                mainPacket.setFrom(ibb.getFrom());
                send(mainPacket);
            }
            _ibbStreams.remove(close.getAttributeValue("sid")); 
        }

    }
    
    public void removeIBBStream(String id) {
    	if (_ibbStreams.remove(id) != null) {
            Log.debug("[StreamEndPoint] Removed IBB stream:" + id + " for user:" + getJID()); 
    	}
    }
    
    public void updatePresence(Packet packet) throws StreamException {
    	Log.debug("EndPoint[" + _jid +"] updated presence: " + packet);
        _presence = (Presence)packet;
        // The new presence is passed to notify before the user, when one is attached, resets its
        // active session.
        notify (packet);
        if (user != null) {
        	user.resetActiveSession();
        }
    }
    
    public int getPriority() {
    	// Gives 0 until a presence has been received.
    	return _presence!=null?_presence.getPriority():0;
    }

    public Presence getPresence() {
        return _presence;
    }
    
    protected Presence getUnavailablePresence() {
    	// The Presence class is loaded once and kept in the static presenceClass field; the
    	// factory builds a presence element with that name and class.
    	Presence p = (Presence)getDataFactory().createPacketNode(PresenceHandler.NAME, presenceClass == null ? (presenceClass = loadClass("org.jabberstudio.jso.Presence")) : presenceClass);
        p.setType(Presence.UNAVAILABLE);
        p.setFrom(getJID());
        return p;
    }
    
    /**
     * No type is set, which in XMPP means available.
     */
    protected Presence getAvailablePresence() {
    	Presence p = (Presence)getDataFactory().createPacketNode(PresenceHandler.NAME, presenceClass == null ? (presenceClass = loadClass("org.jabberstudio.jso.Presence")) : presenceClass);
        p.setFrom(getJID());
        return p;
    }

    // available when the presence is not unavailable and its priority is not negative
    public boolean isAvailable() {
        // Example: a presence with no type but priority -1 counts as not available.
        return ( (_presence != null) && (!Presence.UNAVAILABLE.equals(_presence.getType())) && (_presence.getPriority() >= 0) );
    }

    // check whether this packet is available and this packets show level is more than the
    // current packets presence
    public boolean isMoreAvailableThan(Presence p) {
        // A null p, or an own presence of type unavailable, gives true.
        if ( (p == null) || (Presence.UNAVAILABLE.equals(_presence.getType())) ) {
            return true;
        }
        else if (isAvailable()) {
            // Ties count as more available. Example: own away (3) against p dnd (1) gives true;
            // own dnd (1) against p chat (5) gives false.
            return getShowLevel(_presence) >= getShowLevel(p) ;
        }
        // Reached when the own presence has a negative priority.
        return false;
    }

    /**
     * Ranks show by its first letter only, ignoring case: chat 5, missing or empty (plain
     * available) 4, away 3, xa 2, dnd 1, anything else 0.
     */
    private int getShowLevel(Presence p) {
        String s = p.getShow();
        if ( (s == null) || (s.length() == 0) ) {
            return 4;
        }
        if ( (s.charAt(0) == 'c') || (s.charAt(0) == 'C') ) {  // chat
            return 5;
        }
        else if ( (s.charAt(0) == 'a') || (s.charAt(0) == 'A') ) {  // away
            return 3;
        }
        else if ( (s.charAt(0) == 'x') || (s.charAt(0) == 'X') ) {  // extended_away
            return 2;
        }
        else if ( (s.charAt(0) == 'd') || (s.charAt(0) == 'D') ) {  // dnd
            return 1;
        }
        else {
            return 0;
        }
    }


    public void setActivePrivacyList(PrivacyList pl) {
        _activePrivacyList = pl;
    }
    
    public PrivacyList getActivePrivacyList() {
        return _activePrivacyList;
    }

    protected BaseUser getUser() {
    	return user;
    }
    protected void setUser(BaseUser u) {
    	user = u;
    }

    synchronized void addGroupChat(GroupChat gc) {
    	// Duplicates, judged by equals, are ignored.
    	if (!_groupChats.contains(gc)) {
    		_groupChats.add(gc);
    	}
    }

    synchronized void removeGroupChat(GroupChat gc) {
    	_groupChats.remove(gc);
    }

    synchronized List clearGroupChats() {
    	Log.debug("Session[" + getJID() + "] leaveAllGroupChats");
    	// The old list is handed to the caller and a fresh one swapped in, so the caller can walk
    	// it without holding this lock while new joins go to the new list.
    	List temp = _groupChats;
    	_groupChats = new LinkedList();
    	return temp;
   }

    public void addByteStream(String sid, XMPPByteStream bs) {
        _byteStreams.put(sid, bs);
    }
    
    public XMPPByteStream getByteStream(String sid) {
        return (XMPPByteStream)_byteStreams.get(sid);
    }
    
    public XMPPByteStream removeByteStream (String sid) {
        return (XMPPByteStream)_byteStreams.remove(sid);
    }
    
    public void close() { }
    public void disconnected() {
    	// Stops every registered Worker, then empties the map so later getWorker calls create new
    	// ones.
    	Iterator itr = _workers.values().iterator();
    	while (itr.hasNext()) {
    		Worker w = (Worker)itr.next();
    		Log.debug("[StreamEndPoint] Stop the worker thread");
    		w.stop();
    	}
    	_workers.clear();
   	}
    
    public synchronized void addSubscribedUser(BaseUser u) {
    	// Duplicates, judged by equals, are ignored.
    	if (!_subscribedUsers.contains(u)) {
    		_subscribedUsers.add(u);
    	}
    }

    public void clearSubscribedUsers() {
    	java.util.List l;
    	// Snapshot and clear happen under the lock; removeListener is then called outside it.
    	synchronized (this) {
    		l = (java.util.List) _subscribedUsers.clone();
    		_subscribedUsers.clear();
    	}
        
        java.util.Iterator i = l.iterator();
        
        while (i.hasNext()) {
            BaseUser u = (BaseUser) i.next();
            
            // A failure for one user is logged and the remaining users are still processed.
            try {
                u.removeListener(this);
            }
            catch (Exception re) {
				Log.printStackTrace(re);
			}
        }
    }


    /**
     * Runs on a worker thread and sends its packets in array order. Any exception stops the
     * remaining packets, ends the transaction as failed, and calls close, which is empty in this
     * class.
     */
    class SendRunnable implements Runnable {
        Packet[] _packet;
        MonitorTransaction _tran;

        SendRunnable(Packet[] p, MonitorTransaction transaction) {
            _packet = p;
            _tran = transaction;
        }
        public void run() {
            try {
            	if( _tran != null) {
                	// Undoes the hold placed in send before the runnable was queued.
                	_tran.resume();
            	}
                for (int i=0; i<_packet.length; i++) {
                    sendNow(_packet[i]);
                }
            	if( _tran != null) {
					_tran.stop(true);
				}
            } catch (Exception e) {
            	Log.printStackTrace(e);
				Log.warning("Session[" + getJID() + "] failed to send: " + e);
	           	if( _tran != null) {
	            	_tran.stop(false);
				}
            	close();
           }
        }
    }

    /** Rebuilds the packet using this session's data factory */
    Packet duplicatePacket(Packet packet) {
        Packet p;

        if (packet instanceof Presence) {
        	p = (Presence)getDataFactory().createPacketNode(PresenceHandler.NAME, presenceClass == null ? (presenceClass = loadClass("org.jabberstudio.jso.Presence")) : presenceClass);
            if (((Presence)packet).hasStatus()) {
				((Presence)p).setStatus(((Presence)packet).getStatus());
			}
        	((Presence)p).setShow(((Presence)packet).getShow());
            if (((Presence)packet).hasPriority()) {
				((Presence)p).setPriority(((Presence)packet).getPriority());
			}
        } else if (packet instanceof InfoQuery) {
        	p = (InfoQuery)getDataFactory().createPacketNode(AbstractHandler.IQ_NAME, infoQueryClass == null ? (infoQueryClass = loadClass("org.jabberstudio.jso.InfoQuery")) : infoQueryClass);
        } else if (packet instanceof Message) {
        	p = (Message)getDataFactory().createPacketNode(AbstractHandler.MESSAGE_NAME, messageClass == null ? (messageClass = loadClass("org.jabberstudio.jso.Message")) : messageClass);
            if (((Message)packet).hasSubject()) {
				((Message)p).setSubject(((Message)packet).getSubject());
			}
            if (((Message)packet).hasBody()) {
				((Message)p).setBody(((Message)packet).getBody());
			}
        	((Message)p).setThread(((Message)packet).getThread());
        } else {
            return (Packet)packet.copy();
        }

        // iterate through and copy each of the elements
        java.util.Iterator i = packet.listExtensions().iterator();
        
        while (i.hasNext()) {
            StreamElement elt = (StreamElement)i.next();
            // copy(p) creates each extension as a child of the new packet before it is added.
            elt = (StreamElement)elt.copy(p);
            p.add(elt);
        }

        // Id, type and addresses are copied last, after the packet is rebuilt.
        p.setID(packet.getID());
        p.setType(packet.getType());
        p.setTo(packet.getTo());
        p.setFrom(packet.getFrom());
        return p;
    }

    public Packet duplicate(Packet packet) {
        try {
            // When the outbound context already declares the packet's namespace and prefix, a
            // plain copy is enough; otherwise the packet is rebuilt. Any exception is logged and
            // null is returned.
            if (checkNamespace(getStream().getOutboundContext(), packet.getNamespaceURI(), packet.getNamespacePrefix())) {
                return (Packet)packet.copy();
            }
            return duplicatePacket(packet);
        }
        catch(Exception e) {
            Log.printStackTrace(e);
            return null;
        }        
    }
    
    public Packet fixNamespaces(Packet packet) {
        // Returns the same instance when the namespaces already match; otherwise returns a rebuilt
        // copy.
        if(checkNamespace(getStream().getOutboundContext(), packet.getNamespaceURI(), packet.getNamespacePrefix())) {
            return packet;
        }
        return duplicatePacket(packet);
    }

    void addDelayedResult(Packet result, Object o) {
        synchronized(_delayedResults) {
            // Each delayed result is stored with a pattern that getDelayedResult later matches
            // against.
            _delayedResults.add(new DelayedResult(result, o));
        }
    }

    void removeDelayedResult(Packet result) {
        synchronized(_delayedResults) {
            Iterator i = _delayedResults.iterator();
            while(i.hasNext()) {
                DelayedResult dr = (DelayedResult)i.next();
                // Matching uses equals, and every matching entry is removed, not just the first.
                if(dr.result.equals(result)) {
                    i.remove();
                }
            }
        }
    }

    Packet getDelayedResult(Comparator cmp, Object test) {
        synchronized(_delayedResults) {
            Packet result = null;
            Iterator i = _delayedResults.iterator();
            while(i.hasNext()) {
                DelayedResult dr = (DelayedResult)i.next();
                // Only the first entry whose pattern compares as 0 to test is returned and
                // removed; null means no entry matched.
                if(cmp.compare(dr.pattern, test) == 0) {
                    result = dr.result;
                    i.remove();
                    break;
                }
            }
            return result;
        }
    }

    boolean rosterRequested() {
        return _rosterRequested;
    }

    void setRosterRequested(boolean b) {
        _rosterRequested = b;
    }

    // Loads a class by name; callers cache the result.
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // ClassNotFoundException becomes an unchecked NoClassDefFoundError with the original
            // exception as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    
    private Stream stream;
   
    /**
     * Shared by all instances; it supplies the data factory and the XML and DOM importers.
     */
    static JSOImplementation jso = JSOImplementation.getInstance();

    private StreamContext _inCtx;
    /**
     * Maps sid to Worker; access goes through the _workers lock in getWorker.
     */
    private Hashtable _workers = new Hashtable();
    /**
     * Holds IBBStream entries, keyed by sid when opened and looked up by packet id in
     * processIQReply.
     */
    Hashtable _ibbStreams = new Hashtable();
    Presence _presence;
    PrivacyList _activePrivacyList = null;
    BaseUser user;
    private LinkedList _groupChats = new LinkedList();
    Hashtable _byteStreams = new Hashtable();
    private LinkedList _subscribedUsers = new LinkedList();
    /**
     * Holds DelayedResult entries; every access synchronizes on the list itself.
     */
    LinkedList _delayedResults = new LinkedList();
    private boolean _rosterRequested = false;

    /**
     * Filled lazily by loadClass and reused by every later packet creation.
     */
    static Class presenceClass, infoQueryClass, messageClass;


    /**
     * Pairs a prepared result packet with the pattern used to find it again.
     */
    class DelayedResult {
        Packet result;
        Object pattern;

        DelayedResult(Packet p, Object o) {
            result = p;
            pattern = o;
        }
    }
}
