/*
 * Implements one multi-user chat room: it admits, updates and removes occupants, relays room and
 * private messages, and answers role, affiliation and room-info queries. Each occupant is a Member
 * held in two tables, one keyed by nickname and one by the session's full JID, and addMember and
 * removeMember change both tables together. Each Member carries an integer access level that
 * role2access and affiliation2access derive from its role and affiliation. Stored affiliations are
 * kept twice: as an admin element with item children, and as an index from JID string to item. The
 * configuration form sets the default access and whether the room is persistent. initialize must
 * run before any method that reads the affiliation index or the form, and persistent rooms write
 * both back through the storage provider after changes.
 */
package com.meltatra.im.server;

import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.ConferenceStorageProvider;
import com.sun.im.provider.RealmException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.xmpp.JIDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamObject;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;
import org.jabberstudio.jso.x.muc.Affiliation;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;

/**
 * The <code>GroupChat</code> class implements a multi-user
 * chat room.
 */
public class GroupChat extends EndPoint {

    static JSOImplementation jso = JSOImplementation.getInstance();
    /**
     * Maps nickname to Member; size() counts this table, and nickname uniqueness is enforced
     * against it.
     */
    private Hashtable _nick2member = new Hashtable();
    /**
     * Maps the session's full JID to the same Member objects as the nickname table, so one entry
     * is added to and removed from each table per occupant.
     */
    private Hashtable _jid2member  = new Hashtable();
    /**
     * Built lazily by getAccessControlList and reset to null after persistent affiliation saves,
     * so the next call rebuilds it from the new affiliations.
     */
    private AccessControlListImpl _acl;
    /**
     * Plain subject text, set only after setSubject accepts a change, and reported by getRoomInfo;
     * it is null until a subject is first set.
     */
    private String	subject;
    /**
     * Copy of the last accepted subject packet, already addressed from the setter's in-room JID;
     * addMember readdresses this same object to each newcomer.
     */
    private Packet	_subjectMessage = null;
    private int		_defaultAccess;
    
    // moderator presence
    private int _moderatorPresent = 0;
    /**
     * Keys are JID strings and values are item elements; one group item can sit under several
     * member keys (see index). Null until initialize runs.
     */
    private Map _affiliationsIndex;
    /**
     * Admin element holding the item children; its toString form is what the provider saves.
     */
    private StreamElement _affiliations;
    /**
     * Read by getDefaultAccess and isPersistent, so neither works before initialize assigns it.
     */
    private XDataForm _config;
    private ConferenceStorageProvider provider;
    private GroupChatHandler handler;
    /**
     * Bounded by the static maxStanzas value read when the instance is constructed.
     */
    private GroupChatHistory _history;
    /**
     * The one member holding moderation. handleModeratedPresence sets and clears it, and
     * removeMember clears it when that member leaves.
     */
    private Member     moderator;
       
    /**
     * Values of the type attribute on the moderation action element: submit is added to a
     * visitor's first request, and the other values are the moderator's decisions.
     */
    public static final String MODERATION_SUBMIT = "submit";
    public static final String MODERATION_ACCEPTED = "accepted";
    public static final String MODERATION_PENDING = "pending";
    public static final String MODERATION_MODIFIED = "modified";
    public static final String MODERATION_REJECTED = "rejected";
        
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_FROM = "from";
    public static final String MODERATION_NAMESPACE = "sun:xmpp:moderation";

    /**
     * Start and stop elements travel in presences to claim or release moderation; the x element in
     * this namespace marks a moderated private message.
     */
    public static final NSI NSI_START        = new NSI("start", MODERATION_NAMESPACE);
    public static final NSI NSI_STOP         = new NSI("stop", MODERATION_NAMESPACE);        
    public static final NSI NSI_MESSAGE      = new NSI("x", MODERATION_NAMESPACE); 
    /**
     * These child names carry no namespace of their own.
     */
    public static final NSI NSI_ACTION       = new NSI("action", null);
    public static final NSI NSI_REASON       = new NSI("reason", null);   
    public static final NSI NSI_ORIGINATOR   = new NSI("originator", null);
    
    /**
     * History stanzas sent to a joiner whose presence has no history element; the default of 0
     * sends none.
     */
    static int defaultMaxStanzas = 0;
    static final String HISTORY_MAXSTANZAS_DEFAULT =
        "iim_server.conference.history.maxstanzas.default";
    /**
     * Capacity passed to each room's GroupChatHistory when the room is constructed.
     */
    static int maxStanzas = 10;
    static final String HISTORY_MAXSTANZAS =
        "iim_server.conference.history.maxstanzas";
    
    static  {
        
        // Runs once at class load, so later changes to these settings affect no loaded rooms.
        ServerConfig sc =
            ServerConfig.getServerConfig();
        
        // A missing or non-numeric setting leaves the field's initializer value in place, because
        // the parse failure is swallowed.
        try {
            defaultMaxStanzas = Integer.parseInt(
            sc.getSetting(HISTORY_MAXSTANZAS_DEFAULT,"0"));
        } catch (Exception e) {
            // default.
        }
        
        // Same fallback as above: any parse failure keeps the value 10.
        try {
            maxStanzas = Integer.parseInt(
            sc.getSetting(HISTORY_MAXSTANZAS,"10"));
        } catch (Exception e) {
            // default.
        }
    }
        
    /**
     * Maps a role name to an access level: moderator gives 30 with owner affiliation and 14
     * otherwise, participant 6, visitor 2, and any other name 1. The role must not be null,
     * because equals is called on it.
     */
    private static int role2access(String role, String affiliation) {
        int access;
        if (role.equals("moderator")) {
            if (affiliation != null && affiliation.equals("owner")) {
                access = 30;
            } else {
                access = 14;
            }
        } else if (role.equals("participant")) {
            access = 6;
        } else if (role.equals("visitor")) {
            access = 2;
        } else {
            access = 1;
        } 
        return access;
    }
    
    /**
     * Inverse of role2access for levels 1, 2 and 6; every other value, 14 and 30 included, falls
     * to the default branch and yields moderator.
     */
    private static String access2role(int access) {
        String role = null;
        switch (access) {
            case 1:
                role = "none";
                break;
            case 2:
                role = "visitor";
                break;
            case 6:
                role = "participant";
                break;
            default:
                role = "moderator";
                break;
        } 
        return role;
    }
    
    /**
     * Same mapping with no role hint, so a none or missing affiliation always takes the room
     * default.
     */
    protected int affiliation2access(String affiliation) {
        return affiliation2access(affiliation,null);
    }
    
    /**
     * Maps an affiliation to a level: outcast 1, member 6, admin 14, owner 30. None or null gives
     * 2 when the role hint is visitor, otherwise the room default; any unrecognised string leaves
     * 0. Example: in a moderated room the default is 2, so a none affiliation with no role yields
     * 2.
     */
    protected int affiliation2access(String affiliation,String role) {
        int access = 0;        
        int defaultAccess = getDefaultAccess();
        if (affiliation == null || affiliation.equals("none")) {
            if ("visitor".equals(role)) {
                access = 2;
            } else {
                access = defaultAccess;
            }            
        } else if (affiliation.equals("outcast")) {
            access = 1;
        }  else if (affiliation.equals("member")) {
            access = 6;
        } else if (affiliation.equals("admin")) {
            access = 14;
        } else if (affiliation.equals("owner")) {
            access = 30;
        }        
        return access;
    }
    
    /**
     * Levels 2 and 6 are reported as member only when they exceed what the room grants by default,
     * otherwise as none. Example: in a restricted room (default 1), 6 becomes member; in an open
     * room (default 6), 6 becomes none. Levels without a case return null.
     */
    protected String access2affiliation(int access) {
        String affiliation = null;
        int defaultAccess = getDefaultAccess();
        switch (access) {
            case 1:
                affiliation = "outcast";
                break;                
            case 2:
                if (defaultAccess < 2) {
                    affiliation = "member";  
                } else {
                    affiliation = "none";  
                }
                break;
            case 6:
                if (defaultAccess < 6) {
                    affiliation = "member";
                } else {
                    affiliation = "none";
                }
                break;
            case 14:
                affiliation = "admin";
                break;
            case 30:
                affiliation = "owner";
                break;
        }
        return affiliation;
    }
    
