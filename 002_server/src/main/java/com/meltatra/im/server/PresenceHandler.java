package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.service.util.StringUtility;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamObject;
import org.jabberstudio.jso.x.core.RosterItem;
import org.xml.sax.SAXException;

/**
 * Class that handles presence stanza. The following stanza are handled:
 * <ul>
 * <li><tt>update</tt>: Handles presence update from a user. Users will send
 * this only to the server
 * <li><tt>probe</tt>: any request for presence information
 * <li><tt>subscribe</tt>: ask for presence information
 * <li><tt>subscribed</tt>: approve receiving presence information
 * <li><tt>unsubscribe</tt>:unsubscribe from receiving presence information
 * <li><tt>unsubscribed</tt>:revoke access for receiving presence information
 * </ul>
 * Most of these are relayed to the user as are.
 * 
 */
public class PresenceHandler extends AbstractHandler {
    private RosterHandler rosterHandler;
    private NewsHandler newsHandler;
    static NSI NAME = new NSI("presence", null);

    private static String autoSubscribeName = "iim_server.autosubscribe";
    private boolean bAutoSubscribe = false;

    static MonitorTransactionFactory updateTranFactory = null;
    static MonitorTransactionFactory subscribeTranFactory = null;
    static MonitorTransactionFactory authorizeTranFactory = null;
    static MonitorTransactionFactory unsuTranFactory = null;
    static MonitorTransactionFactory probeTranFactory = null;

    // cached class objects used when creating packet and element nodes
    static Class presenceClass;
    /**
     * These fields are filled lazily, on first use, by the inline checks. Threads racing on first
     * use each store the same Class object.
     */
    static Class rosterItemClass;

