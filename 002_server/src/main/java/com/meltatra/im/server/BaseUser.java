/*
 * Tracks one principal's connected sessions keyed by resource, chooses an active session by
 * priority, and routes packets and presence subscriptions to them. Sessions enter through
 * addSession, which displaces and closes any session already bound to the same resource, and leave
 * through removeSession, which recomputes the active session. send delivers to a named resource or
 * the active session, or else decides whether the packet is worth handing to forward, while
 * broadcast fans a packet out to every available session. Listeners are attached to each current
 * session and also kept in a latent list, so reloadLatentListeners can reattach them to a session
 * that appears later. Per-user state is guarded by the object's monitor; the static counters are
 * shared by all users under a separate lock.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.Worker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.x.core.PrivacyList;

public class BaseUser extends IMPrincipal {

    /**
     * Presence listeners kept whether or not the user has sessions; membership is tested with
     * contains, so one listener is stored at most once.
     */
    LinkedList _latentSubscriptions = new LinkedList();
    /**
     * Resource string to StreamEndPoint, one session per resource; a non-empty map is what
     * isLoggedOn reports as logged on.
     */
    HashMap resources = new HashMap();
    /**
     * Session used when no resource is given; set in addSession on equal or higher priority and
     * recomputed by resetActiveSession, and it can be null.
     */
    StreamEndPoint activeSession;
    ArchiveProviders _archive = ArchiveProviders.getArchiveProvider();
    /**
     * Statistics shared by every BaseUser; they are changed only inside synchronized (_statsLock)
     * so updates from different users do not interleave.
     */
    static int _statsCntSessions = 0;
    static int _statsCntListeners = 0;
    static int _statsNumLatentSubscriptions = 0;
    static Object _statsLock = new Object();


    public BaseUser(String uid, String domain, String display) {
        super(uid, domain, display);
        Log.debug("User["+getUID()+"] created "+this.hashCode());
    }

    public BaseUser(String uid, String domain, String display, String email) {
        super(uid, domain, null, display, email);
        Log.debug("User["+getUID()+"] created "+this.hashCode());
    }

    public BaseUser(String uid, String domain) {
        super(uid, domain);
        Log.debug("User["+getUID()+"] created "+this.hashCode());
    }

    /**
     * Falls back only when the inherited lookup returns null; an empty string is returned as is.
     */
    private String getProperty(String name, String defaultVal) {
        String value;
        value = getProperty(name);
        return (value != null) ? value : defaultVal;
    }

    /**
     * @return An iterator through all the sessions.
     */
    synchronized public Iterator sessionsIterator() {
        // Copies the sessions while holding the monitor, so callers can walk the result while
        // resources changes underneath.
        LinkedList list = new LinkedList();
        Iterator i = resources.values().iterator();
        while (i.hasNext()) {
            list.add(i.next());
        }
        return list.iterator();
    }

    synchronized public boolean isLoggedOn() {
        return (resources.size() > 0);
    }

    /**
     * Subclasses may override this check.
     */
    public boolean checkSender(BaseUser sender) {
        // In send and broadcast a true result means the sender is refused, so subclasses set the
        // rule by overriding this.
        return true;
    }

    /**
     * Add the listener to all the sessions associated with the user
     *
     * @param listener
     *
     * @return true if we added at least one listener
     */
    synchronized public boolean addListener(EndPointListener listener) {
        boolean changed = false;
        StreamEndPoint s;
        // Walks a snapshot, so only sessions present at call time get the listener.
        Iterator iter = sessionsIterator();
        while (iter.hasNext()) {
            s = (StreamEndPoint) iter.next();
            Log.debug("User["+getUID()+"] add listener: "+listener.getJID());

            // PrivacyList
            PrivacyList pl = s.getActivePrivacyList();
            // Privacy lists are applied only for LocalUser instances; any other user attaches the
            // listener to the session without a check.
            if ((pl != null) && (this instanceof LocalUser)) {
                Presence p = s.getPresence();
                // Builds a probe presence addressed to the listener for the privacy check; copying
                // keeps the session's stored presence from being readdressed.
                if (p == null) {
                    p = (Presence) s.getDataFactory().createPacketNode(
                            PresenceHandler.NAME, Presence.class);
                } else {
                    p = (Presence) p.copy();
                }
                if (p.getFrom() == null) {
                    p.setFrom(s.getJID());
                }
                p.setTo(listener.getJID());
                // If the list allows it, the listener is attached and gets the current presence;
                // otherwise it only receives an unavailable presence.
                if (PrivacyHandler.evaluate(p, (LocalUser) this, pl, false)) {
                    boolean b = addListenerAndNotify(s, listener);
                    changed |= b;
                } else {
                    p = s.getUnavailablePresence();
                    p.setTo(listener.getJID());
                    // we send the presence, but do NOT add the listener to our list
                    listener.send(p);
                }
            } else {
                boolean b = addListenerAndNotify(s, listener);
                changed |= b;
            }
        }

        // if there are no sessions send back a cached presence status
        if (resources.size() == 0) {
            Presence pres = PresenceHandler.getUnavailable(this.getJID());
            if (pres != null) {
                pres.setTo(listener.getJID());
                listener.send(pres);
            }
        }

        // we add him to the latent list no matter what, we might be offline
        addLatentSubscription(getUID(), listener);
        // True only if some session accepted the listener and had a presence to send.
        return changed;
    }


    private void addLatentSubscription(String jid, EndPointListener listener) {
        // The counter rises only on a real insertion, and the listener is told about this user so
        // each side knows of the other.
        if ( ! _latentSubscriptions.contains(listener)) {
            synchronized (_statsLock) {
                _statsNumLatentSubscriptions++;
            }
            Log.debug("User["+getUID()+"] add latent subscription from: "+listener.getJID()+" STAT:numLatentSubscription="+_statsNumLatentSubscriptions);
            // No duplicates allowed (different jid, same listener)
            _latentSubscriptions.add(listener);
            listener.addSubscribedUser(this);
        }
    }

    private void removeLatentSubscription(String jid, EndPointListener listener) {
        // Decrements only when remove found the listener, keeping the counter in step with
        // addLatentSubscription.
        if (_latentSubscriptions.remove(listener)) {
            synchronized (_statsLock) {
                _statsNumLatentSubscriptions--;
            }
            Log.debug("User["+getUID()+"] remove latent subscription from: "+listener.getJID()+" to "+jid+" STAT:numLatentSubscription="+_statsNumLatentSubscriptions);
        }
    }


    /**
     * Removes the listener from all the user sessions
     */
    synchronized public void removeListener(EndPointListener listener) {
        Iterator iter = sessionsIterator();
        StreamEndPoint s;
        while (iter.hasNext()) {
            s = (StreamEndPoint) iter.next();
            s.getJID().getResource();
            Log.debug("User["+getUID()+"] remove listener: "+listener.getJID());
            // Detaches from each session; the listener is sent an unavailable presence only if it
            // was attached and is itself available.
            removeListenerAndNotify(s, listener);
        }
        // we remove him from the latent list no matter what, we might be offline
        removeLatentSubscription(getUID(), listener);
    }


    public void addSession(StreamEndPoint session) {
        // Holds the session displaced from this resource; it is closed after the monitor is
        // released, so the stream error and close run without the user lock.
        StreamEndPoint kissed = null;
        String resource=session.getJID().getResource();

        synchronized (this) {
            kissed = getSession(resource);
            // Registering the identical session again changes nothing, including the counter.
            if (kissed == session) {
                kissed = null;
                Log.debug("User["+getUID()+"] adding same resource twice: "+resource);
                return;
            }
            if (kissed!=null) {
                // kiss old resource goodbye
                if (kissed instanceof ClientSession) {
                    Log.debug("User["+getUID()+"] kissing old session goodbye: "+resource);
                    ((ClientSession)kissed).sendUnavailable();
                    kissed.setUser(null);
                }
            }
            else {
                // The session count grows only for a new resource; a replacement keeps it
                // unchanged.
                synchronized (_statsLock) {
                    _statsCntSessions++;
                }
            }
            Log.debug("User["+getUID()+"] new session: "+resource+" "+this.hashCode()+" STAT:numSessions="+_statsCntSessions);
            resources.put(resource,session);
            // If the displaced session was active, the active session is recomputed from available
            // sessions before the priority comparison below.
            if ((kissed != null) && (activeSession == kissed)) {
                resetActiveSession();
            }

            // Ties go to the newcomer: active at priority 5 and new at 5 makes the new one active,
            // while new at 4 leaves it.
            if ((activeSession == null) ||
                (activeSession.getPriority() <= session.getPriority())) {
                activeSession = session;
                Log.debug("User["+getUID()+"] active session: "+activeSession.getJID().getResource()+" "+this.hashCode());
            }
        }

        // The displaced client receives a conflict stream error and is then closed.
        if (kissed!=null) {
            kissed.sendStreamError("conflict");
            kissed.close();
        }

    }

    synchronized public void renameSession(StreamEndPoint session,String newResource) {
        String oldResource=session.getJID().getResource();
        StreamEndPoint existing=getSession(oldResource);
        // Moves the mapping when some session is stored under the session's current resource; the
        // JID is rebuilt with the same node and domain so later lookups by resource find the new
        // key, and any session already under newResource is overwritten.
        if (existing!=null) {
            resources.remove(oldResource);
            resources.put(newResource,session);
            JID jid=session.getJID();
            session.setJID(new JID(jid.getNode(),jid.getDomain(),newResource));
        }
    }

    public Iterator availableSessionsIterator() {
        LinkedList list = new LinkedList();
        synchronized (this) {
            Iterator i = resources.values().iterator();
            while (i.hasNext()) {
                list.add(i.next());
            }
        }
        // Filtering happens after the lock is released, so isAvailable is called without holding
        // the monitor.
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            StreamEndPoint session = (StreamEndPoint) iter.next();
            if (!session.isAvailable())
                iter.remove();
        }
        return list.iterator();
    }

    synchronized public void removeSession(StreamEndPoint session) {
        // Removes only when the map holds this exact session, so a session already displaced by
        // addSession cannot remove its replacement or decrement the count twice.
        if (resources.get(session.getJID().getResource()) == session && resources.remove(session.getJID().getResource()) != null) {
            synchronized (_statsLock) {
                _statsCntSessions--;
            }
            Log.debug("User["+getUID()+"] closing session: "+session.getJID().getResource()+" STAT:numSessions="+_statsCntSessions);
            resetActiveSession();
        }
    }

    public void dispose() {
    }

    /**
     * Always true here.
     */
    public boolean ready() {
        return true;
    }

    /**
     * Picks the available session with the highest priority, preferring the
     * more available one on equal priority.
     */
    synchronized void resetActiveSession() {
        // Only available sessions are candidates, so the result can be null while resources is
        // non-empty. Example: priorities 1 and 3 pick 3; two at 3 keep the first unless the second
        // isMoreAvailableThan its presence.
        StreamEndPoint newActiveSession = null;

        Iterator iter = availableSessionsIterator();
        while (iter.hasNext()) {
            StreamEndPoint s = (StreamEndPoint) iter.next();
            if (newActiveSession == null)
                newActiveSession = s;
            else if (newActiveSession.getPriority() < s.getPriority())
                newActiveSession = s;
            else if (newActiveSession.getPriority() == s.getPriority()) {
                if (s.isMoreAvailableThan(newActiveSession.getPresence()))
                    newActiveSession = s;
            }
        }
        activeSession = newActiveSession;
        if (activeSession != null) {
            Log.debug("User["+getUID()+"] active session: "+activeSession.getJID().getResource());
        } 
    }

    public StreamEndPoint getSession() {
        // Null means no session can take bare-JID traffic; send treats that as no deliverable
        // session.
        if (activeSession == null)
            Log.debug("User["+getUID()+"] no active session"+" "+this.hashCode());
        return activeSession;
    }

    public StreamEndPoint getSession(String resource) {
        StreamEndPoint session;
        // A null or empty resource falls back to the active session; any other value is an exact
        // lookup that may return null.
        if ((resource == null) || (resource.length() == 0))
            session = activeSession;
        else
            session = (StreamEndPoint) resources.get(resource);
        return session;
    }

    public boolean hasSession(String resource) {
        // Unlike getSession, an empty resource gives false rather than falling back to the active
        // session.
        if ((resource == null) || (resource.length() == 0))
            return false;
        return (StreamEndPoint) resources.get(resource) != null;
    }

    public int send(Packet packet) throws StreamException {
        // These overloads fill in defaults: the resource from the packet's to address and null for
        // sender, transaction and worker, so packet.getTo() must be set.
        return send(packet, null, packet.getTo().getResource(), null);
    }

    public int send(Packet packet,BaseUser sender) throws StreamException {
        return send(packet,sender, packet.getTo().getResource(), null);
    }

    public int send(Packet packet,MonitorTransaction transaction) throws StreamException {
        return send(packet,null, packet.getTo().getResource(), transaction);
    }

    public int send(Packet packet,BaseUser sender,MonitorTransaction transaction) throws StreamException {
        return send(packet,sender, packet.getTo().getResource(), transaction,null);
    }

    public int send(Packet packet,BaseUser sender,MonitorTransaction transaction,Worker w) throws StreamException {
        return send(packet,sender, packet.getTo().getResource(), transaction,w);
    }

    public int send(Packet packet,BaseUser sender,String resource) throws StreamException {
        return send(packet,sender, resource, null);
    }

    public int send(Packet packet,BaseUser sender,String resource,MonitorTransaction transaction) throws StreamException {
        return send(packet,sender, resource, transaction,null);
    }

    /**
     * @return 1 if delivered to a session, otherwise the forwarding status or 2
     */
    public int send(Packet packet,BaseUser sender,String resource,MonitorTransaction transaction,Worker w) throws StreamException {
        StreamEndPoint s;
        // A named resource picks that session whatever its presence; availability is checked
        // further down.
        if ((resource != null) && (resource.length() > 0)) { // use Resource
            s = getSession(resource);
        } else { // use base jid/
            s = getSession();
            // For a bare JID the active session counts only if its presence has a null type, which
            // in XMPP means plainly available.
            if (s == null||
                s.getPresence() == null ||
                s.getPresence().getType() != null) {
                s = null;
            }
        }

	try {
	    // A true checkSender on the addressed user refuses the packet with 2; any exception during
	    // the lookup is swallowed and delivery continues.
	    BaseUser user=RealmManager.getUser(packet.getTo().toBareJID().toString());
	    if (user.checkSender(sender)) {
		Log.info("[Send] Not allowed to send to another domain");
		return 2;
	    }
	} catch (Exception ex) {
	    // not a user, or even something we thought we shouldn't catch
	}

        Packet.Type pType = packet.getType();
        // deliver to an available session; IQ results and errors go to the session even if it is unavailable
        if ((s != null) && (s.isAvailable() || 
           (packet instanceof InfoQuery &&
             (InfoQuery.RESULT.equals(pType) || Packet.ERROR.equals(pType))))) {
            packet.setTo(s.getJID());
            s.send(s.duplicate(packet), transaction,w);
            return 1;
        }

        // The sender is resolved from the from address only for forward; a failed lookup is logged
        // and sender stays null.
        if (sender==null)
            try{
                sender =RealmManager.getUser(packet.getFrom().toBareJID().toString());
            }
            catch (Exception ex) {
                Log.printStackTrace(ex);
            }

        // if we don't have an available session, then forward the packet if appropriate

        // is the packet worth storing ?
        boolean worthlessIfStale = true;
        
        // presence changes are not stored, except subscription stuff
        if (packet instanceof Presence && pType != null &&
                (Presence.SUBSCRIBE.equals(pType) ||
                 Presence.SUBSCRIBED.equals(pType) ||
                 Presence.UNSUBSCRIBE.equals(pType) ||
                 Presence.UNSUBSCRIBED.equals(pType))) {
            worthlessIfStale=false;
        }
        if (packet instanceof Message &&
                !Message.CHAT.equals(pType)
                && !Message.GROUPCHAT.equals(pType)
                && packet.getExtension(IBBHandler.NAMESPACE)==null
                && packet.getExtension(GroupChatHandler.NAMESPACE_USER)==null) {
            // other types of Messages are stored
            worthlessIfStale = false;
        }
        
        if (!worthlessIfStale) {
            // forward's result sets the transaction outcome: 2 stops it as failed, anything else
            // as succeeded.
            int status = forward(packet,sender);
            if (transaction!=null) {
                if (status==2) transaction.stop(false);
                else transaction.stop(true);
            }
            return status;
        }
        // A dropped packet stops the transaction as succeeded, yet the method still returns 2.
        if (transaction!=null) transaction.stop(true);
        // we are done, do nothing, ex: presence: unavailable is not stored
        return 2;
    }

    int forward(Packet p,BaseUser sender) {
        // The base behaviour logs and reports 2, the same code send returns for not delivered.
        Log.debug("User["+getUID()+"] failed to deliver: "+p);
	return 2;
    }

    public void broadcast(Packet packet) {
        broadcast(packet, null,null);
    }

    public void broadcast(Packet packet,BaseUser sender) {
        broadcast(packet, null, sender);
    }


    /**
     * @param except
     */
    public void broadcast(Packet packet, StreamEndPoint except) {
        broadcast(packet, except, null);
    }

    /**
     * Send a packet to all the user's available sessions
     *
     */
    public void broadcast(Packet packet, StreamEndPoint except, BaseUser sender) {

	try {
	    // The check casts this to LocalUser; for any other type the cast throws, the catch
	    // swallows it and the broadcast proceeds. A null sender skips the check.
	    if ((sender!=null) && ((LocalUser)this).checkSender(sender)) {
		Log.info("[Broadcast] Not allowed to broadcast to another domain");
		return;
	    }
	} catch (Exception ex) {
	    // not a user, or even something we thought we shouldn't catch
	}

        Iterator sessions = availableSessionsIterator();
        while (sessions.hasNext()) {
            StreamEndPoint session = (StreamEndPoint) sessions.next();
            // The except session is matched with equals and skipped.
            if ((except == null) || (!session.equals(except))) {
                // Every session receives its own duplicate, addressed to it.
                Packet p = session.duplicate(packet);
                p.setTo(session.getJID());
                session.send(p);
            }
        }
    }

    public Presence getPresence() {
        // Follows whichever session is currently active, or null when none is.
        if (activeSession != null)
            return activeSession.getPresence();
        else
            return null;
    }

    /**
     * <p>Check users availability to send latent (i.e. not yet received) presence status
     * notification to the latent (unavailable and not yet resubscribed) listeners. If
     * listener is available resubscribe with the user otherwise keep it as a latent listener</p>
     */
    void reloadLatentListeners(StreamEndPoint session) {
        PrivacyList pl = session.getActivePrivacyList();
        Presence p = session.getPresence();
        // The probe's from is forced to this session's JID; copying keeps the loop's readdressing
        // off the stored presence.
        if (p == null) {
            p = (Presence) session.getDataFactory().createPacketNode(
                PresenceHandler.NAME, Presence.class);
        } else {
            p = (Presence) p.copy();
        }
        p.setFrom(session.getJID());
        Log.debug("User["+getUID()+"] ReloadLatentListener new pl =  "+pl);

		List subscriptions = null;
        synchronized (this) { 
            // Cloned under the monitor and walked without it, so add or remove calls elsewhere
            // cannot break the iteration.
            subscriptions = (List) _latentSubscriptions.clone();
        }
        
        // Process a copy of the list
        Iterator i = subscriptions.iterator();
        while (i.hasNext()) {
            EndPointListener epl = (EndPointListener) i.next();
            if ((pl != null) && (this instanceof LocalUser)) {
                // we check privacylist only for local users.
                p.setTo(epl.getJID());
                // Allowed listeners are attached and sent presence, refused ones detached; either
                // way they stay in the latent list.
                if (PrivacyHandler.evaluate(p, (LocalUser) this, pl, false)) {
                    addListenerAndNotify(session, epl);
                } else {
                    removeListenerAndNotify(session, epl);
                }
            } else {
                addListenerAndNotify(session, epl);
            }
        }
    }

    private boolean addListenerAndNotify(StreamEndPoint session, EndPointListener epl) {
        // First check that the listener is added without errors
        // otherwise notification of presence status is sent to "myself"
        if ((!session.equals(epl)) && (session.addListener(epl))) {
            // This is the session's own presence object, so its to address is left pointing at
            // this listener; no presence means false even though the listener was attached.
            Presence p = session.getPresence();
            if (p != null) {
                if (p.getFrom() == null) {
                    p.setFrom(session.getJID());
                }
                p.setTo(epl.getJID());
                epl.send(p);
                return true;
            }
        }
        return false;
    }
    
    private boolean removeListenerAndNotify(StreamEndPoint session, EndPointListener epl) {
        // True only when the listener was detached, is available and was sent the session's
        // unavailable presence.
        if (session.removeListener(epl)) {
            // Make sure listener is available as well (we do not send
            // unavailable->unsubscribed)
            if (epl.isAvailable()) {
                epl.send(session.getUnavailablePresence());
                return true;
            }
        }
        return false;
    }

}