    /**
     * Restricted is tested first, so a room that is both restricted and moderated gets 1. Open
     * rooms get 6.
     */
    protected int getDefaultAccess() {
        if (GroupChatHandler.isRestricted(_config)) {
            return 1;
        } else if (GroupChatHandler.isModerated(_config)) {
            return 2;
        } else {
            return 6;
        }   
    }
    
    /**
     * Reads the current configuration form, so saveConfiguration changes the answer at once.
     */
    protected boolean isPersistent() {
        return GroupChatHandler.isPersistent(_config);
    }
    
    /**
     * Parses the string into a JID and delegates.
     */
    protected GroupChat(GroupChatHandler handler, String jid) {
        this(handler,new JID(jid));
    }
    
    /**
     * Only the provider and history are set here; affiliations and configuration stay null until
     * initialize loads them.
     */
    protected GroupChat(GroupChatHandler handler, JID jid) {
        super(jid);   
        this.handler = handler;
        this.provider = handler.getStorageProvider();
        _history = new GroupChatHistory(maxStanzas);
    }
    
    protected void configure(StreamEndPoint session, StreamElement config) {
    }
    
    /**
     * Looks up by the full JID, so a bare JID or another resource of the same user finds nothing
     * and yields null.
     */
    protected String getNickname(JID jid) {
        // lookup by jid
        Member m = (Member) _jid2member.get(jid);
        if (m != null) {
            return m.nick;
        }
        return null;
    }
    
    /**
     * Builds the list once from stored affiliations, then from current members, and returns the
     * cached list on later calls.
     */
    protected synchronized AccessControlList getAccessControlList() {
        if (_acl == null) {
            _acl = new AccessControlListImpl(getDefaultAccess());
            
            // TO DO: add other groups
            Iterator iter = _affiliationsIndex.values().iterator();
            // Each affiliation item is added as a realm principal when the realm knows its jid,
            // and as a raw jid string when it does not or the lookup fails.
            while (iter.hasNext()) {
                StreamElement item = (StreamElement) iter.next();
                String jid = item.getAttributeValue("jid");
                int access = affiliation2access(item.getAttributeValue("affiliation"));
                try {
                    CollaborationPrincipal p = RealmManager.getUser(jid);
                    if (p != null) {
                        _acl.addPrincipal(p,access);
                    } else {
                        _acl.addPrincipal(jid,null,access);
                    }    
                } catch (RealmException re) {
                    _acl.addPrincipal(jid,null,access);
                }                
            }  
            
            // TO DO: add other groups
            Iterator iter1=_jid2member.values().iterator();
            // Members are added after the affiliation entries, under their bare JID and current
            // access level, with the same realm fallback.
            while (iter1.hasNext()) {
                Member member = (Member) iter1.next();
                String jid = member.getJID().toBareJID().toString();
                try {
                    CollaborationPrincipal p = RealmManager.getUser(jid);
                    if (p != null) {
                        _acl.addPrincipal(p,member.access);
                    } else {
                        _acl.addPrincipal(jid,null,member.access);
                    }    
                } catch (RealmException re) {
                    _acl.addPrincipal(jid,null,member.access);
                }
            }
        }
        return _acl;
    }
    
    /**
     * Write a message to the room
     */
    protected synchronized boolean addMessage(EndPoint session, Packet packet) throws StreamException {
        // Senders below level 6 (visitors and outcasts) may not post, and non-members are refused.
        // An accepted subject change is applied before the broadcast. A refused subject drops the
        // whole message.
        Member m = (Member) _jid2member.get(session.getJID());
        if (m != null) {
            if (m.getAccess() < 6) {
                Log.debug("["+"GroupChat:"+getJID()+"] " +
                    m.getInRoomJID() +
                    " attempting to write with access " +
                    m.getAccess());
                 return false;
            } 
            if (session instanceof StreamEndPoint) {
                // Subjects are only examined for stream sessions, since setSubject needs a
                // StreamEndPoint.
                List le = packet.listElements("subject");
				if (le != null && le.size() > 0) {
					StreamElement subjectElement = (StreamElement) le.get(0);
					String subj = subjectElement.normalizeText();
                    if (subj != null && subj.length() > 0) {
                        if (!setSubject((StreamEndPoint) session, packet, subjectElement)) {
                            return false;
                        }
                        // The plain subject text changes only after setSubject has stored the
                        // packet, so a refused change leaves both fields untouched.
                        subject = subj;                        
                        Log.debug("["+"GroupChat:"+getJID()+"] " +
                            "subject set to " + subj);
                    }
                }
            }
            // Broadcast happens before history capture, so a failure in the room-wide send skips
            // the history entry.
            notify(packet, session, m.getInRoomJID(), true);
            Log.debug("["+"GroupChat:"+getJID()+"] " +
                "sent message to all from: " + m.getInRoomJID());  
                
            // History keeps only Message packets with a non-empty body, which excludes
            // subject-only messages.
            if (packet instanceof Message && session instanceof StreamEndPoint) {
                
                Message msg = (Message) packet;
                String body = msg.getBody();
                if (body != null && body.length() > 0) {
                
                    // A copy is stored so that rewriting the sender to the in-room JID does not
                    // alter the packet already broadcast.
                    msg = (Message)msg.copy();  
                    msg.setFrom(m.getInRoomJID());
                                    
                    this._history.add((StreamEndPoint) session, msg);
                }
            }
            return true;
        } 
            
        Log.warning("["+"GroupChat:"+getJID()+"] " +
            "non-participant attempting to post message: " + session.getJID());
        return false;
    }
    
    /**
     * Write a private message to the room
     */
    protected boolean addMessage(EndPoint session, Packet packet, String nick) throws StreamException {
        
        // Private messages need a joined sender. A target nick with no member sends nothing and
        // still returns true.
        Member sender = (Member) _jid2member.get(session.getJID());
        if (sender != null) {
        
            Member m = (Member) _nick2member.get(nick);
            if (m != null) {
            
                // moderation
                if (packet.getFirstElement(NSI_MESSAGE)!=null && 
                    ! handleModeratedMessage(session, packet, sender, m))
                    return true; 
			
	            // send
    	        packet.setFrom(sender.getInRoomJID());
                // The packet is re-addressed in place from the sender's in-room JID to the
                // target's full JID before sending.
                packet.setTo(m.getJID());
				m.session.send(packet);
            }
            
        } else {
            
            Log.warning("["+"GroupChat:"+getJID()+"] " +
                "non-participant attempting to post private message: " + session.getJID());
                
            return false;
        }
        
        return true;
    }
    