    static {
        // A factory stays null when there is no monitor, or when a lookup throws. Factories looked
        // up before the failure keep their values. Every handler checks for null before starting a
        // transaction.
        MonitorInterface monitor = NMS.get().getMonitorInterface();
        if (monitor != null) {
            try {
                updateTranFactory = monitor
                        .getTransactionFactory("presence");

                probeTranFactory = monitor
                        .getTransactionFactory("presence-probe");

                subscribeTranFactory = monitor
                        .getTransactionFactory("presence-subscribe");
                authorizeTranFactory = monitor
                        .getTransactionFactory("presence-authorize");
                unsuTranFactory = monitor
                        .getTransactionFactory("presence-unsubscribe");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * construct a presence handler. Note that the RosterHandler must be setup
     * earlier.
     * 
     * @param rosterHandler
     *            the RosterHandler associated with the server
     * @param newsHandler
     *            the NewsHandler associated with the server
     */
    public PresenceHandler(RosterHandler rosterHandler, NewsHandler newsHandler) {
        this.rosterHandler = rosterHandler;
        this.newsHandler = newsHandler;
        ServerConfig sc = ServerConfig.getServerConfig();
        // The setting is read once per handler, so a change needs a new handler. When the setting
        // is absent, it reads as false.
        bAutoSubscribe = StringUtility.getBoolean(sc.getSetting(
                autoSubscribeName, "false"), false);
    }

    /**
     * handles a presence <code>update</code> packet. The packet is either: a
     * dnd, away, available or unavailable packet. Message is relayed to the
     * destination (if set) after privacy policy checks.
     * 
     * @param session
     *            the session object representing the user originating this
     *            packet
     * @param packet
     *            the presence update packet
     * @see com.meltatra.im.server.PrivacyHandler
     */
    protected void update(StreamEndPoint session, Packet packet,
            ClientPacketDispatcher dispatcher) {

        MonitorTransaction transaction = null;
        if (updateTranFactory != null) {
            transaction = updateTranFactory.startTransaction();
        }

        // at this point, be forgiving and assume from is our session
        if (packet.getFrom() == null) {
            packet.setFrom(session.getJID());
        }
        // An error-type presence is logged and then handled like any other update.
        if (Packet.ERROR.equals(packet.getType())) {
            Log.info("[Presence] received error: " + packet);
        }
        // Directed presence. If the target resource has a live session, the sender is linked to it
        // as a stranger and a copy is delivered there. The method then returns without updating
        // the sender's own broadcast presence.
        if (packet.getTo() != null) {
            try {
                BaseUser bu = getUser(packet.getTo());
                if (bu != null) { // don't care if it's offline
                    StreamEndPoint ep = bu.getSession(packet.getTo()
                            .getResource());
                    if (ep != null) { // we may be adding the connection, which
                        // is what we expected
                        if (Presence.UNAVAILABLE.equals(packet.getType())) {
                            session.removeStranger(ep);
                        } else {
                            session.addStranger(ep);
                        }

                        // A null duplicate means the packet is not valid for that endpoint. In
                        // that case handling falls through to the normal local or remote update
                        // below.
                        Packet p = ep.duplicate(packet); // create a new Packet*
                        if (p != null) { // null if the packet is not valid
                            ep.send(p, transaction);
                            // Remote presence update does not occur in this
                            // path, do not need to check for
                            // firstAvailable/firstUnavailable update
                            return;
                        }
                    }
                }
            } catch (RealmException re) {
                Log.printStackTrace(re);
            }
        }

        // Local users go through the full update, with policy checks and roster links. Any other
        // user only has its session presence updated.
        if (session.getUser() instanceof LocalUser) {
            updateLocal(session, packet, (LocalUser) session.getUser(),
                    dispatcher);
        } else {
            Log.debug("[Presence] received update from remote user: " + packet
                    + " current presence=" + session.getPresence());
            try {

                // This check must come before updatePresence for the same reason: it reads the
                // stored previous presence. Latent listeners are reloaded only on the step from no
                // presence or unavailable to any non-unavailable type.
                if (isFirstAvailablePresence(session, packet)) {
                    Log
                            .debug("[Presence] received first available presence from remote user: ");
                    session.getUser().reloadLatentListeners(session);
                }
                session.updatePresence(packet);
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }

        if (transaction != null) {
            transaction.stop(true);
        }
    }

    /**
     * Examine the previous presence on this endpoint to see if it is the first
     * availabe presence. <br>
     * 
     * @param session
     * @param pkt
     * @return true if the endpoint was unavailable and the packet is not an
     *         unavailable presence
     */
    private boolean isFirstAvailablePresence(StreamEndPoint session, Packet pkt) {
        Presence pres = session.getPresence();
        // A missing previous presence counts as unavailable. For example, null followed by "away"
        // is a first available presence, and null followed by "unavailable" is not.
        if ((pres == null || Presence.UNAVAILABLE.equals(pres.getType()))
                && !Presence.UNAVAILABLE.equals(pkt.getType())) {
            Log.debug("[Presence] first available presence for "
                    + session.getJID());
            return true;
        }
        return false;
    }

    /**
     * Examine the previous presence on this endpoint to see if the packet is
     * the first unavailable presence.
     * 
     * @param session
     * @param pkt
     * @return true if the endpoint was available and the packet is an
     *         unavailable presence
     */
    private boolean isFirstUnavailablePresence(StreamEndPoint session,
            Packet pkt) {
        Presence pres = session.getPresence();
        // A missing previous presence is never treated as available here, so an unavailable packet
        // on a fresh session returns false.
        if (pres != null && !Presence.UNAVAILABLE.equals(pres.getType())
                && Presence.UNAVAILABLE.equals(pkt.getType())) {
            return true;
        }
        return false;
    }

    /**
     * handles a presence <code>update</code> packet. The packet is either: a
     * dnd, away, available or unavaiable packet. Message is relayed to the
     * destination (if set) after privacy policy checks.
     * 
     * @param session
     *            the session object representing the user originating this
     *            packet
     * @param packet
     *            the presence update packet
     * @see com.meltatra.im.server.PrivacyHandler
     */
    protected void updateLocal(StreamEndPoint session, Packet packet,
            LocalUser user, ClientPacketDispatcher dispatcher) {
        String errorText = null;
        PacketError.Type errorType = null; // if there is an error..

        Log.debug("[Presence] received update: " + packet);

        // A packet that fails validation is dropped silently, with no error reply.
        if (!session.validate(packet)) {
            return; // invalid packet
        }

        // should only apply to client connections, but we don't validate
        // sessions
        if (!IMPolicyManager.canPublishPresence(user)) {
            session.sendError(packet, PacketError.CANCEL, "not-allowed",
                    "not authorized to publish presence");
            return;
        }

        try {

            // Both flags compare the packet with the presence already stored on the session, so
            // they must be computed before updatePresence replaces it. Computed afterwards, an
            // available packet would never count as first available, and the roster links and
            // offline delivery below would never run.
            boolean firstAvailablePresence = isFirstAvailablePresence(session,
                    packet);
            boolean firstUnavailablePresence = isFirstUnavailablePresence(
                    session, packet);

            session.updatePresence(packet);

            if (firstAvailablePresence) {

                // send initial presence

                boolean mustSendRoster = true;
                // is this a 'special' client to which we must send presence
                // subscriptions?
                if ((session instanceof ClientSession)
                        || ((session instanceof GatewayedEndPoint) && (user instanceof LocalUser))

                ) {
                    // Only client sessions, and gatewayed endpoints of local users, can decline to
                    // listen to roster contacts. They do so by never requesting the roster. Every
                    // other kind of session always listens.
                    mustSendRoster = session.rosterRequested();
                    Log.debug("[Presence] mustSendRoster=" + mustSendRoster);
                }

                // getRoster and releaseRoster are used as a pair. The roster element stays usable
                // after the release.
                StreamElement roster = user.getRoster(session, false);
                user.releaseRoster(); // we no longer need it
                StreamElement newsRoster = rosterHandler.getNewsRoster(session
                        .getUser(), session);
                if (roster != null) {
                    LinkedList remoteServers = new LinkedList(); // to avoid
                    // duplicates
                    for (Iterator i = roster.listElements().iterator(); i
                            .hasNext();) {
                        StreamElement e = (StreamElement) i.next();
                        String uid = e.getAttributeValue("jid");
                        String subs = e
                                .getAttributeValue("subscription");
                        if (subs != null) {
                            try {
                                JID jid = new JID(uid);
                                // Roster entries that resolve to an XMPP component are skipped
                                // entirely, so no listener links are made to components.
                                if (XMPPComponent.get(jid) != null) {
                                    continue;
                                }
                                BaseUser u = getUser(jid);
                                // The home server is recorded before the gateway check below. A
                                // gatewayed remote contact is skipped, but its server still
                                // receives this presence.
                                if (u instanceof RemoteUser) {
                                    RemoteSession rs = ((RemoteUser) u)
                                            .getHomeServer();
                                    // Each home server is kept once, however many roster contacts
                                    // it hosts. The presence below is then sent to it a single
                                    // time.
                                    if (!remoteServers.contains(rs)) {
                                        remoteServers.add(rs);
                                    }
                                }
                                if (u != null) {
                                    if ((u.getSession() instanceof GatewayedEndPoint)
                                            && !(u instanceof LocalUser)) {
                                        continue;
                                    }
                                    Log
                                            .debug("[Presence] activating roster entry: "
                                                    + u.getUID());
                                    // if I want his presence, and I haven't
                                    // gotten it yet
                                    // add it to the user and relay my presence
                                    if ((RosterItem.BOTH.equals(subs) || RosterItem.TO
                                            .equals(subs))
                                            && (mustSendRoster)) {
                                        u.addListener(session);
                                    }

                                    // A subscription of "from" or "both" means the contact
                                    // receives this user's presence. Every available session of a
                                    // local contact is linked as a listener of this user.
                                    if ((RosterItem.FROM.equals(subs) || RosterItem.BOTH
                                            .equals(subs))
                                            && (u instanceof LocalUser)) {
                                        // implicitly add session level listener
                                        for (Iterator iter = u
                                                .availableSessionsIterator(); iter
                                                .hasNext();) {
                                            session
                                                    .getUser()
                                                    .addListener(
                                                            (EndPointListener) iter
                                                                    .next());
                                        }
                                    }
                                } else {
                                    Log.debug("[Presence] cannot locate jid: "
                                            + uid);
                                }
                            } catch (Exception re) {
                                Log.printStackTrace(re);
                            }
                        }
                    }
                    // For any home server of any remote user, add link it to
                    // the current user.
                    // The remote server should have sent us presence for all
                    // clients
                    // since it has at least a presence interested for the
                    // current user
                    for (Iterator iter = remoteServers.iterator(); iter
                            .hasNext();) {
                        // Every home server collected above is cast to S2SSession here. Each one
                        // gets the current presence and then listens to this user from now on.
                        S2SSession s2s = (S2SSession) iter.next();
                        s2s.send(session, packet); // force send presence?
                        session.getUser().addListener(s2s);
                    }
                }
                // now, add link to the users sending the presence information
                user.addListener(session);

                // Add all subscribedNewsChannels to session's
                // newsListeners.
                if (newsRoster != null) {
                    addRemoveListenerNewsChannel(newsRoster, session, true);
                }

                // Offline packets are flushed only on the first available presence, after every
                // listener link exists.
                user.sendOfflinePackets(); // send off offline messages
            } else if (firstUnavailablePresence) {

                Log.debug("[Presence] first unavailable presence received");

                // The roster is loaded and released here, but its value is not used. The news
                // roster is read before any listener link is removed.
                user.getRoster(session, false);
                user.releaseRoster(); // we no longer need it
                StreamElement newsRoster = rosterHandler.getNewsRoster(session
                        .getUser(), session);
                session.clearSubscribedUsers();

                // The unavailable packet serves as the template for what each stranger receives.
                session.removeStrangers(packet); // use packet*as a template*
                // XXX: perhaps we can just
                // process the first connection
                // here
                user.removeListener(session); // remove the link to the user
                // regardless unavailable or not

                // If UDP connection, remove its corresponding user.
                if (session instanceof GatewayedEndPoint) {
                    // TODO: protect the user map and the user's available
                    // sessions against concurrency.
                    synchronized (user) {
                        if (user != null) {
                            Log
                                    .debug("Remove the resource as it is no longer active");
                            // Gatewayed endpoints do not outlive their presence. The session is
                            // detached from the user, and the user stops holding it.
                            user.removeSession(session);
                            session.setUser(null);
                        }
                    }
                }
                // If this session is a member of any group chats, remove it
                // from them now.
                Iterator i = session.clearGroupChats().iterator();
                while (i.hasNext()) {
                    GroupChat gc = (GroupChat) i.next();
                    Presence p = (Presence) session.getDataFactory()
                            .createPacketNode(
                                    NAME,
                                    presenceClass == null ? (presenceClass = classForName("org.jabberstudio.jso.Presence"))
                                            : presenceClass);
                    p.setType(Presence.UNAVAILABLE);
                    p.setFrom(session.getJID());
                    p.setTo(gc.getInRoomJID(session.getJID()));
                    gc.removeMember(session, packet, null, false);
                }

                // Remove all subscribedNewsChannels to session's
                // newsListeners.
                addRemoveListenerNewsChannel(newsRoster, session, false);
            }
        } catch (Exception se) {
            Log.printStackTrace(se);
            errorText = se.toString();
            errorType = PacketError.CANCEL;
        }
        if (errorType != null) {
            // The error is sent at most once, after the try block, and only when an exception set
            // errorType.
            session.sendError(packet, errorType, "internal-server-error",
                    errorText);
        }
    }

    /**
     * send any presence subscription to the client
     * 
     * @param session
     *            sesssion object
     * @param user
     *            the user object to check for
     * @param domain
     *            the domain to check for
     * @param from
     *            the sender of the subscriptions
     * @throws Exception
     */
    public void sendInitialSubscriptions(StreamEndPoint session,
            LocalUser user, String domain, JID from) throws Exception {
        StreamDataFactory sdf = session.getDataFactory();
        StreamElement roster = user.getRoster(session, false);
        user.releaseRoster();
        // A null roster means no subscriptions are sent.
        if (roster != null) {
            for (Iterator i = roster.listElements().iterator(); i.hasNext();) {
                StreamElement e = (StreamElement) i.next();
                String sJID = e.getAttributeValue("jid");
                JID jid = null;
                if (sJID != null) {
                    jid = new JID(sJID);
                }
                String subs = e.getAttributeValue("subscription");
                // The domain is compared ignoring case. An entry with no jid or no subscription
                // attribute is skipped.
                if ((jid != null) && domain.equalsIgnoreCase(jid.getDomain())
                        && (subs != null)) {
                    // A SUBSCRIBE is sent only for entries whose subscription is "both" or "to" in
                    // the given domain.
                    if (RosterItem.BOTH.equals(subs)
                            || RosterItem.TO.equals(subs)) {
                        Presence p = (Presence) sdf
                                .createPacketNode(
                                        NAME,
                                        presenceClass == null ? (presenceClass = classForName("org.jabberstudio.jso.Presence"))
                                                : presenceClass);
                        p.setType(Presence.SUBSCRIBE);
                        p.setTo(jid);
                        p.setFrom(from);
                        session.send(p);
                    }
                }
            }
        }
    }

    /**
     * This returns an unavailable presence with no recipient, so the caller must set "to".
     */
    static Presence getUnavailable(JID from) {
        Presence p = (Presence) NMS.jso.getDataFactory().createPacketNode(
                NAME,
                presenceClass == null ? (presenceClass = classForName("org.jabberstudio.jso.Presence"))
                        : presenceClass);
        p.setFrom(from);
        p.setType(Presence.UNAVAILABLE);
        return p;
    }

    static void sendPresence(StreamEndPoint session, BaseUser u)
            throws StreamException {
        // relay presence from an user
        // send presence information for all sessions
        Iterator sessions = u.availableSessionsIterator();
        StreamDataFactory sdf = session.getDataFactory();
        // A user with no available session produces exactly one unavailable packet. It comes from
        // the bare user JID, because no resource exists.
        if (!sessions.hasNext()) { // no available session: send unavailable
            Presence newp = (Presence) sdf
                    .createPacketNode(
                            NAME,
                            presenceClass == null ? (presenceClass = classForName("org.jabberstudio.jso.Presence"))
                                    : presenceClass);
            newp.setType(Presence.UNAVAILABLE);
            newp.setTo(session.getJID());
            newp.setFrom(u.getJID()); // we don't have full jid, but keep it
            // type=unavailable
            Log.debug("[Presence] relaying presence from " + u.getJID()
                    + " to " + session.getJID());
            session.send(newp);
            return;
        }
        while (sessions.hasNext()) {
            StreamEndPoint ep = (StreamEndPoint) sessions.next();
            Presence p = ep.getPresence();
            Presence newp;
            if (p != null) {
                // The clone keeps the stored presence unchanged while its to and from are
                // rewritten for this recipient.
                newp = (Presence) ((StreamObject) p).clone();
            } else {
                newp = (Presence) sdf
                        .createPacketNode(
                                NAME,
                                presenceClass == null ? (presenceClass = classForName("org.jabberstudio.jso.Presence"))
                                        : presenceClass);
                newp.setType(Presence.UNAVAILABLE);
            }
            newp.setTo(session.getJID());
            newp.setFrom(ep.getJID()); // we have full jid
            // Privacy lists are evaluated only for local users. Presence of any other user is
            // relayed without that check.
            if ((u instanceof LocalUser)
                    && ((PrivacyHandler.evaluate(newp, (LocalUser) u, ep
                            .getActivePrivacyList(), false) == false))) {
                Log.debug("[PresenceHandler#updatePresence:" + u.getJID()
                        + " ] privacy enforced");
                continue;
            }
            Log.debug("[Presence] relaying from " + u.getJID() + " to "
                    + session.getJID());
            session.send(newp);
        }
    }

    /**
     * handle autosubscribed user
     * 
     * @param session
     *            the session
     * @param subscriberJID
     *            the subscribe JID
     * @param contactJID
     *            the contact JID
     * @param subscriber
     *            the BaseUser for subscriber
     * @param contact
     *            the BaseUser for contact
     * @throws Exception
     */
    protected void autoSubscribed(StreamEndPoint session, JID subscriberJID,
            JID contactJID, BaseUser subscriber, BaseUser contact)
            throws Exception {
        if (subscriber instanceof LocalUser) {
            LocalUser lu = (LocalUser) subscriber;
            // Loading with true is paired with saveRoster when an item is added, or with
            // releaseRoster when the item already exists.
            lu.getRoster(session, true);
            if (lu.getRosterItem(contact.getUID()) == null) {
                RosterItem item = (RosterItem) session.getDataFactory()
                        .createElementNode(
                                RosterHandler.ITEM_NAME,
                                rosterItemClass == null ? (rosterItemClass = classForName("org.jabberstudio.jso.x.core.RosterItem"))
                                        : rosterItemClass);
                item.setAttributeValue("jid", contact.getUID());
                item.setDisplayName(contact.getDisplayName());
                // The new item starts with subscription "none". It is upgraded by
                // updateSubscription inside subscribedInternal.
                item.setSubscription(RosterItem.NONE);
                ((LocalUser) subscriber).addRosterItem(contact.getUID(), item);
                lu.saveRoster();
            } else {
                lu.releaseRoster();
            }
        }
        // A SUBSCRIBED packet is built as if the contact had approved the request. It then goes
        // through the same path as a real approval.
        Presence fake = (Presence) session.getDataFactory().createPacketNode(
                NAME,
                presenceClass == null ? (presenceClass = classForName("org.jabberstudio.jso.Presence"))
                        : presenceClass);
        fake.setTo(subscriberJID);
        fake.setFrom(getID(contactJID));
        fake.setType(Presence.SUBSCRIBED);
        subscribedInternal(session, contact, subscriber, fake);
    }

    /**
     * handle subscribe from a client
     * 
     * @param session
     *            the stream (client)
     * @param packet
     *            the subscribe packet
     */
    protected void subscribe(StreamEndPoint session, Packet packet) {
        Log.debug("[Presence] subscribe received: " + packet);
        if (!session.validate(packet)) {
            return; // invalid packet
        }

        MonitorTransaction transaction = null;
        if (subscribeTranFactory != null) {
            transaction = subscribeTranFactory.startTransaction();
        }

        String errorText = null;
        String errorCondition = "internal-server-error";
        PacketError.Type errorType = null; // if there is an error..

        try {
            session.getDataFactory();
            String contactUID = getID(packet.getTo()).toString();
            LocalUser u = RealmManager.getUser(contactUID);
            // We can only handle local user at this time
            if (u instanceof LocalUser) {
                JID senderJID = getID(session.getJID());
                LocalUser sender = RealmManager.getUser(senderJID.toString());

                Log.debug("[PresenceHandler] Sender is "
                        + senderJID.toString());
                // The request goes through the asking path in two cases. One is when
                // auto-subscribe is off and the contact's roster is manageable. The other is any
                // cross-domain request, whatever the setting. Only a same-domain request that
                // fails the first test is auto-subscribed.
                if ((!bAutoSubscribe
                        && IMPolicyManager.canManageRoster(u))
                        || (!session.getJID().getDomain().equalsIgnoreCase(u
                                .getDomainName()))) { // Preventing cross domain
                    // auto-subscribe
                    if (rosterHandler.ask(session, u, packet)) {
                        // A sender who is not a local user has no policy to check. Its request is
                        // relayed without the canWatch test.
                        if ((sender != null)
                                && !IMPolicyManager.canWatch(sender)) {
                            errorType = PacketError.AUTH;
                            errorCondition = "not-authorized";
                            errorText = "You are not authorized to access Presence information of other users";
                        } else {
                            // relay the roster item
                            packet.setFrom(getID(senderJID)); // we don't do
                            // presence from
                            // the full JID
                            Log
                                    .debug("[Presence] relaying subscription from "
                                            + getID(session.getJID())
                                            + " to "
                                            + u.getUID());
                            u.broadcast(packet, session.getUser());
                        }
                    } else {
                        // otherwise force SUBSCRIBED
                        packet.setTo(session.getJID());
                        packet.setFrom(u.getJID());
                        packet.setType(Presence.SUBSCRIBED);
                        // The SUBSCRIBED reply is sent before any presence, so the client learns
                        // of the subscription first.
                        session.send(packet);
                        clearStoredSubscription(u, session.getJID());
                        // When addListener returns false, the contact's presence is pushed to this
                        // session right away.
                        if (!u.addListener(session)) {
                            sendPresence(session, u); // send a first presence
                            // update to the client, the
                            // sessions were added prior
                            // to listener
                            // this is done after the subscribed packet is sent
                            // back to the client in order not to confuse
                            // clients
                        }
                    }
                } else {
                    // The full session JID is passed as the subscriber. The contact side is
                    // reduced to its bare JID inside autoSubscribed.
                    autoSubscribed(session, session.getJID(), packet.getTo(),
                            session.getUser(), u);
                }
            } else {
                // Only local contacts are handled. Any other target is answered with
                // item-not-found and type modify.
                errorType = PacketError.MODIFY;
                errorCondition = "item-not-found";
                errorText = contactUID + " not found";
            }
        } catch (RealmException re) {
            errorText = re.getMessage();
            errorType = PacketError.CANCEL;
            errorCondition = "item-not-found";
            Log.printStackTrace(re);
        } catch (StreamException se) {
            Log.printStackTrace(se);
            // we did not write back anything yet. No recovery possible really
        } catch (Exception e) {
            errorText = e.getMessage();
            errorType = PacketError.CANCEL;
            Log.printStackTrace(e);
        }
        // send error packet if any
        if (errorType != null) {
            session.sendError(packet, errorType, errorCondition, errorText);
            if (transaction != null) {
                transaction.stop(false);
            }
        } else {
            if (transaction != null) {
                transaction.stop(true);
            }
        }
    }

    /**
     * handle subscribed message from a client
     * 
     * @param session
     *            the session from which the request is came
     * @param packet
     *            the packet
     */
    protected void subscribed(StreamEndPoint session, Packet packet) {

        Log.debug("[Presence] subscribed received: " + packet);
        if (!session.validate(packet)) {
            return; // invalid packet
        }

        MonitorTransaction transaction = null;
        if (authorizeTranFactory != null) {
            transaction = authorizeTranFactory.startTransaction();
        }

        try {
            String watcherUID = getID(packet.getTo()).toString();
            LocalUser u = RealmManager.getUser(watcherUID);
            if (u != null) {
                // The sender is rewritten to the session user's JID, whatever the client put in
                // "from".
                packet.setFrom(session.getUser().getJID());
                subscribedInternal(session, session.getUser(), u,
                        packet);
                if (transaction != null) {
                    transaction.stop(true);
                }
            } else {
                session.sendError(packet, PacketError.MODIFY,
                        "item-not-found", watcherUID + " not found.",
                        transaction);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.MODIFY,
                    "internal-server-error", e.toString(), transaction);
        }

    }

    /**
     * handle subscribed packet from a remote server
     * 
     * @param session
     *            the session
     * @param packet
     *            the possible packet
     * @param rs
     *            the remote session from which the packet comes
     */
    protected void subscribedRemote(StreamEndPoint session, Packet packet,
            RemoteSession rs) {
        Log.debug("[Presence] subscribed received: " + packet);
        if (!session.validate(packet)) {
            return; // invalid packet
        }

        MonitorTransaction transaction = null;
        if (authorizeTranFactory != null) {
            transaction = authorizeTranFactory.startTransaction();
        }

        try {
            // For a remote approval, the subscriber is resolved through the remote session's
            // endpoint for the "to" JID. If there is none, the reply is item-not-found.
            StreamEndPoint ep = rs.getEndPoint(packet.getTo());
            if (ep != null) {
                subscribedInternal(session, session.getUser(), ep
                        .getUser(), packet);
                if (transaction != null) {
                    transaction.stop(true);
                }
            } else {
                session.sendError(packet, PacketError.MODIFY,
                        "item-not-found", packet.getTo()
                                + " not found.", transaction);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.MODIFY,
                    "internal-server-error", e.toString(), transaction);
        }

    }

    private void clearStoredSubscription(BaseUser u, JID from) {
        // Only local users keep stored subscription requests; for any other user this does
        // nothing.
        if (u instanceof LocalUser) {
            ((LocalUser) u).deleteStoredSubscription(from);
        }
    }

    /**
     * Internal subscribe method
     * 
     * @param session
     * @param contact
     *            the contact
     * @param subscriber
     *            the subscriber
     * @param packet
     *            the packet
     * @throws Exception
     */
    private void subscribedInternal(StreamEndPoint session, BaseUser contact,
            BaseUser subscriber, Packet packet) throws Exception {
        // The order here is: drop any pending stored request, deliver the approval, update both
        // rosters, then link listeners.
        clearStoredSubscription(contact, subscriber.getJID());
        subscriber.broadcast(packet);
        // In this call, "to" is the subscriber and "from" is the contact. The true flag adds the
        // subscription.
        rosterHandler.updateSubscription(getID(packet.getTo()),
                getID(packet.getFrom()), session, true);

        // stores a link for all presence we are interested in
        for (Iterator i = subscriber.sessionsIterator(); i.hasNext();) {
            StreamEndPoint ep = (StreamEndPoint) i.next();
            // this is done after the SUBSCRIBED packet is received, so that no
            // problem with
            // a server that does not handle the unsolicited request
            // but make sure presence events aren't kept twice
            contact.addListener(ep);
        }
    }

    /**
     * handle unsubscribe requests
     * 
     * @param session
     *            the session
     * @param packet
     *            the unsubscribe packet
     */
    protected void unsubscribe(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet)) {
            return; // invalid packet
        }

        Log.debug("[Presence] unsubscribe received: " + packet);

        MonitorTransaction transaction = null;
        if (unsuTranFactory != null) {
            transaction = unsuTranFactory.startTransaction();
        }

        try {
            StreamDataFactory sdf = session.getDataFactory();
            // Here "from" is the unsubscribing user and "to" is the contact. This is the reverse
            // of the argument order in subscribedInternal.
            rosterHandler.updateSubscription(getID(packet.getFrom()),
                    getID(packet.getTo()), session, false);
            String uid = getID(packet.getTo()).toString();
            LocalUser u = RealmManager.getUser(uid);
            // We can only handle local user at this time
            if (u != null) {
                u.broadcast(packet, session.getUser());
                Presence p = (Presence) sdf
                        .createPacketNode(
                                NAME,
                                presenceClass == null ? (presenceClass = classForName("org.jabberstudio.jso.Presence"))
                                        : presenceClass);
                // An UNSUBSCRIBED reply from the contact's bare JID goes to every session of the
                // requester.
                p.setTo(session.getJID());
                p.setFrom(getID(packet.getTo()));
                p.setType(Presence.UNSUBSCRIBED);
                session.getUser().broadcast(p);
                // do it *after* sending it on the network
                clearStoredSubscription(u, session.getJID());
                // remove current user as a listener of u
                for (Iterator iter = session.getUser()
                        .availableSessionsIterator(); iter.hasNext();) {
                    u.removeListener((StreamEndPoint) iter.next());
                }
            }
            if (transaction != null)
                transaction.stop(true);
        } catch (Exception e) {
            Log.printStackTrace(e);
            if (transaction != null)
                transaction.stop(false);
            session.sendError(packet, PacketError.MODIFY,
                    "internal-server-error", e.toString());
        }
    }

    /**
     * handle an unsubscribed packet
     * 
     * @param session
     *            the sesssion
     * @param packet
     *            the packet
     */
    protected void unsubscribed(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet)) {
            return; // invalid packet
        }

        MonitorTransaction transaction = null;
        if (authorizeTranFactory != null) {
            transaction = authorizeTranFactory.startTransaction();
        }

        Log.debug("[Presence] unsubscribed received: " + packet);

        try {
            String subscriberUID = getID(packet.getTo()).toString();
            BaseUser u = RealmManager.getUser(subscriberUID);
            // We can only handle local user at this time
            if (u != null) {
                unsubscribedInternal(session, packet, u);
                if (transaction != null) {
                    transaction.stop(true);
                }
            } else {
                session.sendError(packet, PacketError.MODIFY,
                        "item-not-found", subscriberUID
                                + " not found.", transaction);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.MODIFY,
                    "internal-server-error", e.toString(), transaction);
        }
    }

