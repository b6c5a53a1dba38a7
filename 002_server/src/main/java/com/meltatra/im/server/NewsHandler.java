/*
 * Serves XMPP publish-subscribe requests for news channels: handle checks that the user may access
 * news, then passes the request to a handler chosen by the first recognized child of the pubsub
 * element. Each handler turns the requested node name plus the session's domain into a channel JID
 * with encode and finds the channel through getNewsChannel. It then checks a numeric access level
 * from the channel and, for owner operations, IMPolicyManager, and replies with a result or an
 * error stanza. Channels are cached in the topics table and loaded on demand from one
 * NewsStorageProvider shared by all handlers. Each user's news roster is kept in step through the
 * RosterHandler, and the Discoverable methods expose the service and its channels to service
 * discovery.
 */
package com.meltatra.im.server;

import com.sun.im.provider.NewsStorageProvider;
import com.sun.im.provider.RealmException;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.xmpp.XMPPNewsMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;
import org.jabberstudio.jso.x.pubsub.PubSubEntityElement;
import org.jabberstudio.jso.x.pubsub.PubSubEvent;
import org.jabberstudio.jso.x.pubsub.PubSubItems;
import org.jabberstudio.jso.x.pubsub.PubSubQuery;
import org.jabberstudio.jso.x.xdata.XDataForm;
import org.xml.sax.SAXException;

/**
 * This class is used for handling pubsub roster stanzas from a client.
 * 
 */
public class NewsHandler extends AbstractHandler implements Discoverable {
    /**
     * Receives every news-roster change made here, so a user's list of channel affiliations and
     * subscriptions follows creates, subscribes, unsubscribes and affiliation changes; it is set
     * once by the constructor.
     */
    private RosterHandler _rosterHandler;

    protected static String NAMESPACE_CONFERENCE = "jabber:iq:conference";
    protected static String NAMESPACE = "http://jabber.org/protocol/pubsub";
    /**
     * The owner and event namespaces are NAMESPACE with the #owner and #event suffixes;
     * configuration requests are read from the owner namespace.
     */
    protected static String NAMESPACE_OWNER = NAMESPACE + "#owner";
    protected static String NAMESPACE_EVENT = NAMESPACE + "#event";
    /**
     * Identifies the pubsub element by local name and plain namespace; most handlers locate the
     * request payload with it.
     */
    public static final NSI NSI_PUBSUB = new NSI("pubsub", NAMESPACE);
    public static final NSI NSI_PUBSUB_OWNER = new NSI("pubsub",
            NAMESPACE_OWNER);

    /**
     * Added by encode in front of a domain that lacks it, so example.com becomes
     * pubsub.example.com; getNewsChannel also puts it in front of the server name.
     */
    public static final String NEWS_SERVICEPREFIX = "pubsub.";

    /**
     * Set by calling getStorageProvider while fields are initialized, before the constructor body
     * runs; if building the provider throws, the failure is only logged and the field stays null.
     */
    private NewsStorageProvider _storage = getStorageProvider();
    // hash table of all the topic objects in the server
    Hashtable topics = new Hashtable();