    /**
     * Handles both stages of a moderated private message. With no action element, it is a
     * visitor's request to the moderator and gains a submit action. With an action, only the
     * moderator may decide. Every false return follows an error sent to the sender, and the caller
     * then drops the packet. On true, the caller forwards the packet to the addressed member.
     */
    protected boolean handleModeratedMessage(EndPoint session, Packet packet, Member from, Member to) throws StreamException {
        StreamElement message = packet.getFirstElement(NSI_MESSAGE);        
        StreamElement action  = message.getFirstElement(NSI_ACTION);
        if (action == null) {
            // initial request
            if (!to.equals(moderator)) {
                // Example: a participant (level 6) messaging the moderator is refused at the next
                // check, because only level 2 may submit.
                from.session.sendError(packet, PacketError.CANCEL,
                    "bad-request", "Moderation request can be posted only to the moderator");
                return false;
            } 
            if (from.getAccess() != 2) {
                from.session.sendError(packet, PacketError.CANCEL,
                    "bad-request", "Moderation request can be posted only by a visitor");
                return false;
            }
            action = from.session.getDataFactory().createElementNode(NSI_ACTION);
            action.setAttributeValue(ATTR_TYPE, MODERATION_SUBMIT);
            message.add(action);
        } else {
            // moderation 
            if (!from.equals(moderator)) {
                from.session.sendError(packet, PacketError.AUTH,
                    "not-allowed", "Message status can be changed only by moderator");
                return false;
            } 
            String type = action.getAttributeValue(ATTR_TYPE);
            // Pending and rejected decisions are only forwarded to the originator, with no room
            // broadcast.
            if (MODERATION_PENDING.equals(type) || 
                MODERATION_REJECTED.equals(type)) {
                return true;                  
            } else if (MODERATION_ACCEPTED.equals(type) || 
                MODERATION_MODIFIED.equals(type))  {
                // The broadcast uses a copy, so the packet forwarded to the originator keeps its
                // action element.
                Packet p = (Packet)packet.copy();
                p.setType(Message.GROUPCHAT);
                message = p.getFirstElement(NSI_MESSAGE);
                // The copy's moderation element is emptied and given only an originator entry that
                // carries the originator's full JID.
                message.clear();
                p.setTo(getJID());            
                StreamElement orig = from.session.getDataFactory().createElementNode(NSI_ORIGINATOR);           
                orig.setAttributeValue(ATTR_FROM, to.getJID().toString());            
                message.add(orig);
                // The session is cast to StreamEndPoint here, so this branch needs a stream
                // session.
                handler.handleChatMessage((StreamEndPoint) session, p);              
            } else {
                from.session.sendError(packet, PacketError.CANCEL,
                    "bad-request", "Invalid action type");
                return false;
            }
        }
        return true;
    }

    /**
     * Add a new member to the room
     */
    protected synchronized boolean addMember(StreamEndPoint session, Packet packet, String nick, boolean serverConnection,StreamElement roleElement) throws StreamException {
        
        // Nick collision is tested before JID membership, so a session already in the room with
        // this same nick also gets false.
        if (_nick2member.get(nick) != null) {
            return false;
        }
        
        JID newjid = session.getJID();
        // A session that has already joined under another nick is reported as admitted, and
        // nothing changes.
        if (_jid2member.get(newjid) != null) {
            return true;
        }
        String sBareJID = session.getJID().toBareJID().toString();
        String sAffiliation = null;
        String uid = session.getJID().toBareJID().toString();
        // Stored affiliations are keyed by bare JID, so all resources of one user share an entry.
        StreamElement affiliationElement = getAffiliation(uid);
        if (affiliationElement != null) {
            sAffiliation = affiliationElement.getAttributeValue("affiliation");
        }
        // Stored outcasts are refused before any Member is created.
        if (sAffiliation != null && sAffiliation.equals("outcast")) {
            return false;
        }
        
        Member newm = new Member(this, session, nick);
               
        newm.setPresence(packet);
        
        // determine member role based on affiliation
        // add item to the affiliation set
        // send <x> to the session in answer to presence
       
        
        if (affiliationElement != null) {            
            // The stored item is copied so that adding nick and role does not alter the
            // affiliation list.
            StreamElement role = (StreamElement) affiliationElement.copy();
            role.setAttributeValue("nick", nick);
            // A role stored with the affiliation wins; otherwise the role comes from the
            // affiliation's level. Example: admin gives 14, which maps to moderator.
            String r = affiliationElement.getAttributeValue("role");            
            if (r != null) {
                role.setAttributeValue("role", r);
            } else {
                role.setAttributeValue("role",access2role(affiliation2access(sAffiliation)));
            }
            newm.setRole(role);
            // A requested role is applied on top through setRole. Since the role element already
            // exists, only its role name is taken, and only if it does not exceed the
            // affiliation's limit.
            if (roleElement != null) {
                newm.setRole(roleElement);
            }
        } else {
            StreamElement role;
            if (roleElement != null) {
                role = roleElement;
                // With no stored affiliation, the requested item is recorded as one, but only if
                // it carries an affiliation attribute (see updateAffiliation).
                updateAffiliation(sBareJID, roleElement);
            } else {
                String sRole = access2role(getDefaultAccess());
                role = session.getDataFactory().createElementNode(GroupChatHandler.NSI_ITEM);
                role.setAttributeValue("role", sRole);
            }
            // The role element, which may be the caller's own element, gains the bare JID and
            // nick.
            role.setAttributeValue("jid", session.getJID().toBareJID().toString());
            role.setAttributeValue("nick", nick);
            newm.setRole(role);
        }
       
        // check role
        if (newm.getAccess() < 2) {
            Log.debug("["+"GroupChat:"+getJID()+"] " +
                "rejecting " + session.getJID() + " access=" + newm.getAccess());  
            return false;
        }

        // Any child in the moderation namespace routes the join through the moderator checks; a
        // refusal there aborts the join.
        if (packet.getFirstElement(null,MODERATION_NAMESPACE)!=null && 
            ! handleModeratedPresence(session, packet, newm))
            return false;

		// NOTE: According to xep-45, add the muc#user extension
        // if it does not exist, but we don't care about
        // the attributes for non-moderated conference
        List l = packet.listElements(GroupChatHandler.NSI_USER);
        // Ensures the broadcast presence carries a user extension even when the joiner sent none.
        if (l.isEmpty()) {
            StreamElement x = session.getDataFactory().createElementNode(GroupChatHandler.NSI_USER,null);
            packet.add(x);
        }

        // add self
        _jid2member.put(newjid, newm);
        // Members are inserted only after every check has passed, so a refused join leaves both
        // tables untouched.
        _nick2member.put(nick, newm);
        
        // add listener
        addListener(session);
        // The room registers the session as a listener, and the session records the room, so
        // removeMember can undo both.
        session.addGroupChat(this);
        
        // notify others of member available
        // TBD: maintain array of member packets in the conference itself?
        Iterator i=_nick2member.values().iterator();
        // Sends the newcomer each existing occupant's stored presence. Setting from and to alters
        // those stored packets in place.
        while (i.hasNext()) {
            Member m = (Member) i.next();
            Packet p = m.getPresence();
            if (m == newm) continue;
            p.setFrom(m.getInRoomJID());
            p.setTo(session.getJID());
            
            // send to self the list of active participants, including moderator
            if  (moderator!=null && moderator.equals(m)) {
                // The moderator's presence is copied before the start marker is added, so the
                // stored presence stays unmarked.
                p = (Packet) p.copy();
                p.add(session.getDataFactory().createElementNode(NSI_START));
            }
                      
            session.send(p);
        }
       
        // notify others
        notify(packet, session, newm.getInRoomJID(), true);
        // The newcomer's presence goes to the room only after the newcomer has received the
        // occupant list.
        Counters.increment(Counters.CNT_CHAT_SUBSCRIPTIONS);

        // The access list is updated only when it has been built and the room is not persistent.
        if (_acl != null && !isPersistent()) {
           _acl.addPrincipal(session.getUser(), newm.getAccess());
        }
        if (handler._archive.enabled()) {
            handler._archive.onJoin(getJID().toString(), sBareJID);
        }
		
        // send subject if set
        if (_subjectMessage != null) {
            // The shared subject packet is readdressed to each newcomer before sending.
            Log.debug("["+"GroupChat:"+getJID()+"] " +
                "sending initial subject to " + session.getJID());
            _subjectMessage.setTo(session.getJID());
            session.send(_subjectMessage);
        }
        
        // send history
        List hist = packet.listElements("history");
        // app did not specify any attributes
        if (hist.size() == 0)          
            this._history.deliver(session, defaultMaxStanzas, -1, -1);
        else {
            // app did specify some attrs..
            int    maxStanzas = -1;
            // Attributes that are absent or not numeric stay at -1 and impose no limit. The local
            // maxStanzas shadows the static field.
            int    maxChars   = -1;
            long   seconds    = -1;
            // Only the first history element is read.
            StreamElement histElement = (StreamElement)hist.get(0);
            String sMaxStanzas = histElement.getAttributeValue("maxstanzas");
            if (sMaxStanzas!=null)
                try {maxStanzas = Integer.parseInt(sMaxStanzas);
                } catch (Exception e) {}
            String sMaxChars = histElement.getAttributeValue("maxchars");
            if (sMaxChars!=null)
                try {maxChars = Integer.parseInt(sMaxChars);
                } catch (Exception e) {}
            // Seconds are converted to milliseconds; for example, seconds="60" becomes 60000.
            String sSeconds = histElement.getAttributeValue("seconds");
            if (sSeconds!=null)
                try {seconds = 1000*Long.parseLong(sSeconds);
                } catch (Exception e) {}
            
            this._history.deliver(session, maxStanzas, maxChars, seconds);
        }
        
        Log.debug("["+"GroupChat:"+getJID()+"] " +
                "added " + newjid + 
                " nick="+ newm.nick + 
                " jid=" + newm.getJID() +
                " access="+newm.getAccess()+
                " size="+size());  
        
        return true;
    }
    