    /**
     * Internal unsubscribed method
     * 
     * @param session
     * @throws org.jabberstudio.jso.StreamException
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     * @throws javax.xml.parsers.ParserConfigurationException
     */
    protected void unsubscribedInternal(StreamEndPoint session, Packet packet,
            BaseUser subscriber) throws StreamException, SAXException,
            IOException, ParserConfigurationException, Exception {
        session.getDataFactory();
        // although subscriber might be off line, broadcast will enqueue the
        // packet
        subscriber.broadcast(packet);
        rosterHandler.updateSubscription(getID(packet.getTo()),
                getID(packet.getFrom()), session, false);

        // remove current user as a listener of u
        for (Iterator iter = subscriber.sessionsIterator(); iter.hasNext();) {
            // Every session of the subscriber is unlinked from the current user, whether available
            // or not.
            session.getUser().removeListener((EndPointListener) iter.next());
        }
    }

    /**
     * Used to handle unsubscribed packet from a remote server
     * 
     * @param session
     *            the session
     * @param packet
     *            the packet
     * @param rs
     *            the remote session from which the packet comes
     */
    protected void unsubscribedRemote(StreamEndPoint session, Packet packet,
            RemoteSession rs) {
        if (!session.validate(packet)) {
            return; // invalid packet
        }

        Log.debug("[Presence] unsubscribed received: " + packet);
        MonitorTransaction transaction = null;
        if (authorizeTranFactory != null) {
            transaction = authorizeTranFactory.startTransaction();
        }

        try {
            StreamEndPoint ep = rs.getEndPoint(packet.getTo());
            if (ep != null) {
                unsubscribedInternal(session, packet, ep.getUser());
                if (transaction != null) {
                    transaction.stop(true);
                }
            } else {
                session.sendError(packet, PacketError.MODIFY,
                        "item-not-found", packet.getTo()
                                + " not found.", transaction);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            if (transaction != null) {
                transaction.stop(false);
            }
        }
    }

    /**
     * handle probe requests
     * 
     * @param session
     *            the session
     * @param packet
     *            a non-null packet. This isn't relayed but is used as a packet
     *            template
     */
    protected void probe(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet)) {
            return; // invalid packet
        }

