/*
 * Serves the multi-user chat side of the server: it decides which packets belong to rooms. It then
 * handles occupant presence (join, update, leave and creation of temporary rooms), room messages
 * (broadcast, private chat, in-band data, invites, declines and subject changes), admin and owner
 * queries, and service discovery. All handler instances share one static table that maps a room's
 * bare JID string to its GroupChat. Presence handling and the service-level item listing fill that
 * table lazily from a storage provider, while message, admin and owner requests only see rooms
 * already in it. Room-level decisions such as membership, roles and delivery go to GroupChat,
 * while this class applies IMPolicyManager checks and sends the error or result replies. Message
 * handling reports to an optional monitor transaction whose factories are fetched once when the
 * class loads.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ConferenceStorageProvider;
import com.sun.im.provider.RealmException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.xmpp.XMPPMessage;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamObject;
import org.jabberstudio.jso.StreamText;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;

/**
 * Implements Discoverable so the same object that routes room traffic also answers discovery,
 * agent and browse queries for the conference service.
 */
public class GroupChatHandler extends AbstractHandler
        implements Discoverable {
    /**
     * Static, so it is shared by every handler instance and keyed by the room JID's string form.
     * Each Hashtable call is synchronized on its own, but a check followed by a put is not, so
     * room creation wraps both in a block that locks this table.
     */
    static Hashtable groups = new Hashtable();
    /**
     * Older conference namespace. processInvite uses it for an x extension on forwarded
     * invitations, and getNamespaces lists it.
     */
    protected static String NAMESPACE_CONFERENCE = "jabber:iq:conference";
    /**
     * Base multi-user chat namespace; the variants below are formed by appending a fragment, so
     * NAMESPACE_USER is this string followed by "#user".
     */
    protected static String NAMESPACE = "http://jabber.org/protocol/muc";
    protected static String NAMESPACE_USER = NAMESPACE + "#user";
    protected static String NAMESPACE_OWNER = NAMESPACE + "#owner";
    protected static String NAMESPACE_ADMIN = NAMESPACE + "#admin";
    protected static String NAMESPACE_ROOMINFO = NAMESPACE + "#roominfo";
    protected static String NAMESPACE_ROOMCONFIG = NAMESPACE + "#roomconfig";
    /**
     * Qualified name of the x child that carries user-level room data in presence and messages;
     * creation replies also build one with it.
     */
    protected static NSI NSI_USER = new NSI("x", NAMESPACE_USER);
    protected static NSI NSI_ADMIN = new NSI("query", NAMESPACE_ADMIN);
    protected static NSI NSI_OWNER = new NSI("query", NAMESPACE_OWNER);
    /**
     * Item element with no namespace given. It is matched inside the user extension and used as
     * the query pattern in fillItems.
     */
    protected static NSI NSI_ITEM = new NSI("item", null);
    private static final String ROOTDIR = "muc";
    /**
     * Set once per instance through getStorageProvider, which assigns this same field and returns
     * it. It stays null if building the provider threw.
     */
    private ConferenceStorageProvider storageProvider = getStorageProvider();
    /**
     * Monitoring factories for message, presence and admin transactions. They stay null when there
     * is no monitor interface or a lookup fails, and handleChatMessage checks msgTranFactory for
     * null before starting a transaction.
     */
    static MonitorTransactionFactory msgTranFactory = null;
    static MonitorTransactionFactory preTranFactory = null;
    static MonitorTransactionFactory admTranFactory = null;

    static {
        // Runs once at class load. If one lookup throws, the factories fetched before it keep
        // their values and the later ones stay null; for example, a failure on the admin lookup
        // leaves the message factory set and the presence factory null.
        MonitorInterface monitor = NMS.get().getMonitorInterface();
        if (monitor != null)
            try {
                msgTranFactory = monitor.getTransactionFactory("muc-message");
                admTranFactory = monitor.getTransactionFactory("muc-admin");
                preTranFactory = monitor.getTransactionFactory("muc-presence");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    /**
     * Picks the backing store from the configured property store: value 1 selects
     * LDAPGroupChatStorage, and any other value selects FileGroupChatStorage. A construction
     * failure is logged and leaves the provider null. Later calls return the cached provider.
     */
    protected ConferenceStorageProvider getStorageProvider() {
        if (storageProvider == null) {
            try {
                if (NMS.getPropStore() == 1) {
                    storageProvider = new LDAPGroupChatStorage();
                } else {
                    storageProvider = new FileGroupChatStorage();
                }
            }
            catch (Exception ex) {
                Log.printStackTrace(ex);
                Log.debug(
                            "[GroupChatHandler] failed to load storage provider: " +
                            ex);
            }
        }
        return storageProvider;
    }

    protected GroupChatHandler() {
    }

    public boolean isChatPacket(StreamEndPoint session, Packet packet) {
        JID to = packet.getTo();
        JID from = packet.getFrom();
        // Checks only rooms already in the shared table; storage is not consulted here.
        if (to != null && getGroupChat(to.toBareJID()) != null)
            return true; // message to conference
        if (to != null &&
            to.getDomain().equalsIgnoreCase("muc." + NMS.getName()))
            return true; // bad but "valid"?
        if (to != null &&
            to.getDomain().equalsIgnoreCase("muc." + session.getJID().getDomain()))
            return true; // bad but "valid"?
        if (to != null && from != null &&
            to.getDomain().equalsIgnoreCase("muc." + from.getDomain()))
            return true; // this happens when user tries to client get a definition of a client
        if (from != null && getGroupChat(from.toBareJID()) != null)
            return true; // message from conference
        if (packet.getExtension(NAMESPACE_USER) != null)
            return true; // negotiation with user
        if (packet.getExtension(NAMESPACE) != null)
            return true; // negotiation with conference
        return false;
    }

    /**
     * Handles presence sent to a room JID whose resource is the occupant nickname. Presence for a
     * known user is relayed unchanged. Otherwise the room is found, loading it from storage if
     * needed, and the presence becomes a probe to ignore, an update, a leave, a join or a nickname
     * conflict. With no room found, a temporary room is created and the sender becomes its owner.
     */
    public void handleChatPresence(StreamEndPoint session, Packet packet) {
        PacketError.Type errorType = null;
        // An invalid packet ends handling with no reply from this method.
        if (!session.validate(packet)) {
            return;
        }

        JID recipient = packet.getTo();

        // for non-groupchat presence, just route it to the intended recipient
        try {
            // A bare JID that resolves to a user means this is ordinary presence, so it is relayed
            // and room handling stops. A StreamException also stops handling, while a
            // RealmException falls through so room handling still runs.
            BaseUser u = getUser(recipient.toBareJID());
            if (u != null) {
                u.send(packet);
                return;
            }
        }
        catch (StreamException se) {
            Log.printStackTrace(se);
            return;
        }
        catch (RealmException re) {
            Log.printStackTrace(re);
            // bad things should not prevent muc to be operational
        }

        StreamDataFactory sdf = session.getDataFactory();
        // Unlike the JID overload, this lookup falls back to the storage provider and may load the
        // room into the shared table.
        GroupChat group = getGroupChat(recipient.toBareJID().toString(),
                                       session);
        String nick = recipient.getResource();
        if (group != null) { // conference room exists
            // Probes are dropped without a reply, before any policy check.
            if (Presence.PROBE.equals(packet.getType())) { // presence probes must be ignored
                Log.debug("[GroupChat:" + group.getJID() +
                          "] ignoring presence probe from " + packet.getFrom());
                return;
            }
            Log.debug("[GroupChat:" + group.getJID() +
                      "] handling presence from " + session.getJID());
            boolean allowed = true;
            String reason = null;
            // Persistent rooms need the conference-room access right and temporary rooms only the
            // chat right. Failing either one sends an auth not-authorized error and ends handling.
            if(group.isPersistent()) { // persistent rooms
                if(!IMPolicyManager.canAccessConferenceRooms(session.getUser())) {
                    allowed = false;
                    reason = "Not authorized to access conference rooms";
                }
            }
            else { // non persistent rooms
                if(!IMPolicyManager.canChat(session.getUser())) {
                    allowed = false;
                    reason = "Not authorized to chat";
                }
            }
            if(!allowed) {
                session.sendError(packet, PacketError.AUTH, "not-authorized", "Not Authorized to access Conference rooms");
                return;
            }
            try {
                StreamElement item = null;
                // The item element is picked only when there is exactly one #user x child holding
                // exactly one item. Any other shape leaves item null for the member calls below.
                List le = packet.listElements(NSI_USER);
                if (le.size() == 1) {
                    List li = ( (StreamElement) le.get(0)).listElements(NSI_ITEM);
                    if (li.size() == 1) {
                        item = (StreamElement) li.get(0);
                    }
                }
                // Membership is tested by nickname together with the session JID. A known occupant
                // either leaves (type unavailable) or updates; anyone else goes through the join
                // path.
                if (group.hasMember(nick, session.getJID())) { // update presence
                    Log.debug("[GroupChat:" + group.getJID() +
                              "] updating presence " + session.getJID());
                    if (packet.getType() != null &&
                        packet.getType().equals(Presence.UNAVAILABLE))
                        group.removeMember(session, packet, nick, false);
                    else {
                        group.updateMember(session, packet, nick, item);
                    }
                }
                else { // join
                    Log.debug("[GroupChat:" + group.getJID() + "] joining " +
                              session.getJID());
                    // A join needs a free nickname. A presence with any type from a non-member
                    // gets bad-request, and addMember returning false gets not-allowed.
                    if (!group.hasNickname(nick)) {
                        if (packet.getType() != null) { // not an allowed presence type
                            session.sendError(packet, PacketError.CANCEL,
                                              "bad-request",
                                              "invalid presence type for non-member",
                                              group.getJID(),
                                              session.getJID(), null);
                        }
                        else { // add to group
                            if (!group.addMember(session, packet, nick, false, item)) {
                                session.sendError(packet, PacketError.CANCEL,
                                                  "not-allowed",
                                                  "not allowed in this room",
                                                  group.getJID(),
                                                  session.getJID(), null);
                            }
                        }
                    }
                    else { // nickname is in use or reserved
                        // On a nickname clash the original presence is echoed back with a conflict
                        // error and its to and from swapped, so the reply comes from the occupant
                        // JID in the room.
                        PacketError error = sdf.createPacketError(PacketError.
                                CANCEL, "conflict");
                        Presence newp = (Presence) packet.copy();
                        newp.add(error);
                        newp.setTo(packet.getFrom());
                        newp.setFrom(packet.getTo());
                        session.send(newp);
                    }
                }
            }
            catch (Exception e) {
                // Any failure during update, leave or join is logged and answered with a cancel
                // internal-server-error that carries the exception text.
                Log.printStackTrace(e);
                errorType = PacketError.CANCEL;
                session.sendError(packet, errorType, "internal-server-error", e.toString());
            }
        }
        else { // conference room does not exist
            // create temporary conference room
            Log.debug("[GroupChat:" + recipient.toBareJID() +
                      "] being created by " + session.getJID() +
                      " STAT:numGroupChat= " + groups.size());
            try {
                // Reply for room creation. It goes back to the sender from the requested occupant
                // JID, with an empty #user x child that is filled in below on success.
                Presence newp = (Presence) sdf.createPacketNode(sdf.createNSI(
                        "presence", null), Presence.class);
                newp.setTo(packet.getFrom());
                newp.setFrom(packet.getTo());
                StreamElement ext = sdf.createElementNode(NSI_USER);
                newp.add(ext);

                // Creating a room needs only the chat right; without it the reply carries
                // not-allowed and no room is made.
                if(IMPolicyManager.canChat(session.getUser())) {
                    // The room is built and initialized before it is published in the table, so
                    // other sessions never find an uninitialized room there.
                    group = new GroupChat(this, recipient.toBareJID());
                    group.initialize(session);
                    String sJID = group.getJID().toString();
                    boolean taken;
                    // The check and the insert happen under one lock on the table, so two sessions
                    // creating the same room at once leave a single entry. The session that loses
                    // re-enters this method, which now finds the existing room and treats its
                    // presence as a join.
                    synchronized (groups) {
                        taken = groups.get(sJID) != null;
                        if (!taken) {
                            groups.put(sJID, group);
                        }
                    }
                    if (taken) { // another session created this room first
                        handleChatPresence(session, packet);
                        return;
                    }
                    // The archive is told about the room only after it is registered, and only by
                    // the session that won the race.
                    if (_archive.enabled()) {
                        _archive.onSetup(sJID, session.getUser().getUID());
                    }
                    // Add initial owner
                    StreamElement itemElement = sdf.createElementNode(new NSI("item", null), null);
                    itemElement.setAttributeValue("affiliation", "owner");
                    itemElement.setAttributeValue("role", "moderator");
                    boolean b = group.addMember(session, packet, nick, false, itemElement);
                    if (!b) {
                        PacketError error = sdf.createPacketError(PacketError.CANCEL,
                                "not-allowed");
                        newp.add(error);
                    }
                    else {
                        StreamElement statusElement = sdf.createElementNode(new NSI("status", null),
                                null);
                        // Status code 201 marks the reply as the creation of a new room; it is
                        // sent together with the owner item inside the #user extension.
                        statusElement.setAttributeValue("code", "201");
                        ext.add(statusElement);
                        ext.add(itemElement);
                    }
                }
                else {
                    PacketError error = sdf.createPacketError(PacketError.
                                                           CANCEL, "not-allowed");
                    newp.add(error);
                }
                // The reply is sent in all three cases: successful creation, refusal by addMember,
                // or a missing chat right.
                session.send(newp);
            }
            catch (Exception e) {
                // Failures during creation are only logged and the sender gets no reply.
                Log.printStackTrace(e);
            }
        }
    }

    /**
     * Routes a message addressed to a room or an occupant. With no room in the table, it falls
     * back to direct delivery to a local user or an item-not-found error. For a known room the
     * message type picks the path: groupchat broadcasts, chat goes privately to one occupant,
     * in-band bytestream data goes to the IBB handler, and any other type is scanned for invites,
     * declines and a subject change.
     */
    public void handleChatMessage(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet)) {
            return;
        }
        JID recipient = packet.getTo();
        // Only the in-memory table is consulted, so a persistent room that no presence has loaded
        // yet counts as missing here.
        GroupChat group = getGroupChat(recipient.toBareJID());
        MonitorTransaction transaction = null;

        StreamDataFactory sdf = session.getDataFactory();
        if (group == null) { // non local file transfer or conference chat
            try {
                BaseUser u = getUser(recipient.toBareJID());
                if (u != null) {
                    u.send(packet);
                    return;
                }
            }
            catch (StreamException se) {
                Log.printStackTrace(se);
                return;
            }
            catch (RealmException re) {
                Log.printStackTrace(re);
                // bad things should not prevent muc to be operational
            }

            // Reached when neither a room nor a local user matches, including after a
            // RealmException.
            session.sendError(packet, PacketError.CANCEL,
                              "item-not-found",
                              "GroupChat " + recipient + " not found");
            return;
        }
        else {
            if (msgTranFactory != null) {
                // A transaction is started only once a room is known. Each branch below either
                // stops it with its outcome or passes it to sendError.
                transaction = msgTranFactory.startTransaction();
            }
        }
        Log.debug("[GroupChat:" + group.getJID() + "] adding message from " +
                  session.getJID());
        if (Message.GROUPCHAT.equals(packet.getType())) {
            // A groupchat message aimed at an occupant JID is bounced: the packet itself is
            // readdressed from the room back to the sender, gets a modify bad-request error and is
            // sent at once. A send failure is ignored, and the transaction stops as failed.
            if (recipient.hasResource()) { // not valid for groupchat
                packet.setTo(session.getJID());
                packet.setFrom(group.getJID());
                PacketError error = sdf.createPacketError(PacketError.MODIFY,
                        "bad-request");
                error.setText("use type=chat for side chats.");
                packet.add(error);
                try {
                    session.sendNow(packet);
                }
                catch (StreamException e) {
                    // ignore
                }
                if (transaction != null) {
                    transaction.stop(false);
                }
            }
            else { // broadcast to room
                try {
                    // A false result from addMessage means the sender may not speak in the room,
                    // answered with forbidden. Accepted messages are archived only when they
                    // contain a body element, with the sender's bare JID recorded as originator.
                    if(!group.addMessage(session, packet)) {
                        session.sendError(packet, PacketError.CANCEL, "forbidden",
                                "not allowed to participate this room",
                                group.getJID(), session.getJID(), null, transaction);
                    } else {
                        if (_archive.enabled() && !packet.listElements("body").isEmpty()) {
                            XMPPMessage message = new XMPPMessage(session.getDataFactory(), (Message) packet);
                            message.setOriginator(session.getJID().toBareJID().toString());
                            _archive.onConferenceMessage(group.getJID().toString(), message);
                        }
                        if (transaction != null) {
                           transaction.stop(true);
                        }
                    }
                } catch (Exception e) {
                    session.sendError(packet, PacketError.CANCEL,
                        "internal-server-error", e.toString(),
                        group.getJID(), session.getJID(), null, transaction);
                }
            }
        }
        else if (Message.CHAT.equals(packet.getType())) {
            // For a private chat, the resource of the room JID is the target nickname. The packet
            // is readdressed to that occupant's real JID before the room decides whether the
            // sender may send it.
            packet.setTo(group.getMemberJID(recipient.getResource()));

            try {
                if (!group.addMessage(session, packet, recipient.getResource())) {
                    session.sendError(packet, PacketError.CANCEL, "not-allowed",
                                              "not allowed to participate this room",
                                              group.getJID(), session.getJID(), null, transaction);
                } else {
                    if (transaction != null) {
                       transaction.stop(true);
                    }
                }
            }
            catch (Exception e) {
                Log.printStackTrace(e);
                session.sendError(packet, PacketError.CANCEL,
                    "internal-server-error", e.toString(),
                    group.getJID(), session.getJID(), null);
                // An exception here stops the transaction as failed, since this sendError call is
                // not given it.
                if (transaction != null)
                    transaction.stop(false);
            }
        }
        else if (packet.getFirstElement(null, IBBHandler.NAMESPACE) != null) {
            // IBB packet
            if (IMPolicyManager.canTransferFiles(session.getUser())) {
                // Reached when any child carries the IBB namespace, whatever its element name; the
                // data is handled only if the sender may transfer files.
                NMS.get().getClientPacketDispatcher().getIBBHandler().
                    processMessage(session, packet, null);
                if (transaction != null) {
                    transaction.stop(true);
                }
            } else {
                session.sendError(packet, PacketError.AUTH,
                    "not-authorized", "Not Authorized to transfer files",
                    group.getJID(), session.getJID(), null, transaction);
            }
        }
        else {
            // For other message types, every invite and decline child inside each #user x
            // extension is processed with the old conference extension enabled. Each one rewrites
            // this same packet.
            Iterator i = packet.listElements(NSI_USER).iterator();
            while (i.hasNext()) {
                StreamElement ext = (StreamElement) i.next();
                Log.debug("[GroupChat:" + group.getJID() + "] MUC extension: " +
                          ext);
                Iterator j = ext.listElements().iterator();
                while (j.hasNext()) {
                    StreamElement e = (StreamElement) j.next();
                    Log.debug("[GroupChat:" + group.getJID() +
                              "] type=normal element=" + e);
                    if (e.getLocalName().equals("invite")) {
                        processInvite(session, packet, e, group, true);
                    }
                    else if (e.getLocalName().equals("decline")) {
                        processDecline(session, packet, e, group, true);
                    }
                }
            }
            // backdoor to change subject if not allowed to send ordinary messages
            List le = packet.listElements("subject");
            // Only the first subject element is passed to the room. A false result means the
            // sender lacks the right, answered with not-allowed; a stream failure becomes
            // internal-server-error.
            if (le != null && le.size() > 0) {
                StreamElement subjectElement = (StreamElement) le.get(0);
                try {
                    if (!group.setSubject(session, packet, subjectElement)) {
                        session.sendError(packet, PacketError.CANCEL,
                                          "not-allowed",
                                          "not allowed to change subject in this room",
                                          group.getJID(), session.getJID(), null);
                    }
                }
                catch (StreamException se) {
                    session.sendError(packet, PacketError.CANCEL,
                                      "internal-server-error",
                                      se.getMessage(),
                                      group.getJID(), session.getJID(), null);
                }
            }
            // Reached whatever happened with invites and the subject, so this branch always
            // records success.
            if (transaction != null) {
                transaction.stop(true);
            }
        }
    }


    /**
     * Handles admin IQs on a room. Checks run in order: packet validation, room existence (memory
     * only), the management right for persistent rooms, then admin rights for the user's UID. A
     * set applies each item through setMemberRole and stops at the first refusal or error. A get
     * gathers what queryItems returns for each child into one admin query result.
     */
    protected void processAdminRequest(StreamEndPoint session, Packet packet) {
        StreamDataFactory sdf = session.getDataFactory();
        String errorText = null;
        PacketError.Type errorType = null;

        if (!session.validate(packet)) {
            return;
        }
        GroupChat group = getGroupChat(packet.getTo().toBareJID());
        if (group == null) { // does not exist
            session.sendError(packet, PacketError.CANCEL,
                              "item-not-found",
                              "GroupChat " + packet.getTo() + " not found");
            return;
        }
        if(group.isPersistent() && !IMPolicyManager.canManageConferenceRooms(session.getUser())) {
            session.sendError(packet, PacketError.AUTH,
                "not-authorized", "Not authorized to manage the conferences");
            return;
        }
        if (!group.isAdmin(session.getUser().getUID())) { // must be an admin
            session.sendError(packet, PacketError.CANCEL,
                              "forbidden",
                              "Need administrative rights to do this");
            return;
        }

        List queryNodes = packet.listElements("query");
        StreamElement query = (StreamElement) queryNodes.get(0);
        // Items are applied one at a time and echoed in the result. On the first refusal the
        // refused item is added to the reply and not-allowed is sent, while earlier items stay
        // applied; with three items where the second is refused, the first change remains and the
        // third is never tried.
        if (packet.getType().equals(InfoQuery.SET)) {
            StreamElement responseQuery = sdf.createElementNode(NSI_ADMIN);
            Iterator j = query.listElements("item").iterator();
            while (j.hasNext()) {
                StreamElement itemElement = (StreamElement) j.next();
                try {
                    if (!group.setMemberRole(session, itemElement)) {
                        responseQuery.add(itemElement);
                        session.sendError(packet, PacketError.CANCEL,
                                          "not-allowed",
                                          "Insufficient rights to this resource",
                                          group.getJID(), null, responseQuery);
                        return;
                    }
                    responseQuery.add(itemElement);
                }
                catch (Exception e) {
                    Log.printStackTrace(e);
                    // An exception on an item also stops the loop, and it is reported as a modify
                    // bad-request with the exception text.
                    session.sendError(packet, PacketError.MODIFY,
                                      "bad-request", e.toString());
                    return;
                }
            }
            // The result goes from the room JID back to the requester and lists every item that
            // was applied.
            session.sendResult(packet, responseQuery, group.getJID(),
                               packet.getFrom());
        }
        else if (packet.getType().equals(InfoQuery.GET)) {
            try {
                StreamElement responseQuery = sdf.createElementNode(NSI_ADMIN);
                Iterator i = query.listElements().iterator();
                while (i.hasNext()) {
                    StreamElement item = (StreamElement) i.next();
                    // Each child of the query, whatever its name, is used as a pattern to look up
                    // matching room items.
                    group.queryItems(session, responseQuery, item);
                }
                session.sendResult(packet, responseQuery, group.getJID(),
                                   packet.getFrom());
            }
            catch (Exception e) {
                Log.printStackTrace(e);
                session.sendError(packet, PacketError.MODIFY, "bad-request",
                                  "Invalid request");
            }
        } else {
            // Any other IQ type, such as result or error, gets bad-request.
            session.sendError(packet, PacketError.MODIFY, "bad-request",
                "IQ request types are set or get, period.");
        }
    }


    /**
     * Handles owner IQs on a room: destroying it, saving a submitted configuration form, updating
     * affiliations, or reading configuration and items. Only an owner by UID gets past the checks.
     * For a set, outcomes are collected in the three error variables and this method then sends
     * one final result or error.
     */
    protected void processOwnerRequest(StreamEndPoint session, Packet packet) {
        StreamDataFactory sdf = session.getDataFactory();
        String errorText = null;
        PacketError.Type errorType = null;
        String errorCondition = null;

        if (!session.validate(packet)) {
            return;
        }
        GroupChat group = getGroupChat(packet.getTo().toBareJID());
        if (group == null) { // does not exist
            session.sendError(packet, PacketError.CANCEL,
                              "item-not-found",
                              "GroupChat " + packet.getTo() + " not found");
            return;
        }

        if (!group.isOwner(session.getUser().getUID())) { // must be an owner
            session.sendError(packet, PacketError.CANCEL,
                              "forbidden",
                              "Only a conference owner can do this");
            return;
        }

        // handle request
        List queryNodes = packet.listElements("query");
        StreamElement query = (StreamElement) queryNodes.get(0);
        StreamElement responseQuery = null;
        if (packet.getType().equals(InfoQuery.SET)) {
            // modify configuration
            try {
                List destroyElements = query.listElements("destroy");
                // A destroy child takes priority over any form. For a persistent room the stored
                // copy is deleted first, which needs the management right; without that right the
                // room stays alive and not-authorized is returned. Temporary rooms need only
                // ownership.
                if (!destroyElements.isEmpty()) {
                    if(group.isPersistent()) {
                        if(!IMPolicyManager.canManageConferenceRooms(session.getUser())) {
                            errorType = PacketError.AUTH;
                            errorText = "Not authorized to manage conference rooms.";
                            errorCondition = "not-authorized";
                        }
                        else
                            storageProvider.destroy(group.getJID().toString());
                    }
                    if(errorType == null) {
                        // After the room handles its own destroy, it is dropped from the shared
                        // table under the packet's to address, and the archive is told the room
                        // closed.
                        group.destroy(session,
                            (StreamElement) destroyElements.get(0));
                        String sGroupJID = packet.getTo().toString();
                        groups.remove(sGroupJID);
                        if (_archive.enabled()) {
                            _archive.onClose(sGroupJID, session.getUser().getUID());
                        }
                    }
                } else {
                    // With no destroy child, exactly one data form means configuration, zero forms
                    // means an affiliation list handled as in the admin namespace, and more than
                    // one gives bad-request.
                    List l = query.listElements(XDataForm.NAME);
                    if (l.size() == 1) {
                        XDataForm form = (XDataForm) l.get(0);
                        Iterator i = form.listItems().iterator();
                        while (i.hasNext()) {
                            XDataField field = (XDataField) i.next();
                        }
                        // A form is acted on only when it asks for persistence: with the
                        // management right the room is created in storage and the form is saved. A
                        // form without persistence leaves the room and storage unchanged and still
                        // gets a result.
                        if (isPersistent(form)) {
                            if(!IMPolicyManager.canManageConferenceRooms(session.getUser())) {
                                errorType = PacketError.AUTH;
                                errorText = "Not authorized to manage conference rooms.";
                                errorCondition = "not-authorized";
                            }
                            else { // have permission to store persistent rooms
                                storageProvider.create(group.getJID().toString());
                                group.saveConfiguration(form);
                            }
                        }

                    } else if(l.size() == 0) {
                        // muc/owners/affiliations
                        // Same as user/admin/affiliations
                        try {
                            // updateAffiliations returning false is reported as the owner trying
                            // to drop their own owner privilege; an exception from it becomes
                            // internal-server-error.
                            if(!group.updateAffiliations(session, query)) {
                                errorType = PacketError.AUTH;
                                errorText = "You cannot remove your owner privilege";
                                errorCondition = "not-authorized";
                            }
                        } catch(Exception e) {
                            errorType = PacketError.CANCEL;
                            errorCondition = "internal-server-error";
                            errorText = e.getMessage();
                        }
                    } else {
                        errorType = PacketError.MODIFY;
                        errorText = "Missing or too many x elements.";
                        errorCondition = "bad-request";
                    }
                }
            }
            catch (Exception e) {
                // Any other exception from destroy, storage or form handling becomes a cancel
                // internal-server-error with the exception message.
                Log.printStackTrace(e);
                errorType = PacketError.CANCEL;
                errorCondition = "internal-server-error";
                errorText = e.getMessage();
            }
            if(errorType == null) {
                session.sendResult(packet);
            } else {
                session.sendError(packet, errorType, errorCondition, errorText);
            }
      }
      else if (packet.getType().equals(InfoQuery.GET)) {
          // A query with children is answered through queryItems for each child. An empty query
          // returns the room's current configuration instead.
          responseQuery = sdf.createElementNode(NSI_OWNER);
          try {
              if (query.listElements().size() > 0) {
                  Iterator i = query.listElements().iterator();
                  while (i.hasNext()) {
                      StreamElement item = (StreamElement) i.next();
                      group.queryItems(session, responseQuery, item);
                  }
              } else {
                  responseQuery.add(group.getConfiguration());
              }
          } catch (Exception e) {
              Log.printStackTrace(e);
              errorType = PacketError.CANCEL;
              errorText = e.getMessage();
              errorCondition = "internal-server-error";
          }

          if(errorType == null) {
              session.sendResult(packet, responseQuery, group.getJID(), packet.getFrom());
          } else {
              session.sendError(packet, errorType, errorCondition, errorText);
          }
      } else {
          session.sendError(packet, PacketError.MODIFY, "bad-request",
                            "IQ request types are set or get, period.");
      }
      return;
    }
    /**
     * Turns an invite inside a room message into a message from the room to the invitee. If the
     * sender lacks the invite right, an error is sent but the invite still goes ahead. An outcast
     * or an invitee already present is skipped with only a log line. The packet is readdressed in
     * place, delivered only when the invitee is a local user, and then archived if archiving is
     * on.
     */
    void processInvite(StreamEndPoint session, Packet packet, StreamElement inviteElement,
                       GroupChat group, boolean addJabberIQConference) {
        StreamDataFactory sdf = session.getDataFactory();

        // who to?
        String to = inviteElement.getAttributeValue("to");
        JID toJID = new JID(to);
        Log.debug("[GroupChat:" + group.getJID() + "] invite from " +
                  session.getJID() + " to " + toJID);

        if(!IMPolicyManager.canInvite(session.getUser())) { // notify, but allow
            session.sendError(packet, PacketError.AUTH,
                    "not-authorized", "Not authorized to invite other user");
        } else {
            Log.debug(session.getUser().getJID() + " has permission to invite");
        }

        // must not be outcast
        if (group.isOutcast(toJID.toBareJID())) {
            Log.info("[GroupChat:" + group.getJID() + "] failed attempt to invite an outcast: " +
                      toJID);
            return;
        }

        // must not be already present
        if (group.hasMember(null, toJID)) {
            Log.info("[GroupChat:" + group.getJID() + "] inviting already present: " +
                      toJID);
            return;
        }
        // These loops only log the reason elements at debug level, before and after rewriting, and
        // change nothing.
        Iterator i = inviteElement.listElements("reason").iterator();
        while (i.hasNext()) {
            StreamElement reasonElement = (StreamElement) i.next();
            Log.debug("[GroupChat:" + group.getJID() +
                      "] invite reason (before) " + reasonElement);
            List t = (List) reasonElement.listText();
            if(t != null && t.size() > 0) {
                Log.debug("[GroupChat:" + group.getJID() +
                           "] invite reason (before) " + ((StreamText)t.get(0)).getValue());
            }
        }
        // add jabber:iq:conference extension
        if (addJabberIQConference) {
            // For the old conference namespace, the first text node of each reason becomes text
            // inside a new x element added to the packet. The text nodes are taken from a clone of
            // the invite element, not from the invite itself.
            StreamElement ext = sdf.createElementNode(new NSI("x",
                NAMESPACE_CONFERENCE));
            Iterator iter = ( (StreamElement) ( (StreamObject) inviteElement).clone()).listElements(
                "reason").iterator();
            while (iter.hasNext()) {
                StreamElement reasonElement = (StreamElement) iter.next();
                List t = (List) reasonElement.listText();
                if(t != null && t.size() > 0) {
                    ext.add((StreamText)t.get(0));
                }
            }
            packet.add(ext);
        }
        // Addresses are set on the caller's packet, so a later invite or decline in the same
        // message readdresses it again.
        packet.setTo(toJID);
        packet.setFrom(group.getJID());
        // The invite now names the inviting user by bare JID, and its to attribute is cleared
        // because the packet itself is addressed to the invitee.
        inviteElement.setAttributeValue("from", session.getJID().toBareJID().toString());
        inviteElement.setAttributeValue("to", null);

        i = inviteElement.listElements("reason").iterator();
        while (i.hasNext()) {
            StreamElement reasonElement = (StreamElement) i.next();
            Log.debug("[GroupChat:" + group.getJID() +
                      "] invite reason (after) " + reasonElement);
            List t = (List) reasonElement.listText();
            if(t != null && t.size() > 0) {
                Log.debug("[GroupChat:" + group.getJID() +
                           "] invite reason (after) " + ((StreamText)t.get(0)).getValue());
            }
        }
        BaseUser u;
        try {
            // A RealmException while looking up the invitee ends the invite with no delivery and
            // no archiving. A non-local invitee gets nothing sent here, but the invite is still
            // archived.
            u = getUser(toJID.toBareJID());
        } catch (RealmException re) {
            // bad things should not prevent muc to be operational
            Log.printStackTrace(re);
            return;
        }
        try {
            if (u != null) { // destination is local
                u.send(packet);
            }
            if (_archive.enabled()) {
                _archive.onInvite(group.getJID().toString(), new XMPPMessage(session.getDataFactory(), (Message) packet));
            }
        }
        catch (StreamException se) {
            Log.printStackTrace(se);
        }
        catch (CollaborationException ce) {
            Log.printStackTrace(ce);
        }
    }

    /**
     * Counterpart of processInvite for a decline. It readdresses the packet from the room to the
     * decline's to target, stamps the decliner's bare JID as from, and delivers only to a local
     * user. There is no policy, outcast or membership check, and send failures are ignored.
     */
    void processDecline(StreamEndPoint session, Packet packet, StreamElement declineElement,
                        GroupChat group, boolean addJabberIQConference) {

        String to = declineElement.getAttributeValue("to");
        BaseUser u;
        try {
            u = getUser(new JID(to).toBareJID());
        } catch (RealmException re) {
            // bad things should not prevent muc to be operational
            Log.printStackTrace(re);
            return;
        }

        packet.setTo(new JID(to));
        packet.setFrom(group.getJID());
        declineElement.setAttributeValue("from", session.getJID().toBareJID().toString());
        declineElement.setAttributeValue("to", null);
        try {
            if (u != null) { // destination is local
                u.send(packet);
            }
        }
        catch (StreamException se) {}
    }

    /**
     * Looks up only rooms already in the shared table, keyed by the JID's string form; nothing is
     * loaded.
     */
    GroupChat getGroupChat(JID jid) {
        return getGroupChat(jid.toString());
    }

    GroupChat getGroupChat(String address) {
        return (GroupChat) groups.get(address);
    }

    /**
     * Adds lazy loading. When the table misses, the storage provider is searched and only a unique
     * match is loaded; users that are not LocalUser also search the default domain. Zero or
     * several matches return null, so in handleChatPresence two stored rooms matching one name
     * lead to a temporary room being created instead.
     */
    GroupChat getGroupChat(String address, StreamEndPoint session) {
        GroupChat g = (GroupChat) groups.get(address);
        if (g == null) { // not yet loaded
            boolean searchDefaultDomain = !(session.getUser() instanceof LocalUser);

            String[] id = this.storageProvider.search(session.getUser(), address, searchDefaultDomain);
            if (id == null || id.length == 0) {
                // non-existent
                Log.debug("[GroupChat] not found " + address);
            }
            else if (id.length == 1) {
                g = loadGroupChat(id[0], session);
            }
            else {
                // multiple rooms with the same name are not resolved
                Log.debug("[GroupChat] more than one match for " + address);
            }
        }
        return g;
    }

    /**
     * Calls on this handler run one at a time, so two loads of the same address through it produce
     * one room. A room whose initialize throws is not stored and null is returned; each room that
     * is stored is also reported to the archive.
     */
    synchronized GroupChat loadGroupChat(String address,
                              StreamEndPoint session) {
         GroupChat g = (GroupChat) groups.get(address);
        if (g == null) {
            g = new GroupChat(this, address);
            try {
                g.initialize(session);
                groups.put(address, g);
                if (_archive.enabled()) {
                    _archive.onSetup(address, session.getUser().getUID());
                }
            }
            catch (Exception e) {
                Log.printStackTrace(e);
                g = null;
            }
        }
        return g;
    }

    /**
     * Empties the table shared by every handler instance; rooms are neither destroyed nor removed
     * from storage.
     */
    protected void clear() {
        groups.clear();
    }

    // Discoverable interface

    public PacketError.Type fillInfo(DiscoInfoQuery query,
                                     JID jid,
                                     String node,
                                     StreamEndPoint session) {
        // For a room JID (one with a node part), lists the conference identity and features.
        // Temporary rooms are marked hidden and non-anonymous. Persistent rooms are marked public,
        // and getDefaultAccess adds muc_membersonly for 1, muc_moderated for 2, and open and
        // unmoderated for anything else. A room not in memory gives a cancel error. For the
        // service JID only the identity and base namespace are listed, and a null return means
        // success.
        if (jid.hasNode()) {
            GroupChat g = (GroupChat) groups.get(jid.toString());
            if (g == null) { // room does not exist
                Log.warning("Unknown public conference: " + jid);
                return PacketError.CANCEL;
            }
            query.addIdentity("conference", "text", getName());
            query.addFeature(NAMESPACE);
            if (!g.isPersistent()) {
                query.addFeature("muc_temporary");
                query.addFeature("muc_hidden");
                query.addFeature("muc_nonanonymous");
            }
            else {
                query.addFeature("muc_persistent");
                query.addFeature("muc_public");
                switch (g.getDefaultAccess()) {
                    case 1:
                        query.addFeature("muc_membersonly");
                        break;
                    case 2:
                        query.addFeature("muc_moderated");
                        break;
                    default:
                        query.addFeature("muc_open");
                        query.addFeature("muc_unmoderated");
                        break;
                }
            }
            // Room-specific details from the room are appended after the features.
            query.add(g.getRoomInfo(session));
        }
        else { //http://jabber.org/protocol/disco#info
            query.addIdentity("conference", "text", getName());
            query.addFeature(NAMESPACE);
        }
        return null;
    }

    /**
     * Lists disco items. A node written as {param:value} becomes a filter. For a room JID, that
     * room's items matching the pattern are listed. For the service JID, the storage provider is
     * searched and each matching room is loaded; it is listed if it passes the filter or, when
     * there is no filter, if the requester is not an outcast.
     */
    public PacketError.Type fillItems(DiscoItemsQuery query,
                                      JID jid,
                                      String node,
                                      StreamEndPoint session) {
        StreamDataFactory sdf = session.getDataFactory();
        JID bareJID = session.getJID().toBareJID();
        String param = null;
        String value = null;
        if (node != null && node.length() > 0 && node.charAt(0) == '{') {
            // Drops the first and last characters, so "{role:moderator}" becomes "role:moderator",
            // giving param role and value moderator. A colon at position 0, as in "{:owner}",
            // gives no filter.
            String rule = node.substring(0, node.length() - 1).substring(1);
            int colon = rule.indexOf(':');
            if (colon > 0) {
                param = rule.substring(0, colon);
                value = rule.substring(colon+1);
            }
        }
        if (jid.hasNode()) { //http://jabber.org/protocol/disco#items?node="http://jabber.org/protocol/muc#item"
            GroupChat g = getGroupChat(jid.toString());
            if (g != null) {
                Log.debug("[GroupChat] retrieving elements for " + jid);
                StreamElement pattern = sdf.createElementNode(NSI_ITEM);
                // Without a filter the pattern is a bare item element; with one, the param
                // attribute is set to the value.
                if (param!=null)
                    pattern.setAttributeValue(param, value);
                g.queryItems(session, query, pattern);
            }
        } else { //http://jabber.org/protocol/disco#items?node=<string>
            boolean searchDefaultDomain = !(session.getUser() instanceof LocalUser);
            // The raw node string, braces included, is the search term; a null search result lists
            // nothing and still reports success.
            String[] id = this.storageProvider.search(session.getUser(), node, searchDefaultDomain);
            if (id == null)
                return null;
            Log.debug("[GroupChat] search returned " + id.length + " room(s)");
            for (int i=0; i<id.length; i++) {
                GroupChat g = loadGroupChat(id[i], session);
                if (g != null) {
                    // With a filter, a requester who holds an affiliation in the room is listed
                    // when their attribute value appears as a substring of value, so value
                    // "owner,admin" matches attr "admin". A requester with no affiliation is
                    // listed when the value maps to the room's default access.
                    if(param != null && value != null) {
                        StreamElement item = g.getAffiliation(bareJID.toString());
                        if (item != null) {
                            String attr = item.getAttributeValue(param);
                            if (attr != null && value.indexOf(attr) >= 0) {
                                query.addItem(g.getJID(), null, g.getName());
                            }
                        } else if (g.affiliation2access(value) == g.getDefaultAccess()) {
                            query.addItem(g.getJID(), null, g.getName());
                        }
                    } else if (!g.isOutcast(bareJID)) { // respect privacy
                        query.addItem(g.getJID(), null, g.getName());
                    }
                }
            }
        }
        return null;
    }

    public PacketError.Type updateItems(DiscoItemsQuery query,
                                        JID jid,
                                        StreamEndPoint session) {
        // Changing disco items is not supported; the answer is always a modify error type.
        return PacketError.MODIFY;
    }

    public String getName() {
        return "Multi User Conference Service";
    }

    public PacketError.Type fillAgentInfo(StreamElement agentElement,
                                          StreamEndPoint session) {
        // Describes the service in the older agent format: an empty groupchat element and a
        // service element with the text public.
        StreamDataFactory sdf = session.getDataFactory();
        agentElement.add(sdf.createElementNode(new NSI("groupchat", null),
                                               null));
        StreamElement service = sdf.createElementNode(new NSI("service", null),
                null);
        service.add(sdf.createText("public"));
        agentElement.add(service);
        return null;
    }

    public String[] getNamespaces() {
        // A new array on each call listing the five namespaces this handler answers; the roominfo
        // and roomconfig namespaces are not among them.
        String[] ns = {NAMESPACE, NAMESPACE_USER, NAMESPACE_ADMIN,
                      NAMESPACE_OWNER, NAMESPACE_CONFERENCE};
        return ns;
    }

    //XMPP/Jabber
    public PacketError.Type fillBrowseInfo(JID jid, StreamElement query,
                                           StreamEndPoint session) {
        // Adds nothing to browse results and reports success.
        return null;
    }

    public String getCategory() {
        return "conference";
    }

    public String getType() {
        return "private";
    }

    /**
     * The room leaves the shared table first and, if it is persistent, storage afterwards. A
     * storage failure is only logged, and by then the room is already gone from memory.
     */
    protected void remove(GroupChat group) {
        String id = group.getJID().toString();
        groups.remove(id);
        Log.debug("[GroupChat:" + group.getJID() + "] removed");
        try {
            if(group.isPersistent())
                storageProvider.destroy(id);
        } catch (Exception ex) {
            Log.printStackTrace(ex);
        }
    }

    /**
     * Cached default configuration form, shared by all sessions once the first caller builds it.
     */
    static XDataForm _defaultConfigForm;

    protected static XDataForm getDefaultConfigForm(StreamEndPoint session) {
        StreamDataFactory sdf = session.getDataFactory();
        return getDefaultConfigForm(sdf);
    }

    protected static XDataForm getDefaultConfigForm(StreamDataFactory sdf) {
        // Built on the first call with whatever data factory is passed then; later calls return
        // the same instance whatever factory they pass. It has a hidden FORM_TYPE set to the
        // roomconfig namespace plus four boolean fields, all "0".
        if (_defaultConfigForm == null) {
            _defaultConfigForm = (XDataForm)
            sdf.createElementNode(XDataForm.NAME, XDataForm.class);
            _defaultConfigForm.setType(XDataForm.FORM);
            XDataField formType = _defaultConfigForm.addField("FORM_TYPE", XDataField.HIDDEN);
            formType.setValue(NAMESPACE_ROOMCONFIG);

            XDataField persist = _defaultConfigForm.addField("muc#roomconfig_persistentroom", XDataField.BOOLEAN);
            persist.setValue("0");

            XDataField moderated = _defaultConfigForm.addField("muc#roomconfig_moderatedroom", XDataField.BOOLEAN);
            moderated.setValue("0");

            XDataField restricted = _defaultConfigForm.addField("muc#roomconfig_membersonly", XDataField.BOOLEAN);
            restricted.setValue("0");

            XDataField changesubject = _defaultConfigForm.addField("muc#roomconfig_changesubject", XDataField.BOOLEAN);
            changesubject.setValue("0");
        }
        return _defaultConfigForm;
    }

    // These methods tell whether a boolean field of a room configuration
    // form is set to "1"; a missing field counts as not set

    static boolean isPersistent(XDataForm form) {
        XDataField f = form.getField("muc#roomconfig_persistentroom");
        String bs = form.getFieldValue("muc#roomconfig_persistentroom");
        // The raw value is logged at debug level. A value such as "true" counts as not persistent,
        // because only the exact string "1" does.
        Log.debug("muc#roomconfig_persistentroom=[" + bs + "]");

        return (bs!= null && bs.equals("1"));
    }

    static boolean isModerated(XDataForm form) {
        String bs = form.getFieldValue("muc#roomconfig_moderatedroom");
        return (bs != null && bs.equals("1"));
    }

    static boolean isRestricted(XDataForm form) {
        String bs = form.getFieldValue("muc#roomconfig_membersonly");
        return (bs != null && bs.equals("1"));
    }

    static boolean canChangeSubject(XDataForm form) {
        String bs = form.getFieldValue("muc#roomconfig_changesubject");
        return (bs != null && bs.equals("1"));
    }

    /**
     * Converts a configuration element into a new data form. The form always starts with its own
     * hidden FORM_TYPE, and an incoming FORM_TYPE is skipped. Field names beginning muc#owner_ are
     * renamed, so muc#owner_moderatedroom becomes muc#roomconfig_moderatedroom. Children that are
     * not field elements are ignored.
     */
    protected static XDataForm buildConfigForm(StreamEndPoint session, StreamElement c) {
        StreamDataFactory sdf = session.getDataFactory();
        XDataForm form = (XDataForm)
        sdf.createElementNode(XDataForm.NAME, XDataForm.class);
        form.setType(XDataForm.FORM);
        // required
        XDataField formType = form.addField("FORM_TYPE", XDataField.HIDDEN);
        formType.setValue(NAMESPACE_ROOMCONFIG);

        Iterator i = c.listElements().iterator();
        while (i.hasNext()) {
            StreamElement elem = (StreamElement) i.next();
            if (elem.getLocalName().equals("field")) {
                String var = elem.getAttributeValue("var");
                if (var.equals("FORM_TYPE")) { // skip
                    continue;
                }
                if (var.startsWith("muc#owner_")) { // adjust name
                    var = StringUtility.substitute(var, "muc#owner_",
                                                   "muc#roomconfig_");
                }
                // Every field is typed boolean whatever its original type, and only its var
                // attribute is read.
                XDataField f = form.addField(var, XDataField.BOOLEAN);
                Iterator j = elem.listElements().iterator();
                while (j.hasNext()) {
                    // Each child of the source field, such as a value element, is added to the new
                    // field as it is.
                    f.add((StreamElement) j.next());
                }
            }
        }
        return form;
    }
}