    /**
     * Remove a member from the room. 
     * TO DO: change constants to real types.
     */
    protected synchronized boolean removeMember(StreamEndPoint session, Packet packet, String nick, boolean serverConnection) throws StreamException {

        // A nick that belongs to a different session finds no member, and the request is logged
        // and refused.
        Member m = getMember(session, nick);
	        
	        
        if (m != null) {
		  
			// When moderation handling refuses, the error has already gone to the session and the
			// member stays; true is still returned.
			if (packet != null && packet.getFirstElement(null,MODERATION_NAMESPACE)!=null && 
				! handleModeratedPresence(session, packet, m))
				return true; 
		  	
            Log.debug("["+"GroupChat:"+getJID()+"] " +
                "removing " + m.getJID() +
                " nick="+ m.nick + 
                " size="+size());    
            
           // A null packet means an ejection. The member's stored presence is reused, marked
           // unavailable, and broadcast.
           if (packet != null) {
                    m.setPresence(packet);
                } else {                
                    packet = m.getPresence();
                    packet.setType(Presence.UNAVAILABLE);
                }
			
				// When the moderator leaves, a stop marker is added and the room is left without a
				// moderator. When a packet was given, setPresence has already made it the stored
				// presence, so the marker reaches the broadcast.
				if (moderator!=null && moderator.equals(m) ) {
					packet.add(session.getDataFactory().createElementNode(NSI_STOP));
					moderator = null;
				}
        
            // notify others
            notify(m.getPresence(), session, m.getInRoomJID(), true);
            
            // remove self
            _jid2member.remove(m.getJID());
            // Removal follows the broadcast so the departing member is still in the tables while
            // others are notified.
            _nick2member.remove(m.nick);
            Counters.decrement(Counters.CNT_CHAT_SUBSCRIPTIONS);
        
            // Listener bookkeeping is undone only for a stream session leaving on its own; a
            // server connection keeps its registration.
            if (!serverConnection) {
                //stream leaving the conference.
                
                removeListener(session);
                session.removeGroupChat(this);
            }
            
            if (size() == 0)
            {
                // When the last occupant leaves, all listeners are cleared. A non-persistent room
                // is also removed from the handler and its archive is closed.
                removeAllListeners();		// in case any replicas did not get disconnects.
			
			    if (!isPersistent()) {
                    handler.remove(this);
                    
                    if (handler._archive.enabled()) {
                        handler._archive.onClose(getJID().toString(), session.getUser().getUID());
                    }
                }                 
            }
            Log.debug("["+"GroupChat:"+getJID()+"] " +
                m.getJID() +
                " removed" +
                " nick="+ m.nick + 
                " size="+size());  
            if (handler._archive.enabled()) {
                handler._archive.onLeave(getJID().toString(),m.getJID().toBareJID().toString());
            
            }
            // Mirrors addMember: the access list changes only when it has been built and the room
            // is not persistent.
            if (_acl != null && !isPersistent()) {
               _acl.removePrincipal(session.getUser());
            }
        } else {
            Log.warning("["+"GroupChat:"+getJID()+"] " +
                "trying to remove non-member nick="+nick + " jid=" + session.getJID() +
                " size="+size());  
            return false;
        }
        
        return true;
    }
    
    protected synchronized int size() {
        return _nick2member.size();
    }
    
    /**
     * Applies a presence change from a joined member: the optional role first, then the presence
     * (which embeds the role), then the broadcast. A refused moderation request still returns
     * true.
     */
    protected synchronized boolean updateMember(StreamEndPoint session, Packet packet, String nick, StreamElement role) throws StreamException {
        Member m = getMember(session, nick);
        if (m != null) {
		
			if (packet.getFirstElement(null,MODERATION_NAMESPACE)!=null && 
				! handleModeratedPresence(session, packet, m))
				return true; 
		
            if (role != null) {                
                m.setRole(role);
            }            
            m.setPresence(packet);
            notify(packet, session, m.getInRoomJID(), true);
            Log.debug("["+"GroupChat:"+getJID()+"] " +
                    "updated " + m.getJID() +
                    " nick="+ m.nick + 
                    " size="+size());  
        } else {
            return false;
        }  
        return true;
    }
    
    // pre - condition: for moderated rooms moderator is the
    // only member with access w or higher ? 
    private boolean handleModeratedPresence(StreamEndPoint session, Packet packet, Member m) {
        // Only users whom the policy allows to moderate, and whose level is at least 14 (admin or
        // owner), pass. A start claims moderation only when nobody holds it; a stop needs a
        // current moderator. A presence with neither marker passes unchanged.
        if (IMPolicyManager.canModerate(session.getUser()) && 
           (m.getAccess() >= 14)){
            if (packet.getFirstElement(NSI_START)!= null) {
                if (moderator!=null) {
					session.sendError(packet, PacketError.CANCEL,
						"forbidden", "Cannot have more than one moderator for the room");
					return false;
				}				
                moderator = m;
            } else 
			if (packet.getFirstElement(NSI_STOP) != null) {
				if (moderator==null) {
					session.sendError(packet, PacketError.CANCEL,
						"bad-request", "No moderator for the room");
					return false;
				}								
                moderator = null;
			}			
        } else {
			session.sendError(packet, PacketError.AUTH,
				"not-authorized", "Not authorized to moderate the room");
			return false;
		}        
        return true; 		
    }
    
    /**
     * Reports only whether the nick is taken in the nickname table.
     */
    protected synchronized boolean hasNickname(String nick)
    throws Exception
    {
        // TO DO: this is an exception case if the
        //        concurrent users use the same name.
        return (_nick2member.get(nick) != null);
    }
    
    // PRECONDITION: getMember(nick) called first and
    // nick and jid valids
    private Member getMember(String nick, JID jid) {
        // A blank nick falls back to the full-JID table. Otherwise the nick is looked up and, when
        // a jid is given, it must equal the member's full session JID. Example: nick n with jid
        // a@b, held by session a@b/r, yields null.
        Member m = null;
        if (nick == null || nick.trim().length() == 0){            
            if (jid != null) {
                m = (Member) _jid2member.get(jid);
            }
        } else {
            m = (Member) _nick2member.get(nick);
            if (m!=null && jid!=null && !m.equals(jid)) {
                Log.warning("["+"GroupChat:"+getJID()+"] " +
                    "nickname/session mismatch: jid="+jid+" nick="+nick);
                m = null;
            }
        }
        return m;
    }
    