    /**
     * Creates the storage provider lazily and returns the stored one on later calls. When
     * NMS.getPropStore returns 1 an LDAPNewsStorage is built, and any other value gives a
     * FileNewsStorage. A construction exception is logged and null is returned, so a later call
     * tries again.
     */
    protected NewsStorageProvider getStorageProvider() {
        if (_storage == null) {
            try {
                // find out which storage to use
                if (NMS.getPropStore() == 1) {
                    _storage = new LDAPNewsStorage();
                } else {
                    _storage = new FileNewsStorage();
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
                Log.debug("[NewsHandler] failed to load storage provider: " + e);
            }
        }
        return _storage;
    }

    /**
     * Only the roster handler is stored here; the storage provider has already been chosen by the
     * field initializer.
     */
    public NewsHandler(RosterHandler rosterHandler) {
        _rosterHandler = rosterHandler;
    }

    /**
     * Test whether a packet is a pubsub request
     * 
     * @param packet
     * 
     * @returns true if is a pubsub request false otherwise
     */
    public boolean isPubSubPacket(Packet packet) {
        // Accepts packets that carry an extension in either the plain pubsub namespace or the
        // owner namespace; the event namespace is not matched.
        Packet pkt = packet;
        if (pkt.getExtension(NAMESPACE) != null) {
            return true;
        }
        if (pkt.getExtension(NAMESPACE_OWNER) != null) {
            return true;
        }
        return false;
    }

    public void handle(StreamEndPoint ep, Packet packet) {
        // The endpoint is cast without a check, so only ClientSession endpoints may be passed in.
        ClientSession session = (ClientSession) ep;
        StreamElement pubsubElem;
        Log.debug("[NewsChannel#handle] processing ");

        // The plain pubsub element is preferred. The owner-namespace element is used only when
        // there is no plain one, and a packet with neither gets no reply.
        pubsubElem = packet.getFirstElement(NSI_PUBSUB);
        if (pubsubElem == null) {
            pubsubElem = packet.getFirstElement(new NSI("pubsub",
                    NAMESPACE_OWNER));
            if (pubsubElem == null) {
                Log.debug("PubSub is still null");
                return;
            }
        }
        // first determine that the user has permission to use news
        if (!IMPolicyManager.canAccessNews(session.getUser())) {
            // The news access check runs before any dispatch, so a user without news access gets
            // not-allowed for every request type, reads included.
            session.sendError(packet, PacketError.CANCEL, "not-allowed",
                    "not-authorized", packet.getTo(), packet.getFrom(),
                    packet.getFirstElement("pubsub"));
            return;
        }
        // Only the first matching child in this order is handled, so a pubsub element holding both
        // create and configure is treated as a create. Both the affililiations and affiliations
        // names lead to handleGetUserAffiliations, and an element with none of these children gets
        // no reply.
        if (pubsubElem.getFirstElement("create") != null) {
            handleCreateNewsChannel(session, packet);
        } else if (pubsubElem.getFirstElement("delete") != null) {
            handleDeleteNewsChannel(session, packet);
        } else if (pubsubElem.getFirstElement("subscribe") != null) {
            handleSubscribe(session, packet);
        } else if (pubsubElem.getFirstElement("unsubscribe") != null) {
            handleUnSubscribe(session, packet);
        } else if (pubsubElem.getFirstElement("publish") != null) {
            handleMessageAdded(session, packet);
        } else if (pubsubElem.getFirstElement("retract") != null) {
            handleMessageDeleted(session, packet);
        } else if (pubsubElem.getFirstElement("affililiations") != null) {
            handleGetUserAffiliations(session, packet);
        } else if (pubsubElem.getFirstElement("entities") != null) {
            handleNewsAffiliations(session, packet);
        } else if (pubsubElem.getFirstElement("items") != null) {
            handleGetMessages(session, packet);
        } else if (pubsubElem.getFirstElement("affiliations") != null) {
            handleGetUserAffiliations(session, packet);
        } else if (pubsubElem.getFirstElement("configure") != null) {
            handleNewsConfiguration(session, packet);
        }
    }

    /**
     * Creates the channel named by the create element's node attribute in the session's news
     * domain. An existing channel is rejected with conflict and a user without manage permission
     * with not-authorized. On success the channel is stored and cached, the creator is recorded as
     * owner in both the channel and the creator's news roster, and an empty result is sent.
     */
    public void handleCreateNewsChannel(ClientSession session, Packet packet) {
        String jid = null;
        NewsChannel nc = null;
        Log.debug("[NewsChannel#handleCreateNewsChannel] processing "
                + packet.toString());
        StreamElement pubSubElem;
        String nodeName, domain;

        pubSubElem = packet.getFirstElement(NSI_PUBSUB);
        nodeName = pubSubElem.getFirstElement("create").getAttributeValue(
                "node");
        domain = session.getJID().getDomain();
        jid = encode(nodeName, domain);

        try {
            // getNewsChannel returns null when the channel is neither cached nor in storage, and
            // only that case lets creation go ahead.
            nc = getNewsChannel(session, jid);
            if (nc != null) {
                Log.debug("[NewsChannel: " + nc.getUID()
                        + "] already exists");
                // return error as the topic already exists
                session.sendError(packet, PacketError.CANCEL, "conflict",
                        "conflict", packet.getTo(), packet.getFrom(),
                        packet.getFirstElement("pubsub"));
                return;
            }

            if (IMPolicyManager.canManageNews(session.getUser())) {
                // The storage entry is created first. The channel is then cached before initialize
                // runs, and the inner catch takes it out of the cache again if any later step
                // throws.
                nc = new NewsChannel(jid, _storage);
                try {
                    _storage.create(nc.getJID().toString());
                    topics.put(nc.getJID().toString(), nc);
                    Log.debug("initializing the channel");
                    nc.initialize(session);
                    
                     // Used only as a factory for the entity elements below; this query is never
                     // sent.
                     PubSubQuery pubsubquery = (PubSubQuery)
                             session.getDataFactory().createExtensionNode(
                             NSI_PUBSUB, PubSubQuery.class);

                    PubSubEntityElement entityElem = null;
                    // A null node gives the entity for the channel's own affiliation list: the
                    // creator's bare JID with affiliation owner and subscription none.
                    entityElem = pubsubquery
                            .createEntityElement(null,
                                    session.getJID().toBareJID()
                                            , "owner",
                                    "none");
                    // add the owner to the affiliations of the newschannel
                    Log.debug("updating the affiliation");
                    nc.updateAffiliation(session.getJID()
                            .toBareJID().toString(), entityElem, false, session);
                    Log.debug("updating the users news roster");
                    
                    PubSubEntityElement newEntityElem = pubsubquery
                            .createEntityElement(decode(jid),
                                    session.getJID().toBareJID(),
                                     "owner", "none");

                    // update the user's news roster
                    _rosterHandler.updateNewsRoster(session.getUser(),
                            newEntityElem, decode(jid), session, true);
                    
                    // The archive is told of the new channel only after the channel and the roster
                    // are set up; an exception here also rolls back the cache entry.
                    if (_archive.isNewsArchiveEnabled()) {
                        _archive.onSetup(nc.getUID(), session.getUser().getUID());
                    }
                } catch (Exception e) {
                    // Takes the half-built channel out of the cache and rethrows, so the outer
                    // catch answers with internal-server-error and no success result is sent.
                    Log.debug("[NewsChannel: " + nc.getUID()
                            + "] unable to initialize the channel: "
                            + e.getMessage());
                    Log.printStackTrace(e);
                    topics.remove(nc.getJID().toString());
                    throw e;
                }

                // send result to the user
                session.sendResult(packet, null, packet.getTo(), packet
                        .getFrom());
            } else {
                // Reached when the channel does not exist and the user lacks manage permission;
                // the error type is AUTH.
                Log.debug("[NewsChannel:" + jid + "] rejecting "
                        + session.getJID() + " does not have manage access");
                session.sendError(packet, PacketError.AUTH, "not-authorized",
                        "Not Authorized", packet.getTo(), packet.getFrom(),
                        packet.getFirstElement("pubsub"));
            }
        } catch (Exception e) {
            // Any exception from lookup, storage or setup ends here and becomes an
            // internal-server-error reply carrying the exception text.
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.CANCEL,
                    "internal-server-error", e.toString(), packet.getTo(),
                    packet.getFrom(), packet.getFirstElement(
                            "pubsub"));
        }
    }

    /**
     * Deletes the stored messages of a channel and keeps the channel itself. The channel must
     * exist and be persistent, and the user needs access level 14 or more plus manage permission.
     * Each failing check sends its own error and stops.
     */
    public void handlePurgeNewsChannel(ClientSession session, Packet packet) {
        NewsChannel nc = null;
        String jid = null;
        StreamElement pubSubElem;
        String nodeName, domain;

        pubSubElem = packet.getFirstElement(NSI_PUBSUB);
        nodeName = pubSubElem.getFirstElement("purge").getAttributeValue(
                "node");
        domain = session.getJID().getDomain();
        jid = encode(nodeName, domain);

        try {
            nc = getNewsChannel(session, jid);

            if (nc == null) {
                Log.debug("[NewsChannel: " + jid
                        + "] does not exists");
                session.sendError(packet, PacketError.CANCEL,
                        "item-not-found", "Node does not exist", packet
                                .getTo(), packet.getFrom(), packet
                                .getFirstElement("pubsub"));
                return;
            } else {
                // Non-persistent channels are refused with feature-not-implemented before any
                // permission check is made.
                if(!nc.isPersistent()){
                   Log.debug("[NewsChannel: " + nc.getUID()
                            + "] is not a persistent channel");
                   session.sendError(packet, PacketError.CANCEL,
                           "feature-not-implemented", "Not Implemented", packet
                                   .getTo(), packet.getFrom(), packet
                                   .getFirstElement("pubsub"));
                   return;
                }
            }
            // Both conditions must hold. The access level is asked for the requester's bare JID,
            // so every resource of one account gets the same answer.
            if (nc.getAccess(session.getJID().toBareJID(),session) >= 14
                    && IMPolicyManager.canManageNews(session.getUser())) {
                try {
                    nc.deleteMessages();
                    session.sendResult(packet, null, packet.getTo(), packet
                            .getFrom());
                } catch (Exception e) {
                    // Rethrowing hands the failure to the outer catch, which answers with
                    // internal-server-error.
                    throw e;
                }
            } else {
                Log.debug("[NewsChannel: " + nc.getUID() + "] "
                        + session.getJID()
                        + " does not permission to delete");
                session.sendError(packet, PacketError.AUTH, "not-authorized",
                        "Not Authorized", packet.getTo(), packet.getFrom(),
                        packet.getFirstElement("pubsub"));
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.CANCEL,
                    "internal-server-error", e.toString(), packet.getTo(),
                    packet.getFrom(), packet.getFirstElement(
                            "pubsub"));
        }
    }