        Log.debug("[Presence] probe received: " + packet);

        MonitorTransaction transaction = null;
        if (probeTranFactory != null) {
            transaction = probeTranFactory.startTransaction();
        }

        StreamDataFactory sdf = session.getDataFactory();
        boolean okToDisclose = true;

        try {
            String uid = getID(packet.getTo()).toString();
            LocalUser u = RealmManager.getUser(uid);
            if (u == null) {
                session.sendError(packet, PacketError.MODIFY,
                        "item-not-found", uid + " not found.");
                if (transaction != null)
                    transaction.stop(false);
                return;
            }
            // We can only handle local user at this time
            Presence p = null;
            StreamEndPoint ep = u.getSession(packet.getTo().getResource());
            if (ep != null && ep.getPresence() != null) {
                // The stored presence is copied, so the setFrom and setTo calls below do not alter
                // the session's own presence.
                p = (Presence) ep.getPresence().copy();
                p.setFrom(ep.getJID());
            }
            // With no stored presence, the probe is answered with unavailable anyway. Peers that
            // are servers get the stored presence with no privacy or roster check.
            if ((p == null)
                    || ((session instanceof ServerSession) && ((ServerSession) session)
                            .isAServer())) {
                okToDisclose = true;
            } else {
                // evaluate privacy but only if online
                if (ep != null
                        && PrivacyHandler.evaluate(p, u,
                                ep.getActivePrivacyList(), false) == false) {
                    Log.debug("[PresenceHandler#updatePresence:" + u.getJID()
                            + " ] privacy enforced");
                    okToDisclose = false;
                }
                // Without auto-subscribe, the prober's roster must hold the target with "both" or
                // "to". A missing item, or any other subscription value, hides the presence.
                if (!bAutoSubscribe && okToDisclose) {
                    StreamElement item = ((LocalUser) session.getUser())
                            .getRosterItem(u.getUID());
                    if (item != null) {
                        String subs = item
                                .getAttributeValue("subscription");
                        if (!RosterItem.BOTH.equals(subs)
                                && !RosterItem.TO.equals(subs)) {
                            okToDisclose = false;
                        }
                    } else {
                        okToDisclose = false;
                    }
                }
            }
            if (p == null) {
                p = (Presence) sdf
                        .createPacketNode(
                                NAME,
                                presenceClass == null ? (presenceClass = classForName("org.jabberstudio.jso.Presence"))
                                        : presenceClass);
                p.setFrom(u.getJID()); // equivalent to regular presence
                p.setType(Presence.UNAVAILABLE);
            } else if (!okToDisclose) {
                p.setFrom(u.getJID()); // equivalent to regular presence
                p.setType(Presence.UNAVAILABLE);
                p.setShow(null);
                p.setStatus(null);
                p.clearElements();
            }
            // The probe's id is copied, so the prober can match the reply to its request.
            p.setID(packet.getID());
            p.setTo(session.getJID());
            session.send(p, transaction);
            if (transaction != null) {
                transaction.stop(true);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            if (transaction != null) {
                transaction.stop(false);
            }
            session.sendError(packet, PacketError.MODIFY,
                    "internal-server-error", e.getMessage());
        }
    }