    /**
     * Same as above, but a named nick must belong to exactly this session object, compared through
     * Member.equals.
     */
    private Member getMember(StreamEndPoint session, String nick) {
        Member m = null;
        if (nick == null || nick.trim().length() == 0) {
            if (session != null) {
                m = (Member) _jid2member.get(session.getJID());
            }
        } else {
            m = (Member) _nick2member.get(nick);
            if (m!=null && session!=null && !m.equals(session)) {
                Log.warning("["+"GroupChat:"+getJID()+"] " +
                    "nickname/session mismatch: jid="+(m.getJID())+" nick="+nick);
                m = null;
            }
        }
        return m;
    }
    
    /**
     * Linear scan comparing bare JIDs; when one user has several resources in the room, which one
     * is returned depends on the table's iteration order.
     */
    private Member getMemberByBareJID(JID jid) {
        String bare = jid.toBareJID().toString();
        Iterator i = _jid2member.values().iterator();
        while (i.hasNext()) {
            Member m = (Member) i.next();
            if (m.getJID().toBareJID().toString().equals(bare)) {
                return m;
            }
        }
        return null;
    }
    
    protected synchronized boolean hasMember(String nick, JID jid) {
        return (getMember(nick, jid) != null);
    }

    protected JID getMemberJID(String nick) {
        Member p = (Member) _nick2member.get(nick);
        if (p != null) {
            return p.getJID();
        }
        return null;
    }

    /**
     * Returns 0 for an unknown nick, below every real level.
     */
    public int getMemberAccess(String nick) {
        Member p = (Member) _nick2member.get(nick);
        if (p != null) {
            return p.access;
        }
        return 0;
    }
    
    /**
     * Changes another occupant's affiliation and/or role. The target is resolved by nick or jid
     * and must yield a bare JID. The actor must have a stored affiliation. Owners may act on
     * anyone, and on themselves only because their level is 30. Other actors must rank strictly
     * above both the target's current level and the requested level. Affiliation changes are
     * applied before role changes.
     */
    public synchronized boolean setMemberRole(StreamEndPoint session, StreamElement item) throws Exception {
		
		String nick = item.getAttributeValue("nick");
		String sBareJID = item.getAttributeValue("jid");		
		
		JID jid = null;
		if (sBareJID != null) {
			jid = new JID(sBareJID);
		}
		
		// Lookup member by nick and/or jid for effective role
		Member p = getMember(nick, jid);
		// Falls back to a bare-JID scan only when no nick was given and the jid has no resource.
		if (p == null && jid != null && jid.getResource() == null &&
			(nick == null || nick.trim().length() == 0)) {
			p = getMemberByBareJID(jid);
		}
        
        if (sBareJID == null && p != null) {
            sBareJID = p.getJID().toBareJID().toString();
        }
        
        if (sBareJID == null) return false;
		
		// The target's current level comes from the live member, then from its stored affiliation,
		// then 1.
		int access = 1;
        if (p != null) {
            access = p.getAccess();
        } else {
            StreamElement aItem = (StreamElement) _affiliationsIndex.get(sBareJID);
            if (aItem != null) {
                access = affiliation2access(aItem.getAttributeValue("affiliation"));
            }
        }
        		
		// Lookup the affiliate for max allowable role
        StreamElement element = (StreamElement) _affiliationsIndex.get(session.getJID().toBareJID().toString());
        // Actors with no stored affiliation are refused.
        if (element == null) {
			return false;		
        }
		// Without a requested affiliation, the new level counts as 1, so only the target's current
		// level limits the actor.
		String affiliation = item.getAttributeValue("affiliation");
		int newAccess = 1;
		if (affiliation != null) {
			newAccess = affiliation2access(affiliation);
		}
		int cAccess = affiliation2access(element.getAttributeValue("affiliation"));
		if (sBareJID.equals(session.getJID().toBareJID().toString())) {
			// Self-changes pass only for a target at level 30, which is an owner.
			if (access != 30) {
				Log.warning("Lowering the access level for yourself is not allowed");
				return false;
			}
		} else if (cAccess != 30 && 
			(cAccess <= access || cAccess <= newAccess)) {
				// Example: an admin (14) may demote a member (6) to outcast (1), but may not grant
				// admin (14), since 14 is not above 14.
				Log.debug("You have access levels lower or equivalent to " +
					"the requested access level for other user");
				return false;
		}

        Log.debug("["+"GroupChat:"+getJID()+"]"+
            " setMemberRole/1 affiliations: " + _affiliations.toString());
		
		// Try updating the affiliation if affiliation is specified
		if (affiliation != null) {
			// update member before updating affiliation
			if (p != null) {
				// The member's role element takes the new affiliation before any ejection or index
				// update.
				p.setAffiliation(item);
			}
		
			// purge member from the room (disconnect)
			if (affiliation.equals("outcast") && p != null) {
				// Outcasts are ejected with a null packet, so their stored presence is broadcast
				// as unavailable.
				removeMember(p.session,null,p.nick, false);
			}
			// update affiliation
			updateAffiliation(sBareJID,item);
			Log.debug("["+"GroupChat:"+getJID()+"] " +
				"new affiliation: jid=" + sBareJID + " affiliation=" + affiliation);
                
          Log.debug("["+"GroupChat:"+getJID()+"]"+
            " setMemberRole/2 affiliations: " + _affiliations.toString());
			
			// For persistent rooms save the affiliations now
			// TODO: For non-persistent rooms add user to ACL and save affiliation on destroy
			if (isPersistent()) {
				// Clearing the cached access list makes the next getAccessControlList rebuild it
				// from the saved affiliations.
				_acl = null;
				provider.saveAffiliations(getJID().toString(),_affiliations.toString());                
			}
            
          Log.debug("["+"GroupChat:"+getJID()+"]"+
            " setMemberRole/3 affiliations: " + _affiliations.toString());
		}
        
        // Lookup the member to update the role        
        
		if (p != null) {
			// A role of none ejects the member; any other role goes through setRole, which refuses
			// roles above the affiliation's level.
			String role = item.getAttributeValue("role");
			if (role != null) {
				if (role.equals("none")) {
					removeMember(p.session,null,p.nick, false);
				} else {
					p.setRole(role);
				}
			}
			Log.warning("["+"GroupChat:"+getJID()+"] " +
				"new role: nick=" + p.nick + " role=" + p.getRole());
		}
        
		return true;
	}

    protected boolean setSubject(StreamEndPoint session, Packet packet, StreamElement subjectElement) throws StreamException {
    	Member m = (Member) _jid2member.get(session.getJID());
        if (m != null) {
        
            // Levels above 6 may always change the subject. Level 6 may do so only when the
            // configuration allows it. Lower levels never may. Example: a participant (6) passes
            // only in a room that allows subject changes, while a visitor (2) always fails.
            if (m.getAccess() <= 6 &&
               (!GroupChatHandler.canChangeSubject(_config) || 
                 m.getAccess() != 6)) {
                Log.debug("["+"GroupChat:"+getJID()+"] " +
                    m.getInRoomJID() +
                    " attempting to change subject with access " +
                    m.getAccess());
                return false;
            }
            // The caller's packet is re-addressed in place before the stored copy is taken.
            packet.setFrom(m.getInRoomJID());
            _subjectMessage = (Packet)packet.copy();            
        } else {
            Log.debug("["+"GroupChat:"+getJID()+"] " +
                session.getJID() +
                " attempting to change subject without having joined");
            return false;
        }
        return true;
    }
    
    /**
     * Only stored affiliations count: admin and owner give level 14 or above, while live roles are
     * ignored.
     */
    public boolean isAdmin(String bareJID) {
        StreamElement item = getAffiliation(bareJID);
        if (item == null) {
            return false;
        }
        return (affiliation2access(item.getAttributeValue("affiliation")) >= 14);
    }