    /**
     * Removes a channel entirely. After the existence check it requires manage permission and
     * access level 14 or more. It then lets the channel remove itself, drops it from the cache and
     * destroys its storage entry, all before replying.
     */
    public void handleDeleteNewsChannel(ClientSession session, Packet packet){
    	String jid = null;
        NewsChannel nc = null;        
        StreamElement pubSubElem;
        String nodeName, domain;

        pubSubElem = packet.getFirstElement(NSI_PUBSUB);
        nodeName = pubSubElem.getFirstElement("delete").getAttributeValue(
                "node");
        domain = session.getJID().getDomain();
        jid = encode(nodeName, domain);  

        try {
            nc = getNewsChannel(session, jid);
            if (nc == null) {
                Log.debug("[NewsChannel: " + jid +
                        "] does not exists");
                session.sendError(packet, PacketError.CANCEL,
                        "item-not-found", "Node does not exist", packet.getTo(),
                        packet.getFrom(), packet.getFirstElement("pubsub"));
                return;
            }
            // Manage permission is tested first, so getAccess is consulted only for users who may
            // manage news.
            if (IMPolicyManager.canManageNews(session.getUser())
                    && nc.getAccess(session.getJID().toBareJID(),session) >= 14) {
                Log.debug("removeNewsChannel getting invoked");
                // remove the news channel
                nc.removeNewsChannel(session,packet);
                // remove the newschannel from the memory
                topics.remove(nc.getJID().toString());
                
                // Storage is destroyed only after the channel has run its own removal and left the
                // cache. If destroy throws, no result is sent and the outer catch answers with
                // internal-server-error.
                _storage.destroy(nc.getJID().toString());
                // sent the result of indicating success
                session.sendResult(packet,null,packet.getTo(),packet.getFrom());
                // The archive hears of the close only after the success result has gone out.
                if (_archive.isNewsArchiveEnabled()) {
                    _archive.onClose(nc.getUID(), session.getUser().getUID());
                }
            } else {
                Log.debug("[NewsChannel: " + nc.getUID() + "] "
                        + session.getJID()
                        + " does not permission to delete");
                session.sendError(packet, PacketError.AUTH, "not-authorized",
                        "Not Authorized", packet.getTo(), packet.getFrom(),
                        packet.getFirstElement(PubSubQuery.NAME));
            }
        } catch (StreamException se) {
            // A StreamException is only logged here; no further reply is attempted.
            Log.debug("[NewsChannel: " + jid +
                    "] exception in sending the error" + se.getMessage());
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.debug("[NewsChannel: " + jid + "]"
                    + " error while removing news channel - " + 
                    e.toString());
            // Other failures, including those from removeNewsChannel, are answered with
            // internal-server-error.
            session.sendError(packet, 
                    PacketError.CANCEL,
                    "internal-server-error",e.toString(), 
                    packet.getTo(),packet.getFrom(),
                    packet.getFirstElement(PubSubQuery.NAME));
        }
    }
    /**
     * Subscribes the requester to a channel. The subscribe element's jid must have the same bare
     * JID as the session, and the requester needs access level 2 or more. Channels without
     * subscription approval add the subscriber at once and push existing items. Other channels
     * answer with a pending subscription.
     */
    public void handleSubscribe(ClientSession session, Packet packet) {
        StreamElement pubSubElem;
        String nodeName, domain, jid;
        NewsChannel nc = null;

        pubSubElem = packet.getFirstElement(PubSubQuery.NAME);
        nodeName = pubSubElem.getFirstElement("subscribe").getAttributeValue(
                "node");
        domain = session.getJID().getDomain();
        jid = encode(nodeName, domain);

        String subJid = pubSubElem.getFirstElement("subscribe")
                .getAttributeValue("jid");
        // Both forms are kept: the full JID is handed to the channel and echoed back, and the bare
        // JID is compared with the session's.
        JID subscriberJID = new JID(subJid);
        
        JID bareSubJID = subscriberJID.toBareJID();
        
        try {
            nc = getNewsChannel(session, jid);
            Log.debug("[NewsChannel: " + nodeName + " test encode] " + jid);

            if (nc == null) {
                Log.debug("[NewsChannel: " + nodeName
                        + "] does not exists");
                session.sendError(packet, PacketError.CANCEL,
                        "item-not-found", "Node does not exist", packet
                                .getTo(), packet.getFrom(), packet
                                .getFirstElement(PubSubQuery.NAME));
                return;
            } 
            // Comparing bare JIDs lets a user subscribe any of its own resources but never another
            // account.
            if (!bareSubJID.equals(session.getJID().toBareJID())) {
                Log.debug("[NewsChannel: "
                        + nc.getUID() + "] subscriber["+bareSubJID+" ] and session JID ["+
                        session.getJID().toBareJID() +"] does not match" );
                session.sendError(packet, PacketError.AUTH, "not-authorized",
                        "Not  Authorized", packet.getTo(), packet.getFrom(),
                        packet.getFirstElement(PubSubQuery.NAME));
                return;
            }
            Log.debug("[NewsChannel: " + nc.getUID() +
                    "] not a subscriber");
            // let the user subscribe only with at least subscribe access,
            // else send back error - not authorized
            if (nc.getAccess(session.getJID().toBareJID(),session) >= 2) {
                if (!nc.subApprovalRequired()) {
                    Log.debug("[NewsChannel: "
                            + nc.getUID()
                            + "] subscription approval not required");
                    // add the subscriber to the newschannel
                    nc.addSubscriber(session, packet,subscriberJID);
                    // form the resulting pubsub packet.
                    PubSubQuery pubsubquery = (PubSubQuery) session
                            .getDataFactory().createExtensionNode(
                                    PubSubQuery.NAME,
                                    PubSubQuery.class);
                    // The reply entity reports subscription subscribed and affiliation none for
                    // the full subscriber JID, with the node name as the client sent it rather
                    // than its encoded form.
                    StreamElement entityElem = session.getDataFactory()
                            .createElementNode(
                                    new NSI("entity", NAMESPACE) );
                    entityElem.setAttributeValue("subscription", "subscribed");
                    entityElem.setAttributeValue("affiliation", "none");
                    entityElem.setAttributeValue("jid", subscriberJID.toString());
                    entityElem.setAttributeValue("node", nodeName);
                    Log
                            .debug("[NewsChannel: " + nc.getUID()
                                    + "] entityElem created"
                                    + entityElem.toString());
                    Log.debug("[NewsChannel: " + nc.getUID() + "]"
                            + entityElem.getAttributeValue("subscription"));
                    Log.debug("[NewsChannel: " + nc.getUID()
                            + "] update news roster of user");
                    // update the users roster as subscribed
                    _rosterHandler.updateNewsRoster(session.getUser(),
                            entityElem, nodeName, session, false);
                    // The same entity element is first written to the user's roster and then added
                    // to the result query.
                    pubsubquery.add(entityElem);
                    session.sendResult(packet, pubsubquery, packet.getTo(),
                            packet.getFrom());
                    // make a call to fillMessage, and send those messages to
                    // the subsciber
                    Packet message = session.getDataFactory()
                            .createPacketNode(new NSI("message", null),
                                    Message.class);
                    // After the result, existing items are pushed in a separate message holding a
                    // pubsub event whose items element names the channel in decoded form, such as
                    // pubsub.example.com/mynews.
                    PubSubEvent event = (PubSubEvent) session.getDataFactory()
                            .createExtensionNode(
                                    PubSubEvent.NAME,
                                    PubSubEvent.class);
                    PubSubItems items = event
                            .createPubSubItemsElement(decode(nc.getFQName()));
                    event.add(items);
                    // The new items element has no item children, so fillMessages appends every
                    // message the channel returns.
                    fillMessages(event, nc, session);
                    // The event message is sent only when at least one item was found; a channel
                    // with no messages sends nothing beyond the result.
                    if (items.listPubSubItems().size() > 0) {
                        message.add(event);
                        message.setTo(packet.getFrom());
                        message.setFrom(packet.getTo());
                        session.send(message);
                    }
                } else {
                    Log.debug("[NewsChannel: " + nc.getUID()
                            + "] requires approval from " + nc.getApprover());
                    // With approval required, nothing is added to the channel here. The reply only
                    // marks the subscription pending, echoing the jid string as sent, and the
                    // archive is told of the subscribe request.
                    StreamElement pubsub = session.getDataFactory()
                            .createElementNode(
                                    new NSI("pubsub", NAMESPACE) );
                    StreamElement entity = session.getDataFactory()
                            .createElementNode(
                                    new NSI("entity", NAMESPACE) );
                    entity.setAttributeValue("node", nodeName);
                    entity.setAttributeValue("jid", subJid);
                    entity.setAttributeValue("affiliation", "none");
                    entity.setAttributeValue("subscription", "pending");
                    pubsub.add(entity);
                    // send back the status pending to the user
                    session.sendResult(packet, pubsub, packet.getTo(), packet
                            .getFrom());
                    if (_archive.isNewsArchiveEnabled()) {
                        _archive.onSubscribe(nc.getUID(), session.getUser().getUID());
                    }
                }
            } else {
                // Reached when the access level is below 2; the reply is an AUTH not-authorized
                // error.
                Log.debug("[NewsChannel: " + nc.getUID() 
                           + "] does not exists");
                session.sendError(packet, PacketError.AUTH, "not-authorized",
                        "Not Authorized", packet.getTo(), packet.getFrom(),
                        packet.getFirstElement(PubSubQuery.NAME));

            }
        } catch (StreamException se) {
            // Failures while sending are only logged; other exceptions are answered with
            // internal-server-error.
            Log.debug("[NewsChannel] unable to send error or result to "
                    + session.getJID());
            Log.printStackTrace(se);
        } catch (Exception e) {
            Log.debug("[NewsChannel: " + jid + "] " + e.getMessage());
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.CANCEL,
                    "internal-server-error", e.toString(), packet.getTo(),
                    packet.getFrom(), packet.getFirstElement(
                            PubSubQuery.NAME));
        }
    }

    /**
     * Removes the requester's subscription. The channel must exist, the unsubscribe jid must share
     * the session's bare JID, and that JID must already be a subscriber. The user's roster entry
     * then keeps its affiliation but gets subscription none.
     */
    public void handleUnSubscribe(ClientSession session, Packet packet) {
        StreamElement pubSubElem;
        String nodeName, domain, jid;
        NewsChannel nc = null;

        pubSubElem = packet.getFirstElement(PubSubQuery.NAME);
        nodeName = pubSubElem.getFirstElement("unsubscribe")
                .getAttributeValue("node");

        String subJid = pubSubElem.getFirstElement("unsubscribe")
                .getAttributeValue("jid");
        JID subscriberJID = new JID(subJid);
        JID bareSubscriberJID = subscriberJID.toBareJID();
      
        domain = session.getJID().getDomain();
        jid = encode(nodeName, domain);

        try {
            nc = getNewsChannel(session, jid);

            if (nc == null) {
                Log.debug("[NewsChannel: " + jid
                        + "] does not exists");
                session.sendError(packet, PacketError.CANCEL,
                        "item-not-found", "Node does not exist", packet
                                .getTo(), packet.getFrom(), packet
                                .getFirstElement("pubsub"));
                return;
            }
            if (!bareSubscriberJID.equals(session.getJID().toBareJID())) {
                session.sendError(packet, PacketError.AUTH, "not-authorized",
                        "Not Authorized", packet.getTo(), packet.getFrom(),
                        packet.getFirstElement(PubSubQuery.NAME));
                return;
            }
            // A requester who is not subscribed gets not-allowed rather than an empty success.
            if (!nc.isSubscriber(subscriberJID, session)) {
                Log.debug("[NewsChannel: " + nc.getUID() + "]" + 
                        session.getJID() + " is not a subscriber");
                session.sendError(packet, PacketError.CANCEL, "not-allowed",
                        "You are not a subscriber to this node", packet
                                .getTo(), packet.getFrom(), packet
                                .getFirstElement(PubSubQuery.NAME));
                        return;
            }

            // fill the pubsub packet. 
            nc.removeSubscriber(session, packet);
            // Built only to create the roster entity element below; the reply itself carries no
            // payload.
            PubSubQuery pubsubquery = (PubSubQuery) session.getDataFactory()
            .createExtensionNode(NSI_PUBSUB,
            PubSubQuery.class);
            // The affiliation is read after the subscriber has been removed and defaults to none
            // when the channel returns no entry. The roster therefore keeps whatever affiliation
            // the channel reports while the subscription becomes none.
            StreamElement oldEntityElem = nc.getAffiliation(subJid, session);
            String affiliation = null;
            if ( oldEntityElem != null ){
                affiliation = oldEntityElem.getAttributeValue("affiliation");
            } else {
                affiliation = "none";
            }
            Log.debug("[NewsChannel#unsubsribe]: affiliation is " + affiliation);

            StreamElement entityElem = pubsubquery.createEntityElement(
                    nodeName, subscriberJID, affiliation, "none");
            Log
                    .debug("[NewsChannel: " + nc.getUID() +
                            "] entityElem created" + entityElem.toString());
            //Users news roster 
            Log.debug("[NewsChannel: " + nc.getUID() +
                    "] update news roster of user");
            // The roster is updated before the result is sent and the archive notified; an
            // exception here skips both and leads to internal-server-error.
            _rosterHandler.updateNewsRoster(session.getUser(), entityElem,
                    nodeName, session, false);
            session.sendResult(packet, null, packet.getTo(), packet.getFrom());
            if (_archive.isNewsArchiveEnabled()) {
                _archive.onUnsubscribe(nc.getUID(), session.getUser().getUID());
            }
        } catch (StreamException se) {
            Log.debug("[NewsChannel] unable to send error or result to "
                    + session.getJID());
        } catch (Exception e) {
            Log.debug("[NewsChannel: " + jid + "] " + e.getMessage());
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.CANCEL,
                    "internal-server-error", e.toString(), packet.getTo(),
                    packet.getFrom(), packet.getFirstElement(
                            PubSubQuery.NAME));
        }
    }

    /**
     * Returns stored items of a persistent channel. The request's own pubsub element is filled
     * with messages and sent back as the result payload, so the reply mirrors the structure of the
     * request.
     */
    public void handleGetMessages(ClientSession session, Packet packet) {
        StreamElement pubSubElem, items;
        String nodeName;
        String domain;

        pubSubElem = packet.getFirstElement(NSI_PUBSUB);
        items = pubSubElem.getFirstElement("items");
        NewsChannel nc = null;

        // Without an items element the stanza is only logged and gets no reply.
        if (items == null) {
            Log.debug("[NewsChannel#handleGetMessages:] invalid xml stanza "
                    + packet.toString());
            return;
        }
        nodeName = items.getAttributeValue("node");
        domain = session.getJID().getDomain();
        try {
            nc = getNewsChannel(session, encode(nodeName, domain));
            if (nc == null) {
                Log.debug("[NewsChannel: " + nodeName
                        + "] does not exists");
                session.sendError(packet, PacketError.CANCEL,
                        "item-not-found", "Node does not exist", packet
                                .getTo(), packet.getFrom(), packet
                                .getFirstElement(PubSubQuery.NAME));
                return;
            }
            // A requester below access level 2 may not read items.
            if (nc.getAccess(session.getJID().toBareJID(), session) < 2) {
                session.sendError(packet, PacketError.AUTH, "not-authorized",
                        "Not Authorized", packet.getTo(), packet.getFrom(),
                        packet.getFirstElement(PubSubQuery.NAME));
                return;
            }
            // Only persistent channels are served; others get feature-not-implemented.
            if (nc.isPersistent()) {
                JID from = packet.getTo();
                JID to = packet.getFrom();
                // fillMessages changes pubSubElem in place. With no item children it appends all
                // messages; otherwise each requested item is replaced by the stored message with
                // the same ID.
                fillMessages(pubSubElem, nc, session);
                session.sendResult(packet, pubSubElem, packet.getTo(), packet
                        .getFrom());
            } else {
                Log.debug("[NewsChannel: " + nc.getUID()
                        + "] is persistent");
                session.sendError(packet, PacketError.CANCEL,
                        "feature-not-implemented", "Persistent items not implemented", packet
                                .getTo(), packet.getFrom(), packet
                                .getFirstElement(PubSubQuery.NAME));
            }
        } catch (StreamException se) {
            Log.debug("[NewsChannel] unable to send error or result to "
                    + session.getJID());
        } catch (Exception e) {
            Log.debug("[NewsChannel: " + nodeName + "] "
                    + "unable to get messages");
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.CANCEL,
                    "internal-server-error", e.toString(), packet.getTo(),
                    packet.getFrom(), packet.getFirstElement(
                            PubSubQuery.NAME));
        }
    }

    /**
     * Publishes an item to a channel for requesters with access level 6 or more. It replies with
     * an empty result and then, when news archiving is enabled, passes a copy of the publish
     * request to the archive.
     */
    public void handleMessageAdded(ClientSession session, Packet packet) {
        StreamElement pubSubElem;
        String nodeName, domain;
        NewsChannel nc = null;

        pubSubElem = packet.getFirstElement(NSI_PUBSUB);
        nodeName = pubSubElem.getFirstElement("publish").getAttributeValue(
                "node");
        domain = session.getJID().getDomain();
        try {
            nc = getNewsChannel(session, encode(nodeName, domain));

            if (nc == null) {
                session.sendError(packet, PacketError.CANCEL,
                        "item-not-found", "Node Not Found", packet.getTo(),
                        packet.getFrom(), packet.getFirstElement(
                                PubSubQuery.NAME));
                Log.debug("[NewsChannel: " +
                        nodeName + "]  does not exists");
                return;
            }
            if (nc.getAccess(session.getJID().toBareJID(),session) >= 6) {
                // The result is sent only after addMessage returns, so a failure to store leads to
                // internal-server-error instead.
                nc.addMessage(session, packet);
                session.sendResult(packet, null, packet.getTo(), packet
                        .getFrom());
                // invoke archive
                if (_archive.isNewsArchiveEnabled()) {
                    // Archive failures are caught here so they cannot turn the result already sent
                    // into an error. A packet that is not an InfoQuery fails the cast and ends in
                    // this same catch.
                    try {
                        XMPPNewsMessage message = new XMPPNewsMessage(session
                                .getDataFactory(), (InfoQuery)packet);
                        // The archived message records the publisher's bare JID as originator.
                        message.setOriginator(session.getJID().toBareJID().toString());
                        _archive.onNewsMessage(nc.getUID(), message);
                        Log.debug("[NewsChannel: " + nc.getUID() + "] archived message");
                    } catch (Exception ce) {
                        Log.warning("[NewsChannel: " + nc.getUID() +
                                "] failed to archive message: " +
                                packet + " --- " + ce.toString());
                        Log.printStackTrace(ce);
                    }
                }
            } else {
                session.sendError(packet, PacketError.AUTH, "not-authorized",
                        "Not Authorized", packet.getTo(), packet.getFrom(),
                        packet.getFirstElement(PubSubQuery.NAME));
                Log.debug("[NewsChannel: " + nc.getUID() + "] "
                        + session.getUID()
                        + " doess not have permission to post messages");
            }
        } catch (StreamException se) {
            Log.debug("[NewsChannel] unable to send error or result to "
                    + session.getJID());
            Log.printStackTrace(se);
        } catch (Exception e) {
            Log.debug("[NewsChannel: " + nodeName + "] "
                    + "unable to add message");
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.CANCEL,
                    "internal-server-error", e.toString(), packet.getTo(),
                    packet.getFrom(), packet.getFirstElement(
                            PubSubQuery.NAME));
        }
    }

    /**
     * Retracts an item. The checks run in a fixed order: channel existence, support for deleting
     * items, persistence, then access level 14 or more. The first failing check picks the error:
     * item-not-found, feature-not-implemented, not-allowed or not-authorized.
     */
    public void handleMessageDeleted(ClientSession session, Packet packet) {
        Log.debug("[NewsHandler#handleMessageDeleted: invoked]");
        StreamElement pubSubElem;
        String nodeName, domain;
        NewsChannel nc = null;

        pubSubElem = packet.getFirstElement(NSI_PUBSUB);
        nodeName = pubSubElem.getFirstElement("retract").getAttributeValue(
                "node");

        domain = session.getJID().getDomain();
        try {
            nc = getNewsChannel(session, encode(nodeName, domain));
            if (nc == null) {
                session.sendError(packet, PacketError.CANCEL,
                        "item-not-found", "Node Not Found", packet.getTo(),
                        packet.getFrom(), packet.getFirstElement(
                                PubSubQuery.NAME));
                Log.debug("[NewsChannel: " + nodeName +
        "]  does not exists");
                return;
            }
            if (nc.supportDeleteItems() == true) {
                if (nc.isPersistent()) {
                    if (nc.getAccess(session.getJID().toBareJID(), session) >= 14) {
                        // deleteMessage is given the whole packet to find the item; the empty
                        // result follows only if it returns normally.
                        nc.deleteMessage(session, packet);
                        session.sendResult(packet, null, packet.getTo(),
                                packet.getFrom());
                    } else {
                        session.sendError(packet, PacketError.AUTH,
                                "not-authorized", "Not Authorized", packet
                                        .getTo(), packet.getFrom(), packet
                                        .getFirstElement(PubSubQuery.NAME));
                        Log
                                .debug("[NewsChannel: "
                                        + nc.getUID()
                                        + "] "
                                        + session.getUID()
                                        + " does not have permission to delete messages");
                    }
                } else {
                    session.sendError(packet, PacketError.CANCEL,
                            "not-allowed", "Not Allowed", packet.getTo(),
                            packet.getFrom(), packet.getFirstElement(
                                    PubSubQuery.NAME));
                    Log.debug("[NewsChannel: " + nc.getUID() + "] is not persistent");
                }
            } else {
                session.sendError(packet, PacketError.CANCEL,
                        "feature-not-implemented", "Not Implemented", packet
                                .getTo(), packet.getFrom(), packet
                                .getFirstElement(PubSubQuery.NAME));
                Log.debug("[NewsChannel: " + nc.getUID() + "] does not support deleting items");
            }
        } catch (StreamException se) {
            Log.debug("[NewsChannel] unable to send error or result to "
                    + session.getJID());
            Log.printStackTrace(se);
        } catch (Exception e) {
            Log.debug("[NewsChannel: " + nodeName + "] "
                    + "unable to delete message");
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.CANCEL,
                    "internal-server-error", e.toString(), packet.getTo(),
                    packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        }
    }

    /**
     * Answers with the requesting user's news roster after removing entries for channels that no
     * longer exist in storage. When there is no roster, it echoes the request's pubsub extension
     * back as the result.
     */
    public void handleGetUserAffiliations(ClientSession session, Packet packet) {
        Log.debug("[NewsHandler#handleGetUserAffiliations]: processsing");

        try {
            BaseUser user = session.getUser();
            StreamElement elem = _rosterHandler.getNewsRoster(user, session);
            if (elem != null) {
                Log.debug("[NewsHandler#handleGetUserAffiliations]: processsing "
                                + elem);
            }
            // Pruning runs before the reply so deleted channels are not returned; it does nothing
            // when the roster is null.
            removeDeletedNewsChannels(elem, user, session);
            if (elem != null) {
                session.sendResult(packet, elem, packet
                        .getTo(), packet.getFrom());
            }  else {
                // The request's extension is looked up by namespace and cast to PubSubQuery so it
                // can serve as the reply payload.
                PubSubQuery pubsubquery = (PubSubQuery) 
                packet.getExtension("http://jabber.org/protocol/pubsub");
                session.sendResult(packet, pubsubquery, packet.getTo(), packet
                        .getFrom());
            }
        } catch (SAXException saxe) {
            Log.debug("[NewsChannel#handleGetUserAffilations] "
                    + saxe.getMessage());
            session.sendError(packet, PacketError.CANCEL,
                    "internal-server-error", saxe.toString(), packet.getTo(),
                    packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        } catch (ParserConfigurationException pce) {
            Log.debug("[NewsChannel#handleGetUserAffilations] "
                    + pce.getMessage());
            session.sendError(packet, PacketError.CANCEL,
                    "internal-server-error", pce.toString(), packet.getTo(),
                    packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        } catch (StreamException se) {
            // A StreamException means a reply could not be sent, so it is only logged; parser, I/O
            // and other failures are answered with internal-server-error.
            Log.debug("[NewsChannel#handleGetUserAffilations] "
                    + se.getMessage());
        } catch (IOException ioe) {
            Log.debug("[NewsChannel#handleGetUserAffilations] "
                    + ioe.getMessage());
            session.sendError(packet, PacketError.CANCEL,
                    "internal-server-error", ioe.toString(), packet.getTo(),
                    packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        } catch (Exception e) {
            Log.debug("[NewsChannel#handleGetUserAffilations] "
                    + e.getMessage());
            session.sendError(packet, PacketError.CANCEL,
                    "internal-server-error", e.toString(), packet.getTo(),
                    packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        }
    }

    /**
     * Reads or replaces a channel's affiliation list. A GET needs access level 2 or more and
     * returns the channel's affiliations in a new iq result. Any other type needs manage
     * permission and access level 14 or more; it merges the posted entities into the channel and
     * updates each named user's news roster.
     */
    public void handleNewsAffiliations(ClientSession session, Packet packet) {
        StreamElement pubSubElem;
        Packet p = null;
        String nodeName, domain, jid;
        NewsChannel nc = null;
        pubSubElem = packet.getFirstElement(NSI_PUBSUB);
        nodeName = pubSubElem.getFirstElement("entities").getAttributeValue(
        "node");
        domain = session.getJID().getDomain();
		jid = encode(nodeName, domain);
        try {
            nc = getNewsChannel(session, jid);
            Log.debug("[NewsHandler#handleNewsAffiliations] invoked");
            if (nc == null) {
                // This error uses the shorter sendError form, without to, from or payload
                // arguments.
                session.sendError(packet,PacketError.CANCEL, 
                        "item-not-found", "Node " + jid + " not found");
            } else {
                // The result iq is built by hand with swapped addresses and the request's ID, so
                // the client can match it to its request.
                p = session.getDataFactory().createPacketNode(new NSI("iq", null), InfoQuery.class);
                p.setType(InfoQuery.RESULT);
                p.setTo(packet.getFrom());
                p.setFrom(packet.getTo());
                p.setID(packet.getID());   	    
                // Any type other than GET, not only SET, is treated as a change request.
                if (packet.getType() == InfoQuery.GET) {	
                    if (nc.getAccess(session.getJID().toBareJID(), session) >= 2) {
                        p.add(nc.getAffiliations(session));
                        session.send(p);
                    } else {
                        session.sendError(packet,PacketError.AUTH,
                                    "not-authorized", "Not Authorized", packet
                                    .getTo(), packet.getFrom(), packet
                                    .getFirstElement(PubSubQuery.NAME));
                    }
                } else {
                    if  (IMPolicyManager.canManageNews(session.getUser()) &&
                            nc.getAccess(session.getJID().toBareJID(), session) >= 14){  
                    	// The merge comes before the roster updates; if merging throws, no roster
                    	// is touched and internal-server-error is sent.
                    	nc.mergeAffiliations(packet, true, session);
                        updateUsersNewsRoster(session,packet);
                        // The reply to a change carries no payload.
                        session.send(p);
                    } else {
                    	session.sendError(packet,PacketError.AUTH,
                                    "not-authorized", "Not Authorized", packet
                                    .getTo(), packet.getFrom(), packet
                                    .getFirstElement(PubSubQuery.NAME));
                    }
                }
            }
        } catch (StreamException se) {
            Log.debug("[NewsChannel] unable to send error or result to "
                    + session.getJID());
            Log.printStackTrace(se);
        } catch (Exception e) {        	
            Log.debug("[NewsChannel: " + jid + "] " + e.getMessage());
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.CANCEL,
                        "internal-server-error", e.toString(), packet.getTo(),
                        packet.getFrom(), packet.getFirstElement(
                                PubSubQuery.NAME));
        }

    }

    /**
     * Serves owner configuration requests found in the owner-namespace extension. Without a node
     * attribute it returns the default channel configuration. With one, a GET returns the
     * channel's form, and a SET applies the posted form for users with manage permission and
     * access level 14 or more.
     */
    public void handleNewsConfiguration(ClientSession session, Packet packet) {
        StreamElement pubSubElem, configureElem;
        String nodeName, domain, jid;
        NewsChannel nc = null;
        pubSubElem = packet
                .getExtension("http://jabber.org/protocol/pubsub#owner");

        configureElem = pubSubElem.getFirstElement("configure");
        Log.debug("[NewsHandler#handleNewsConfiguration]: processsing");
        // A missing configure element is only logged; no reply is sent.
        if (configureElem == null) {
            Log.debug("Configure element is missing, syntax error");
            return;
        }
        nodeName = configureElem.getAttributeValue("node");
        try {
            // A null node asks for defaults; when NewsChannel.getDefaultConfiguration returns
            // null, the reply says channels cannot be configured.
            if (nodeName == null) {
                StreamElement config = NewsChannel
                        .getDefaultConfiguration(session);
                if (config != null) {
                    session.sendResult(packet, config, packet.getTo(), packet
                            .getFrom());
                } else {

                    Log.debug("[NewsHandler]: newschannels cannot be configured");
                    session.sendError(packet, PacketError.CANCEL,
                            "feature-not-implemented", "Node cannot be configured", packet
                                    .getTo(), packet.getFrom(), packet
                                    .getFirstElement(PubSubQuery.NAME));
                }
                return;
            } else {
                domain = session.getJID().getDomain();
                jid = encode(nodeName, domain);
                nc = getNewsChannel(session, jid);
                if (nc == null) {
                    session.sendError(packet, PacketError.CANCEL,
                            "item-not-found", "Node Not Found", packet.getTo(),
                            packet.getFrom(), packet.getFirstElement(
                                    PubSubQuery.NAME));
                    Log.debug("[NewsChannel: " +
                            jid + "]  does not exists");
                    return;
                }
                // The configuration is returned only if it contains a configure element, and its
                // data form is switched to type form before sending.
                if (packet.getType() == InfoQuery.GET) {
                    StreamElement config = nc.getConfiguration(session);
                    StreamElement configureElement = config
                            .getFirstElement("configure");
                    if (configureElement != null) {
                    	
                        XDataForm xform = (XDataForm) configureElement.getFirstElement(XDataForm.NAME);
                        xform.setType(XDataForm.FORM);
                        session.sendResult(packet, config, packet.getTo(), packet
                                .getFrom());
                    } else {
                        Log
                                .debug("[NewsHandler]: newschannels cannot be configured");
                        session.sendError(packet, PacketError.CANCEL,
                                "feature-not-implemented", "Node cannot be configured", packet
                                        .getTo(), packet.getFrom(), packet
                                        .getFirstElement(PubSubQuery.NAME));
                    }
                    return;
                } else if (packet.getType() == InfoQuery.SET) {
                    if (IMPolicyManager.canManageNews(session.getUser()) &&
                            nc.getAccess(session.getJID().toBareJID(), session) >= 14){
                             // The whole owner pubsub element is passed on, not only its configure
                             // child.
                             nc.setConfiguration(pubSubElem);
                             session.sendResult(packet, null, packet.getTo(), packet
                                    .getFrom());
                    } else {
                             // Unlike the other permission failures in this class, this one uses
                             // the CANCEL error type.
                             session.sendError(packet,PacketError.CANCEL,
                                     "not-authorized", "Not Authorized", packet
                                      .getTo(), packet.getFrom(), packet
                                      .getFirstElement(PubSubQuery.NAME));
                    }
                } else {
                    // An iq of any other type is only logged and gets no reply.
                    Log.debug("Exception, stanza error");
                }
            }
        } catch (StreamException se) {
            Log.printStackTrace(se);

        } catch (Exception e) {
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.CANCEL,
                    "internal-server-error", e.toString(), packet.getTo(),
                    packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        }

    }

    /**
     * All request work in this class is done by handle and the methods it dispatches to.
     */
    public void process(ClientSession session, Packet packet) { // this should be always empty

    }

    /**
     * After an affiliation change, copies each posted entity into the news roster of the user it
     * names.
     */
    private void updateUsersNewsRoster(ClientSession session,
            Packet packet) {
        StreamElement pubSubElem, entitiesElem;
        String nodeName, domain, jid;
        pubSubElem = packet.getExtension(NAMESPACE);
        // The entities element is read from the plain pubsub extension.
        entitiesElem = pubSubElem.getFirstElement("entities");
        nodeName = entitiesElem.getAttributeValue("node");
        domain = session.getJID().getDomain();
        jid = encode(nodeName,
                domain);
        LocalUser user;

        for (Iterator i = entitiesElem.listElements("entity").iterator(); i
                .hasNext();) {
            // Errors are caught for each entity separately, so one bad or unknown JID does not
            // stop the updates for the rest.
            try {
                StreamElement elem = (StreamElement) i.next();
                // Each entity is stamped with the node name as the client sent it before it goes
                // into a roster.
                elem.setAttributeValue("node", nodeName);
                // Users that RealmManager cannot find are skipped without an error.
                user = RealmManager.getUser(elem.getAttributeValue("jid"));
                if (user != null) {
                    _rosterHandler.updateNewsRoster(user, elem, nodeName,
                            session, true);
                }
            } catch (SAXException se) {
                Log
                        .debug("[NewsChannel#updateUsersNewsRoster] "
                                + se.getMessage());
                Log.printStackTrace(se);
            } catch (RealmException re) {
                Log
                        .debug("[NewsChannel#updateUsersNewsRoster] "
                                + re.getMessage());
                Log.printStackTrace(re);
            } catch (Exception e) {
                Log
                        .debug("[NewsChannel#updateUsersNewsRoster] "
                                + e.getMessage());
                Log.printStackTrace(e);
            }
        }
    }

    /**
     * Builds the channel JID for a node name. The news prefix is added to the domain only when the
     * domain does not already contain it, and the node name becomes the JID's node part.
     */
    public static String encode(String nodeName, String domain) {
        JID node;
    	// When StringUtility.getResource returns non-null, nodeName is parsed as a JID, and its
    	// domain and resource replace both arguments; a name such as pubsub.example.com/mynews
    	// then yields domain pubsub.example.com and node mynews.
    	if (StringUtility.getResource(nodeName) != null) {
            node = new JID(nodeName);
            domain = node.getDomain();
            nodeName = node.getResource();
        }
        String correctDomain = domain;
        // indexOf finds the prefix at any position, so example.com becomes pubsub.example.com
        // while pubsub.example.com is left unchanged.
        int i = domain.indexOf(NEWS_SERVICEPREFIX);
        if (i < 0) {
            correctDomain = NEWS_SERVICEPREFIX + domain ;
        }
        JID encodedNewsChannel = new JID(nodeName,correctDomain,null);
        Log.debug("ENCODED: " + encodedNewsChannel);
        return encodedNewsChannel.toString();
    }
    
    public static String decode(String jid) {
        JID newsJID = new JID(jid);
        JID decodedNewsChannel = null;
        if (newsJID.getNode() != null) {
            decodedNewsChannel = new JID(null,newsJID.getDomain(),newsJID.getNode());
        } else {
            decodedNewsChannel = new JID(jid);
        }
        return decodedNewsChannel.toString();
    }

   
    // //////////////////////////////////////////////////////////////////
    // Discoverable interface
    // //////////////////////////////////////////////////////////////////
    public PacketError.Type fillInfo(DiscoInfoQuery query, JID to, String node,
            StreamEndPoint session) {
        // fill the identity
        query.addIdentity(getCategory(), getType(), getName());
        // Only the identity is added, with category pubsub, type generic and the service name;
        // null is the value this class returns when no error occurred, as in fillItems.
        return null;
    }

    /**
     * Lists discovery items. With a node, each stored message ID of that channel becomes an item
     * under the queried JID, provided the requester has access level 2 or more. Without a node,
     * every channel found by a wildcard storage search that the requester may access is listed by
     * its decoded name.
     */
    public PacketError.Type fillItems(DiscoItemsQuery query, JID to, String node, StreamEndPoint session) {
        String[] id;
        try {
            if (node != null && !node.equals("")) {
                NewsChannel nc = getNewsChannel(session, encode(node, to.getDomain()));
                // A requester below level 2 gets AUTH instead of a list of items.
                if (nc.getAccess(session.getJID().toBareJID(), session) < 2) {
                    return PacketError.AUTH;
                }
                String[] messageIds = nc.getMessageIds();
                Log.debug("[NewsHandler#fillItems ] no of messages" + messageIds.length);

                for (int i = 0; i < messageIds.length; i++) {
                    query.addItem(to,null,messageIds[i]);
                }
            }  else {
                // The search runs with pattern * for the session's user; a null result lists
                // nothing.
                id = _storage.search(session.getUser(), "*", false);
                if ( id != null ) {
                    Log.debug("[NewsHandler#fillItems ] no of newschannels " + id.length);
                    
                } else {
                    
                    Log.debug("[NewsHandler#fillItems ] no of newschannels is null " );
                }

                if ( id != null ) {
                    for (int i = 0; i < id.length; i++) {
                        NewsChannel nc = getNewsChannel(session, id[i]);
                        // Channels below access level 2 are skipped quietly instead of failing the
                        // whole list.
                        if (nc.getAccess(session.getJID().toBareJID(), session) >= 2 ) {
                            query.addItem(to, decode(id[i]));
                        } else {
                            // does not have access.
                            continue;
                        }
                    }
                }
            } 
        } catch (Exception e) {
            // Any exception is logged and reported as CANCEL; items added before it stay in the
            // query.
            Log.printStackTrace(e);
            Log.error("[NewsHandler#fillItems ] " + e.toString());
            return PacketError.CANCEL;
        }
        return null;
    }

    /**
     * Always answers MODIFY; this handler takes no item updates through discovery.
     */
    public PacketError.Type updateItems(DiscoItemsQuery query, JID to,
            StreamEndPoint session) {
        // such function should not be called.
        return PacketError.MODIFY;
    }

    public PacketError.Type fillAgentInfo(StreamElement agentElement,
            StreamEndPoint session) {
        return null;
    }

    public String getName() {
        return "Publish/Subscribe Service";
    }

    /**
     * getCategory and getType supply the identity that fillInfo adds.
     */
    public String getCategory() {
        return "pubsub";
    }

    public String getType() {
        return "generic";
    }

    /**
     * Advertises the plain, event and owner pubsub namespaces; a new array is built on each call.
     */
    public String[] getNamespaces() {
        String[] ns = { NAMESPACE, NAMESPACE_EVENT, NAMESPACE_OWNER };
        return ns;
    }

    public PacketError.Type fillBrowseInfo(JID from, StreamElement category,
            StreamEndPoint session) {
        return null;
    }

    /**
     * Returns the channel for an address and loads it when needed. The address is first passed
     * through StringUtility.appendDomainToAddress with the news domain of this server, and the
     * result is the key into the topics cache. On a cache miss a channel is built, initialized and
     * cached only when storage reports that it exists; otherwise null is returned, which the
     * request handlers report as not found or treat as leave to create.
     */
    NewsChannel getNewsChannel(StreamEndPoint session, String address)
                throws Exception {
        String id = address;
        NewsChannel nc;
        id = StringUtility.appendDomainToAddress(id,NEWS_SERVICEPREFIX +  NMS.getName()); 
        nc = (NewsChannel) topics.get(id);    
        if ( nc == null ) {            
            if (_storage.exists(id) ) {
                nc = new NewsChannel(id, _storage);
                // initialize runs before the channel is cached, so a channel whose initialization
                // throws is not cached and the exception reaches the caller.
                nc.initialize(session);
                topics.put(id,nc);
            }
        }
        return nc;
    }

    /**
     * Fills the items child of the given element from the channel. An empty items element receives
     * every message from getMessages. Otherwise each item child is replaced by the stored message
     * with the same ID, which puts the replacements after any untouched children.
     */
    private void fillMessages(StreamElement packet, NewsChannel nc,ClientSession session)
                throws SAXException, Exception {
        StreamElement items;
        StreamElement message;
        StreamElement item;
        StreamElement messages[];
        List itemList;

        // The element must have an items child; both callers supply one, handleGetMessages after
        // checking it and handleSubscribe by creating it.
        items = packet.getFirstElement("items");
        itemList = items.listElements("item");
        if (itemList.size() == 0) {
            messages = nc.getMessages(session);
            for (int i = 0; i < messages.length; i++) {
                items.add(messages[i]);
            }
        } else {
            for (Iterator i = itemList.iterator(); i.hasNext();) {
                item = (StreamElement) i.next();
                message = nc.getMessage(item.getID(),session);
                // The requested item is removed and the stored message added in its place, so the
                // reply carries the full message instead of only its ID.
                items.remove(item);
                items.add(message);
            }
        }
    }

    /**
     * Prunes a user's news roster. Each entity whose node, encoded with the session's domain, no
     * longer exists in storage is collected, and all collected names are removed in one
     * removeNewsRoster call. A null roster is left alone; a non-null one must contain an
     * affiliations element.
     */
    public void removeDeletedNewsChannels(StreamElement newsRoster,
            BaseUser user, ClientSession session)
            throws SAXException, Exception {
        StreamElement newsRosterElem, entities;
        String nodeName;
        List deletedNewsChannels = new ArrayList();
        if (newsRoster != null) {
            entities = newsRoster.getFirstElement("affiliations");
            for (Iterator i = entities.listElements("entity").iterator(); i
                    .hasNext();) {
                newsRosterElem = (StreamElement) i.next();
                nodeName = newsRosterElem.getAttributeValue("node");
                // Each roster node name is encoded with the session's domain to form the storage
                // key that exists checks.
                if (!_storage.exists(encode(nodeName, session.getJID().getDomain()))) {
                    deletedNewsChannels.add(nodeName);
                }
            }
            // The names go to removeNewsRoster even when none were found, as an empty array.
            String[] nodeNames = new String[deletedNewsChannels.size()];
            nodeNames = (String[]) deletedNewsChannels
                    .toArray(nodeNames);
            _rosterHandler.removeNewsRoster(user, nodeNames, newsRoster);
        }
    }
}
