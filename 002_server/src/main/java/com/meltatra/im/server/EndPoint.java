/*
 * Stands for one JID and fans packets out to an ordered list of listeners, each of which gets its
 * own copy addressed to it. Packets for in-band byte streams and for attachment messages are
 * detected first and handed to the stream listeners' own handlers. An IBB open also schedules
 * removal of that stream ten seconds later. A second list holds stranger listeners, which are
 * flushed by sending each of them one packet and then clearing the list. A static counter shared
 * by every endpoint tracks the total number of listeners.
 */
package com.meltatra.im.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimerTask;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;

public class EndPoint {
	/**
	 * All access except hasListener goes through methods synchronized on this endpoint.
	 */
	LinkedList _listeners = new LinkedList();

	/**
	 * Named values per endpoint, stored and read through setContext and getContext.
	 */
	HashMap _contexts = new HashMap();

        // ENDPOINT LISTENER STATISTICS
        //
        // total number of listeners of all endpoints,
        // to get the number of users connected to the server.

        static int        _statsCntListeners = 0; 
        /**
         * The counter is static, so locking one endpoint does not guard it; every change goes
         * through this shared lock.
         */
        static Object     _statsLock =  new Object();

	JID _jid;

	public EndPoint() {
	}
	public EndPoint(JID jid) {
		_jid = jid;
                Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] created");        
	}
	public EndPoint(String jid) {
		_jid = new JID(jid);
                Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] created");        
	}
	void setContext(String key, Object o) {
		_contexts.put(key, o);
	}
	Object getContext(String key) {
		return _contexts.get(key);
	}
	public void notify(Packet packet) throws StreamException {
		notify(packet, null, _jid, true);
	}
	public void notify(Packet packet, Object sender, JID from) throws StreamException {
		notify(packet, sender, from, true);
	}

	/**
	 * Classifies the packet once, then walks the listeners in order. An IQ with an open element in
	 * the IBB namespace is an open, and any other non-presence packet with an IBB element is other
	 * IBB traffic. A message with the attachment element carries session IDs, of which only the
	 * last is kept: 'a,b,c' gives sid 'c'.
	 */
	public synchronized void notify(Packet packet, Object sender, JID from, boolean echo) throws StreamException {
                boolean isIBBOpenPacket = false;
                boolean isIBBOtherPacket = false;
                boolean isSunAttachPacket = false;
                StreamElement element = null;
                String sid = null;
                List cleanupList = null;
                if (packet instanceof InfoQuery &&
                    (element = packet.getFirstElement("open", IBBHandler.NAMESPACE)) != null) {
                    isIBBOpenPacket = true; // open stream packet
                    sid = element.getAttributeValue("sid");
                    // Created only for an open, which is also the only case that adds to it and
                    // schedules its cleanup.
                    cleanupList = new ArrayList();
		} else if (!(packet instanceof Presence) &&
                           (element = packet.getFirstElement(null, IBBHandler.NAMESPACE)) != null) {
                    isIBBOtherPacket = true; // other IBB packets 
                } else if (packet instanceof Message &&
                           (element = packet.getFirstElement(IBBHandler.SUN_ATTACH_NAME)) != null) {
                        isSunAttachPacket = true;
                        String sid_list = element.normalizeTrimText();
                        StringTokenizer st = new StringTokenizer(sid_list, ",");
                        while (st.hasMoreTokens()) sid = st.nextToken();
                }
		Log.debug("EndPoint["+_jid+"] notify "+_listeners.size()+" listener(s): "+packet);
                
		Iterator i = _listeners.iterator();
                
		while(i.hasNext()) {
			EndPointListener s = (EndPointListener)i.next();
			// With echo off, the sender is skipped by equality, so any listener equal to the
			// sender also misses the packet.
			if(sender != null && s.equals(sender) && !echo) {
				// the sender already got this packet
				Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] echo blocked for "+s.getJID());
				continue; 
			}
                                // IBB data and attachment packets go only to the stream listeners'
                                // handlers, each with a copy, and skip the addressing below; other
                                // listener types get them through the normal path.
                                if((s instanceof StreamEndPoint)  && isIBBOtherPacket) {
                                                      Log.debug("[EndPoint] process a IBB packet");
                                                      ((StreamEndPoint)s).processIBBPacket(s.duplicate(packet), from, element);
                                                      continue;
                                } else if ((s instanceof StreamEndPoint) && isSunAttachPacket) {
                                                      Log.debug("[EndPoint] process a sun attachment packet");
                                                      ((StreamEndPoint)s).processSunAttachPacket(s.duplicate(packet), from, sid);
                                                      continue;
                                } else if(_strangers.contains(s) && packet instanceof Presence
                                          && Presence.UNAVAILABLE.equals(packet.getType())) {
                                                          continue;
                                }
                                    else {
                                Packet p = s.duplicate(packet); // s could modify p, so give it a scrubber
                                // s may have in the meanwhile have unsubscribed the packet
                                if(p == null) continue;
                                // For an open, the stream listener registers the stream and the
                                // copy keeps the stream ID as its packet ID; every other copy gets
                                // a fresh unique ID.
                                if((s instanceof StreamEndPoint)  && isIBBOpenPacket) {
                                                      Log.debug("EndPoint["+_jid+"] IBB open "+s.getJID());
                                                      ((StreamEndPoint)s).processIBBOpenPacket(from, sid);
                                                      p.setID(sid);
                                                      cleanupList.add(s);
                                    } else
                                      p.setID(NMS.getUniqueID());
                                // Each copy is readdressed to its listener and stamped with the
                                // given sender, so one packet to the endpoint becomes one
                                // addressed packet per listener.
                                p.setTo(s.getJID());
				Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] notifying "+s.getJID()+" instance of "+s.getClass());
				p.setFrom(from);
				s.send(p);
                                Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] notified "+s.getJID());
                                }
		}
                // cleanup on Timer
                if(isIBBOpenPacket) {
                    // A daemon timer, so it does not keep the JVM alive; after 10000 ms it removes
                    // the opened stream ID from every stream listener that handled the open.
                    java.util.Timer t = new java.util.Timer(true);
                    final class CleanupThread extends TimerTask {
                        List list;
                        String id;
                        public CleanupThread(List l, String s) {
                            list = l; id = s;
                        }
                        public void run() {
                            Log.debug("[EndPoint] Invoking the clean up of IBB streams.");
                            for(Iterator itr = list.iterator(); itr.hasNext();) {
                                ((StreamEndPoint)itr.next()).removeIBBStream(id);
                            }
                        }
                    }
                    t.schedule(new CleanupThread(cleanupList, sid), 10000L);
                }// end of if
	}
	public synchronized void notify(Packet packet, Object sender) throws StreamException {
		notify(packet, sender, _jid, true);
	}
	public JID getJID() {
		return _jid;
	}
        
        public void setJID(JID jid)
        {
            _jid=jid;
        }
        
	/**
	 * Listeners are compared by equals, and a match is taken out before the new one is appended at
	 * the end. The add counts as real only when the old entry was a different object that is no
	 * longer available. The counter rises only for listeners that were not present before.
	 */
	public synchronized boolean addListener(EndPointListener l) {
                boolean reallyAdded = true;
                
                Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] addListener: "+l.getJID());
		// not allowed to add duplicate listeners
		int index = _listeners.indexOf(l);
		if(index >= 0) {
                        EndPointListener oldl = (EndPointListener)_listeners.remove(index);
                        if( oldl == l || oldl.isAvailable())
                        {
                            Log.info("EndPoint["+_jid+"] Listener already present: "+l.getJID());
                            reallyAdded = false;
                        }
		} else _strangers.remove(l);
		_listeners.add(l);

                if (reallyAdded) {
                    if (index < 0) synchronized(_statsLock) { _statsCntListeners++; }
                    Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] added listener: "+l.getJID()+" STAT:NumEndPointListener="+_statsCntListeners);
                }
                return reallyAdded;
	}

	public boolean hasListener() {
		return _listeners.size() > 0 ;
	}

        public synchronized List getListeners() {
            // A shallow snapshot, so callers can iterate it while the listeners change.
            return (List)_listeners.clone();
        }

        public synchronized boolean removeListener(EndPointListener l) {
		boolean b = _listeners.remove(l);
                if (b)
                {
                    synchronized(_statsLock) { _statsCntListeners--; }
                    Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] removed listener: "+l.getJID()+" STAT:numEndPointListener="+_statsCntListeners);
                }
		return b;
	}
        public synchronized void removeAllListeners() {
            // Subtracts the current size before clearing, keeping the shared count in step.
            synchronized(_statsLock) { _statsCntListeners -= _listeners.size(); }
            Log.debug("EndPoint["+_jid+" ["+hashCode()+"]] removed all listeners. STAT:numEndPointListener="+_statsCntListeners);
            _listeners.clear();
                        
        }
	/**
	 * Needs a JID, set by a constructor or setJID; the no-argument constructor leaves it unset.
	 */
	public String getName() {
		return getJID().getNode();
	}
	public String getFQName() {
		return getJID().toBareJID().toString();
	}
	public String getUID() {
		return getJID().toString();
	}
        public boolean equals(Object o)
        {
            // Endpoints are equal when their JIDs are equal.
            return ((o != null) && (o instanceof EndPoint) && ((EndPoint)o).getJID().equals(_jid));
        }

        /**
         * Each listener gets its own copy, so changes it makes do not reach the others.
         */
        public Packet duplicate(Packet packet) {
            return (Packet)packet.copy();
        }

    /**
     * Kept apart from the main list; notify's loop walks only the listeners, so strangers get
     * packets only through removeStrangers.
     */
    LinkedList _strangers = new LinkedList();

    synchronized boolean addStranger(EndPointListener epl) {
        // Refuses a listener already in either list, so a new stranger is never also a listener.
        if(_listeners.contains(epl) || _strangers.contains(epl)) return false;
        _strangers.add(epl);
        return true;
    }

    synchronized void removeStranger(EndPointListener epl) {
        _strangers.remove(epl);
    }

    /**
     * Sends each stranger a copy addressed to it, skipping any whose duplicate is null, then drops
     * all of them; the copy keeps the packet's own ID and sender.
     */
    synchronized void removeStrangers(Packet packet) {
        Iterator i = _strangers.iterator();
        while(i.hasNext()) {
            EndPointListener epl = (EndPointListener)i.next();
            Packet p = epl.duplicate(packet);
            if(p == null) continue;
            p.setTo(epl.getJID());
            epl.send(p);
        }
        _strangers.clear();
    }


}