    public boolean isOutcast(JID bareJID) {
		// Without a stored entry, a JID is treated as an outcast only in a restricted room. With
		// an entry, the stored role is passed as a hint, so a none affiliation with a visitor role
		// counts as 2.
		StreamElement item = getAffiliation(bareJID.toString());
        if (item == null) {
            Log.debug("["+"GroupChat:"+getJID()+"] " +
				"isOutcast " + bareJID + " no affiliation default = " + getDefaultAccess());
			return (getDefaultAccess() == 1);
        }
		Log.debug("["+"GroupChat:"+getJID()+"] " +
			"isOoutcast " + bareJID + " affiliation = " + item);
        return (affiliation2access(item.getAttributeValue("affiliation"),
			item.getAttributeValue("role")) == 1);
	}
    
    /**
     * The whole JID string is the lookup key, so callers must pass a bare JID to match stored
     * entries.
     */
    public int getAccessByJID(JID jid) {        
        StreamElement item = getAffiliation(jid.toString());
        if (item == null) {
            return getDefaultAccess();
        } else {       
            return affiliation2access(item.getAttributeValue("affiliation"));
        }
    }
    
    public boolean isOwner(String bareJID) {
        StreamElement item = getAffiliation(bareJID);
        if (item == null) {
            return false;
        }
        return item.getAttributeValue("affiliation").equals("owner");
    }
    
    /**
     * Exact string lookup in the index; group members appear under their own JID keys (see index).
     */
    public StreamElement getAffiliation(String jid) {
        StreamElement elt = (StreamElement)_affiliationsIndex.get(jid);
        Log.debug("["+"GroupChat:"+getJID()+"] " +
            jid + " affiliation=" + elt);
        return elt;
    }

    /*
      * Initialize affiliations and configuration from provider
     */
    public void initialize(StreamEndPoint session) throws Exception {
    
        // affilications 
        String xml = provider.loadAffiliations(getJID().toString());
        // A room with no stored affiliations starts from an empty admin element. The index is
        // always rebuilt from whichever element was chosen.
        if (xml != null) {
            _affiliations = session.importElement(AbstractHandler.parseXML(xml));
        } else {
            _affiliations = session.getDataFactory().createElementNode(GroupChatHandler.NSI_ADMIN,null);
        }
        _affiliationsIndex = index(session, _affiliations);
            
        // configuration        
        xml = provider.loadConfiguration(getJID().toString());
        StreamElement config = null;
        if (xml != null) {
            _config = GroupChatHandler.buildConfigForm(session, session.importElement(AbstractHandler.parseXML(xml))); 
        } else {
            // The default form is cloned so that edits to this room leave the shared default
            // untouched.
            _config = (XDataForm)((StreamObject)GroupChatHandler.getDefaultConfigForm(session)).clone(); 
        }
    }
    
    /**
     * Filled on the first getRoomInfo call and reused afterwards.
     */
    static Class xDataFormClass;
    
    /**
     * Builds a result form with the hidden form type, the current subject (null before one is set)
     * and the number of occupants counted in the full-JID table.
     */
    XDataForm getRoomInfo(StreamEndPoint session) {
        StreamDataFactory sdf = session.getDataFactory();        
        XDataForm form = (XDataForm)sdf.createElementNode(XDataForm.NAME,
            (xDataFormClass==null) ? (xDataFormClass = loadClass("org.jabberstudio.jso.x.xdata.XDataForm")) : xDataFormClass);
        form.setType(XDataForm.RESULT);
        
        XDataField formType = form.addField("FORM_TYPE", XDataField.HIDDEN);
        formType.setValue(GroupChatHandler.NAMESPACE_ROOMINFO);
        form.add(formType);

        XDataField subject = form.addField("muc#roominfo_subject", XDataField.TEXT_SINGLE);
        subject.setValue(this.subject);
        form.add(subject);

        XDataField occupants = form.addField("muc#roominfo_occupants", XDataField.TEXT_SINGLE);
        occupants.setValue(Integer.toString(_jid2member.size()));
        form.add(occupants);
        
        return form;
    }
    
    public synchronized boolean updateAffiliations(StreamEndPoint session, StreamElement query) throws Exception {
    
        // The query replaces the whole affiliation list: stored entries absent from the query are
        // dropped when the new list is swapped in at the end.
        Map newAffiliationIndex = new HashMap();
        StreamElement newAffiliations = session.getDataFactory().createElementNode(GroupChatHandler.NSI_ADMIN,null);
        Iterator iter = query.listElements("item").iterator();
        while (iter.hasNext()) {
            StreamElement item = (StreamElement) iter.next();
            String uid = item.getAttributeValue("jid");
            String affiliation = item.getAttributeValue("affiliation");
            // Refuses the request when the requesting user's own item is anything other than
            // owner.
            if (session.getJID().toBareJID().equals(uid) && 
                !Affiliation.OWNER.equals(affiliation)) {
                Log.info("["+"GroupChat:"+getJID()+"] " +
				"owner trying to remove own affiliation: " + uid);
                return false;
            }                
            // updateAffiliation also edits the current list and index; only items that keep an
            // affiliation attribute go into the new list.
            StreamElement newItem = updateAffiliation(uid, item);
            if (newItem.getAttributeValue("affiliation") != null) {
                newAffiliations.add(newItem);
                newAffiliationIndex.put(uid,newItem);
            }
        }
        
        // roles have to be modifed in the rooms
        Iterator i = new ArrayList(_jid2member.values()).iterator();
        // Iterates a snapshot, since publishRole may eject members and change the table during the
        // loop.
        while (i.hasNext()) {
            Member m = (Member)i.next();  
            JID jid = m.getJID().toBareJID();
            StreamElement aff = (StreamElement)
                newAffiliationIndex.get(jid.toString());             
            if (m!= null) {
                // Members with no entry in the new list get null, which sets their affiliation to
                // none and their limit to the room default.
                m.setAffiliation(aff);
                // Only members whose level actually changed have their presence republished.
                if (m.resetRole()) {
                    Log.debug("["+"GroupChat:"+getJID()+"] " +
                        "role is changing for active member: " + jid);
                    publishRole(m);
                }
            }
        }
        // Persistent rooms save the new list and drop the cached access list so it is rebuilt.
        if (isPersistent()) {
            _acl = null;
            provider.saveAffiliations(getJID().toString(),newAffiliations.toString());
        }           
        _affiliations = newAffiliations;
        _affiliationsIndex = newAffiliationIndex;
        return true;
    }
       
    /**
     * Returns the live form, so changes to it affect the room directly.
     */
    public XDataForm getConfiguration() {
        return _config;
    }
    
    public void saveConfiguration(XDataForm config) throws Exception {
        // The level before the change is captured so a drop can be detected after the new values
        // are copied in.
        int oldAccess = getDefaultAccess();
        Iterator i = config.listFields().iterator();
        while (i.hasNext()) {
            XDataField f = (XDataField)i.next();  
            // Only fields already present in the room's form are updated; unknown vars are
            // ignored.
            XDataField f1 = _config.getField(f.getVar());                 
            if (f1 != null) {
                f1.setValue(f.getValue());
            }
        }   
        // reset roles
        if (getDefaultAccess() < oldAccess) {
            // When the default level falls, for example an open room (6) becoming moderated (2),
            // members without their own affiliation are re-leveled and republished.
            resetRoles();
        }
        // Persistence is judged after the new values are applied, and also from the submitted form
        // itself.
        if (isPersistent() || GroupChatHandler.isPersistent(config)) {
            provider.saveConfiguration(getJID().toString(), _config.toString());
            provider.saveAffiliations(getJID().toString(), _affiliations.toString());
        } else {
            Log.debug("["+"GroupChat:"+getJID()+"] " +
				"not persistent");        
        }
    }
   