    private JID getID(JID jid) {
        if (jid == null) {
            return null;
        }
        if (jid.hasNode()) {
            return jid.toBareJID();
        }
        // no node part: return the JID unchanged
        return jid;
    }

    /*
     * In case of pubsub-subscribed newschannels, add endpoints to corresponding
     * news channels
     * 
     * @param newsRoster the roster having all news channel subscriptions for the
     * current user
     * 
     * @param session the stream endpoint @param add true to add listener, false
     * to remove listener
     */
    private void addRemoveListenerNewsChannel(StreamElement newsRoster,
            StreamEndPoint session, boolean add) throws Exception {

        if (newsRoster == null) {
            return;
        }
        StreamElement affiliationsElem = newsRoster
                .getFirstElement("affiliations");
        String domain = session.getJID().getDomain();
        // Only entity elements whose subscription is "subscribed" are acted on. The channel id is
        // encoded from the node name and the session's domain.
        for (Iterator i = affiliationsElem.listElements(
                "entity").iterator(); i.hasNext();) {
            StreamElement e = (StreamElement) i.next();
            String nodeName = e.getAttributeValue("node");
            if (e.getAttributeValue("subscription").equals(
                    "subscribed")) {
                String nodeId = NewsHandler.encode(nodeName, domain);
                NewsChannel nc = newsHandler.getNewsChannel(session, nodeId);
                if (nc != null) {
                    Log.debug("Activating news subscription:["
                            + session.getJID() + "] to " + nodeId);
                    if (add) {
                        nc.addListener(session);
                    } else {
                        nc.removeListener(session);
                    }
                } else {
                    Log.debug("[NewsChannel: " + nodeId
                            + "] does not exist or is not loaded during server initialization");
                    Log.debug("[NewsChannel: " + nodeId + "] "
                            + session.getJID() + " unable to subscribe");
                }
            }
        }
    }

    /**
     * A missing class is treated as a linkage failure. The checked ClassNotFoundException is
     * rethrown as NoClassDefFoundError, with the original as its cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) new NoClassDefFoundError()
                    .initCause(cnfe);
        }
    }

}