    /**
     * Builds the JID-string-to-item index from the admin element's items.
     */
    private Map index(StreamEndPoint session, StreamElement elt) {
        HashMap m = new HashMap();
        Iterator iter = elt.listElements("item").iterator();
        while (iter.hasNext()) {
            StreamElement item = (StreamElement)iter.next();
            JID jid = new JID(item.getAttributeValue("jid"));
            // A JID with no node but with a resource is read as a group reference, whose decoded
            // resource names the group.
            if (jid.getNode() == null || "".equals(jid.getNode())) {
                if (jid.getResource() != null) {
                    String dn = JIDUtil.decodedResource(jid);
                    Log.debug("[GroupChat] LDAP group dn to check: "+dn);
                    try {
                        NMSGroup group = null;
                        // When the group is found, each of its members is keyed to the same item;
                        // when it is not found or the lookup throws, the item is keyed by its own
                        // jid string.
                        group = RealmManager.getGroup(session.getUser(), dn, false);
                        if (group==null)
                            m.put(item.getAttributeValue("jid"),item);
                        else {
                            IMPrincipal[] principals = group.getMembers();
                            for (int i = 0; i < principals.length; i++) {
                                IMPrincipal p = principals[i];
                                m.put(p.getJID().toString(),item);  
                            }
                        }
                    } catch(Exception e) {
                        m.put(item.getAttributeValue("jid"),item);
                    }
                } else {
                    m.put(item.getAttributeValue("jid"),item);  
                }
            } else {
                m.put(item.getAttributeValue("jid"),item);  
            }
        }
        return m;
    }

    /**
     * Replaces the entry for one uid and returns the stored copy. An item with no affiliation
     * attribute removes the entry and is returned without being stored.
     */
    private StreamElement updateAffiliation(String uid,StreamElement item) {            
        // reset the affiliation from the map
        StreamElement oldItem = (StreamElement)_affiliationsIndex.remove(uid);
        // The old element is removed from the admin list too, so the list and the index stay in
        // step.
        if (oldItem != null) {
            _affiliations.remove(oldItem);
        }
        // replace with the new one, ignore the ones with no affilations
        item = (StreamElement) item.copy();
        // The copy is forced to carry the index key as its jid, which protects the caller's
        // element from being changed.
        item.setAttributeValue("jid",uid);
        if (item.getAttributeValue("affiliation")!=null) {
            _affiliationsIndex.put(uid, item);
            _affiliations.add(item);
            Log.debug("["+"GroupChat:"+getJID()+"] " +
                "added affiliation: " + item);
        }
        return item;
    }
    
    /**
     * Answers an items query from a pattern item.
     */
    public void queryItems(StreamEndPoint session, StreamElement queryElement, StreamElement itemPattern) {
                
        JID jid = null;
        String sJID = itemPattern.getAttributeValue("jid");
        if (sJID != null) {
            jid = new JID(sJID);
        }
        String nick = itemPattern.getAttributeValue("nick");
        
        DiscoItemsQuery discoQuery = null;
        if (queryElement instanceof DiscoItemsQuery) {
            discoQuery = (DiscoItemsQuery)queryElement;
        }
        
        // nick or jid specified
        if (nick != null || jid != null) {        
            // A pattern with a nick or jid returns that one member's role element, even for disco
            // queries, and then stops.
            Member m = getMember(nick,jid);
            if (m != null) {
                queryElement.add(m.getRoleElement());
            }
            return;
        }
        
        // look for role or affiliation
        String role = itemPattern.getAttributeValue("role");
        String affiliation = itemPattern.getAttributeValue("affiliation");
        
        // Selection runs in order of precedence: role first, then affiliation, then every
        // occupant.
        if (role != null && role.trim().length() > 0) {
            // query items by role        
            // find member and copy role element
            
            int access = role2access(role, null);
            // The role name is mapped with no affiliation, so moderator gives 14.
            Iterator i = _nick2member.values().iterator();
            while (i.hasNext()) {
                Member m = (Member)i.next();  
                
                // Owners at 30 are folded to 14, so a moderator query returns both admins and
                // owners.
                int acc = (m.getAccess() == 30) ? 
                    14 : m.getAccess();
                if (acc == access) {
                    if (discoQuery != null) {
                        discoQuery.addItem(m.getJID(), m.nick, null);
                    } else {
                        queryElement.add(m.getRoleElement());
                    }
                }
            }
        } else if (affiliation != null && affiliation.trim().length() > 0) {
            //query by affiliation
            Log.debug("["+"GroupChat:"+getJID()+"]"+
                " queryItems/1 affiliations: " + _affiliations.toString());
            
            // iterate over affiliations
            Iterator i = _affiliationsIndex.values().iterator();
            // Scans index values, so a group item stored under several member keys is emitted once
            // per key.
            while (i.hasNext()) {
                StreamElement item = (StreamElement)i.next();
                if (item.getAttributeValue("affiliation").equals(affiliation)) {
                    if (discoQuery != null) {
                        discoQuery.addItem(new JID(item.getAttributeValue("jid")), null, null);
                    } else {
                        queryElement.add((StreamElement)item.copy());                    
                    }
                }
            }
              
            Log.debug("["+"GroupChat:"+getJID()+"]"+
                " queryItems/2 affiliations: " + _affiliations.toString());
        } else {
            // otherwise return all members  
            Iterator i = _nick2member.values().iterator();
            // With no filter, every occupant is listed: as a disco item with full JID and nick, or
            // as its role element.
            while (i.hasNext()) {
                Member m = (Member)i.next();  
                if (discoQuery != null) {
                        discoQuery.addItem(m.getJID(), m.nick, null);
                } else {
                    queryElement.add(m.getRoleElement());                    
                }
            }
        }
    }    
    
    /**
     * Tells every occupant the room is gone, then deletes the stored configuration and
     * affiliations.
     */
    protected synchronized void destroy(StreamEndPoint session, StreamElement destroyElement) {        
        StreamDataFactory sdf = session.getDataFactory();
        Iterator i = _nick2member.values().iterator();
        
        // notify everyone
        while (i.hasNext()) {            
            Member m = (Member)i.next();  
            // Each occupant's stored presence is reused and loses all of its child elements.
            Packet p = m.getPresence();
            p.setType(Presence.UNAVAILABLE);
            p.setFrom(m.getInRoomJID());
            p.setTo(m.getJID());
            
            // clear existing user element
            p.clearElements();
            
            // The member's own role element is set to role none and affiliation none, and carries
            // the destroy element.
            StreamElement ext = sdf.createExtensionNode(GroupChatHandler.NSI_USER);
            StreamElement item = m.getRoleElement();
            item.setAttributeValue("role", "none");
            item.setAttributeValue("affiliation", "none");
            item.add(destroyElement);
            ext.add(item);
            p.add(ext);
            
            m.session.send(p);
        }
        
        // A storage failure is only logged; the occupants have already been notified.
        try {
            // delete configuration and affiliations
            this.provider.destroy(getJID().toString());
        } catch (Exception e) {
            Log.warning("["+"GroupChat:"+getJID() + "] " +
                "Failed to destroy: " + e.toString());
        }
        
    }
            
    /**
     * Republishes a member's role after a level change. Members that dropped below 2 are ejected
     * instead, and any failure is logged.
     */
    private void publishRole(Member m) {
         Log.debug("["+"GroupChat:"+getJID()+"] " +
             "publishing role: " + m.getRoleElement());
         if (m.getAccess() < 2) {
             try {
                removeMember(m.session, null, m.nick, false);
             } catch (Exception e) {
                 Log.printStackTrace(e);
                 Log.warning("["+"GroupChat:"+getJID() + "] " +
                    "Failed to remove member: " + e.toString());
             }
             return;
         }
         StreamDataFactory sdf = m.session.getDataFactory();
         // Rebuilds the stored presence in place: all child elements are cleared and replaced by a
         // user extension holding the role element.
         Packet p = m.getPresence();           
         p.setFrom(m.getInRoomJID());
         p.setTo(m.getJID());
            
         // clear existing user element
         p.clearElements();
            
         StreamElement ext = sdf.createExtensionNode(GroupChatHandler.NSI_USER);
         StreamElement item = m.getRoleElement();         
         ext.add(item);
         p.add(ext);
            
         try {
            // The null session argument means no originating session for this broadcast.
            notify(p, null, m.getInRoomJID(), true);
         } catch (Exception e) {
            Log.warning("["+"GroupChat:"+getJID() + "] " +
                "Failed to publish role: " + e.toString());
         }
    }
    
    private synchronized void resetRoles() {
        // Iterates a snapshot, because publishRole may remove members during the loop.
        Iterator i = new ArrayList(_nick2member.values()).iterator();
        while (i.hasNext()) {
            Member m = (Member)i.next();                 
            if (m.resetRole()) {
                publishRole(m);
            }
        }
    }
            
    /**
     * Non-members and a null jid resolve to the room's own JID.
     */
    JID getInRoomJID(JID jid) {
        Member m = null;
        if (jid != null) {
            m = (Member) _jid2member.get(jid);
        }
        if (m != null) 
            return m.getInRoomJID();
        return getJID();
    }
    
    /**
     * One occupant, bound to one session; the access level is the value every permission check
     * compares.
     */
    class Member {
	
        Object x;		
        String nick;	// name within conference
        /**
         * Level as produced by role2access: 1, 2, 6, 14 or 30.
         */
        int access;
        StreamEndPoint session;
        /**
         * The last presence packet; setPresence embeds the role element into its user extension.
         */
        Packet presence;
        /**
         * The item element carrying role, affiliation, nick and jid attributes, shared with the
         * presence and with query answers.
         */
        StreamElement role;
        GroupChat	gc;
        JID inRoomJID;

        Member(GroupChat gc, StreamEndPoint s, String n) {
            nick = n;
            session = s;
            this.gc = gc;
            // The room's JID with the nick as its resource, fixed for the member's lifetime.
            inRoomJID = new JID(gc.getJID().getNode(), gc.getJID().getDomain(), nick);
        }
        
        /**
         * Replaces the children of the presence's first user extension with the role element, or
         * creates the extension if it is missing.
         */
        private void includeUserExt() {
            if (presence != null) {
                List l = presence.listElements(GroupChatHandler.NSI_USER);
                StreamElement x;
                if (!l.isEmpty()) {
                    x = (StreamElement) l.get(0);
                    x.clearElements();
                } else {
                    x = session.getDataFactory().createElementNode(GroupChatHandler.NSI_USER);
                    presence.add(x);
                }
                x.add(role);
            } else {
                Log.debug("[groupChat] "+getJID()+" no presence. cannot add mux#user ext");
            }
        }
           
        /**
         * Creates a role item at the room's default level and embeds it in the presence.
         */
        private void createRole() {
            role = session.getDataFactory().createElementNode(GroupChatHandler.NSI_ITEM);
            role.setAttributeValue("role",access2role(getDefaultAccess()));
            role.setAttributeValue("nick", nick);
            includeUserExt();
        }
        
        /**
         * Stores the packet; when a role exists, it is placed into the packet's user extension
         * just as includeUserExt does.
         */
        void setPresence(Packet p) {
            presence = p;
            if (role != null) {
                List l = presence.listElements(GroupChatHandler.NSI_USER);
                StreamElement x;
                if (!l.isEmpty()) {
                    x = (StreamElement) l.get(0);
                    x.clearElements();
                } else {
                    x = session.getDataFactory().createElementNode(GroupChatHandler.NSI_USER);
                    presence.add(x);
                }
                x.add(role);
            }
        }

        /**
         * Applies a stored affiliation item, or null for none. The role name comes from the item,
         * then from the current role, then from the affiliation's level. The level comes from
         * role2access on that name, not from the affiliation's limit.
         */
        void setAffiliation(StreamElement itemElement) {
            String affiliation = null;
            String sRole = null;
            if (itemElement != null) {
                affiliation = itemElement.getAttributeValue("affiliation");
                sRole = itemElement.getAttributeValue("role");
                if (role == null) {
                    role = (StreamElement)itemElement.copy();                        
                    includeUserExt();                        
                } else {
                    role.setAttributeValue("affiliation", affiliation);
                }
            } 
            // update role
            int maxAccess = affiliation2access(affiliation);  
            // try to use role in affiliation
            if (sRole == null) {
                if (role != null) {
                    sRole = role.getAttributeValue("role");
                }
                if (sRole == null) {
                    sRole = access2role(maxAccess);
                }
            }
            access = role2access(sRole,affiliation);
            if (role != null) {
                role.setAttributeValue("role",sRole);
            } else {
                setRole(sRole);
            }
        }
        
        /**
         * Re-derives the level from the role element's affiliation alone and rewrites the role
         * name. Returns true when the level changed, or when no role exists. Example: no
         * affiliation in a room turning moderated takes the level from 6 to 2, with role visitor.
         */
        boolean resetRole() {
            if (role != null) {
                String oldRole = role.getAttributeValue("role");
                String affiliation = role.getAttributeValue("affiliation");
                Log.debug("[groupChat] resetRole "+getJID()+" role="+oldRole+" aff="+affiliation);
                int newAccess = affiliation2access(affiliation);
                if (newAccess != access) {
                    access = newAccess;                     
                    role.setAttributeValue("role",access2role(access));
                    return true;
                }                    
            } else {
                Log.debug("[groupChat] role is null");
                return true;
            }
            return false;
        }
        
        /**
         * The item is copied only when no role exists; afterwards only its role attribute is used.
         */
        boolean setRole(StreamElement item) {
            if (role == null) {
                role = (StreamElement)item.copy();
                includeUserExt();
            }
            return setRole(item.getAttributeValue("role"));
        }
        
        /**
         * Accepts the role only when its level does not exceed the limit set by the affiliation
         * and the current role name. A null role means participant.
         */
        boolean setRole(String sRole) {
            
            if (sRole==null) sRole = "participant";
            String affiliation = role.getAttributeValue("affiliation");
            int maxAccess = affiliation2access(affiliation,role.getAttributeValue("role"));  
            int newAccess = role2access(sRole, affiliation);
            
            // Example: a member affiliation limits to 6, so moderator (14) is refused; an owner
            // asking for moderator gets 30, which is allowed.
            if (newAccess <= maxAccess) {
                access=newAccess;
                if (role == null) {
                    createRole();
                }
                role.setAttributeValue("role",sRole);
                return true;
            }
            Log.info("[groupChat] "+getJID()+" cannot have role="+sRole+" and affiliation="+affiliation);
            Log.debug("[groupChat] "+getJID()+" newAccess="+newAccess+" maxAccess="+maxAccess);
            return false;
        }
        
        int getAccess() {
            return access;
        }

        StreamElement getRoleElement() {
            return role;
        }
        
        /**
         * Derived from the level, so owners (30) and admins (14) both report moderator.
         */
        String getRole() {
            return access2role(access);
        }
        
        /**
         * Members are equal when they share a session. A session is compared directly, and a JID
         * is compared with the session's full JID.
         */
        public boolean equals(Object o) {
            if (o==null) return false;
            if (o instanceof Member) 
                return ((Member)o).session.equals(session);
            else if (o instanceof StreamEndPoint)
                return ((StreamEndPoint) o).equals(session);            
            else if (o instanceof JID) {
                JID jid = (JID) o;
                return jid.equals(session.getJID());
            }
            return false;
        }
        
        JID getJID() {
            return session.getJID();
        }
        
        JID getInRoomJID() {
            return inRoomJID;
        }
      
        /**
         * Returns the stored packet itself, so callers that re-address it change what later sends
         * reuse.
         */
        Packet getPresence() {
            return presence;
        }
    }
    
    /*
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     */
    static Class loadClass(String className) {   
        // Used only by getRoomInfo to fill its cached class.
        try {
            return Class.forName(className);       
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
