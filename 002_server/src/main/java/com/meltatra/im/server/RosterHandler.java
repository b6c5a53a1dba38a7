/*
 * Serves roster get and set requests for local sessions and keeps subscription state in step in
 * both users' rosters. For a set, process edits the user's locked roster item by item, then saves
 * or releases it. It then handles queued removals in one of two ways: it holds the client's result
 * until the removal push, or it deletes pending records at once. The subscription helpers run
 * while a user's roster is taken with getRoster(session, true) and finish by saving or releasing
 * it. They push the changed item to the user's sessions, paired with any delayed result found
 * through DelayedRosterResultComparator. The news roster helpers keep pubsub affiliations in user
 * settings and are synchronized on the handler instance.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.provider.UserSettingsStorageProvider;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamText;
import org.jabberstudio.jso.x.core.RosterItem;
import org.jabberstudio.jso.x.core.RosterQuery;
import org.jabberstudio.jso.x.muc.MUCUserQuery;
import org.jabberstudio.jso.x.pubsub.EntityContainer;
import org.jabberstudio.jso.x.pubsub.PubSubEntityElement;
import org.jabberstudio.jso.x.pubsub.PubSubQuery;
import org.xml.sax.SAXException;

/**
 * Handles roster (contact list) requests.
 */
public class RosterHandler extends AbstractHandler {

	UserSettingsStorageProvider us = RealmManager
			.getUserSettingsStorageProvider();

	/**
	 * NSI of the top-level element of a roster request.
	 */
	protected static final NSI QUERY_NSI = new NSI("query", "jabber:iq:roster");

	/**
	 * NSI of an item in the roster request.
	 */
	protected static final NSI ITEM_NAME = new NSI("item", null);
	/**
	 * Monitor transaction factories for the roster-get and roster-set paths. They stay null when
	 * there is no monitor interface or the lookup throws, and process then carries a null
	 * transaction through its replies.
	 */
	static MonitorTransactionFactory getTranFactory = null;
	static MonitorTransactionFactory setTranFactory = null;
	/**
	 * Equality test used to find a queued set result that belongs to a later removal push, by JID
	 * and subscription value.
	 */
	DelayedRosterResultComparator _delayedResultComparator = new DelayedRosterResultComparator();
	static {
		// Runs once when the class loads. An exception is only printed, which can leave both
		// factories null, or only the get factory set if the second lookup fails.
		MonitorInterface monitor = NMS.get().getMonitorInterface();
		if (monitor != null) {
			try {
				getTranFactory = monitor
						.getTransactionFactory("roster-get");
				setTranFactory = monitor
						.getTransactionFactory("roster-set");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles a roster request.
	 */
	public void process(StreamEndPoint sep, Packet packet,
			ClientPacketDispatcher dispatcher) {
		// Packets from a remote server endpoint are delivered onward, not handled. Endpoints that
		// are neither client sessions nor gatewayed get a bare result and no roster change.
		if (sep instanceof RemoteEndPoint) {
			deliver(sep, packet);
			return;
		} else if (!(sep instanceof ClientSession)
				&& !(sep instanceof GatewayedEndPoint)) {
			sep.sendResult(packet);
			return;
		}
		StreamEndPoint session = sep;
		String errorText = null;
		PacketError.Type errorType = null;
		StreamElement responseQuery = null;
		// The set and get paths both need the LocalUser roster methods, so the user is cast here
		// before any branch is taken.
		LocalUser user = (LocalUser) session.getUser();
		StreamDataFactory sdf = session.getDataFactory();
		MonitorTransaction transaction = null;

		// When validation fails the method returns without sending a reply itself.
		if (!session.validate(packet)) {
			return;
		}

		if (packet.getType() == InfoQuery.SET) {
			if (setTranFactory != null) {
				transaction = setTranFactory.startTransaction();
			}

			// The policy check comes before the roster is touched, so a forbidden user gets an
			// auth error and no roster lock is taken; errorText is still null at this point.
			if (!IMPolicyManager.canManageRoster(user)) {
				session.sendError(packet, PacketError.AUTH, "forbidden", errorText,
						transaction);
				return;
			}

			responseQuery = sdf.createElementNode(QUERY_NSI, null);

			// Copies of existing items the client asked to remove, taken before the stored item is
			// marked remove. They are processed after the roster lock is dropped.
			LinkedList removals = new LinkedList();
			// The reply to the client's set is built up front so it can be queued as a delayed
			// result and sent together with a later removal push.
			Packet result = sdf.createPacketNode(packet.getNSI());
			result.setID(packet.getID());
			result.setType(InfoQuery.RESULT);
			result.setTo(session.getJID());
			// Tracks whether this method currently holds the roster lock, so the catch block
			// releases it only when needed.
			boolean held = false;

			try {
				List queryNodes = packet.listElements("query");
				// Only the first query child is processed. A missing query throws, and the catch
				// block turns that into a cancel error.
				RosterQuery query = (RosterQuery) queryNodes.get(0);

				boolean dirty = false;
				// Takes the roster for update. Every path after this must end in saveRoster or
				// releaseRoster.
				StreamElement roster = user.getRoster(session, true);
				held = true;

				for (Iterator i = query.listElements().iterator(); i.hasNext();) {
					RosterItem item = (RosterItem) i.next();
					StreamElement oldItem = user.getRosterItem(item.getJID()
							.toString());

					// A remove of an item that carries a MUC user element happens at once and is
					// echoed in the push. Any other existing item is queued in removals and marked
					// remove in place, which leaves dirty unchanged. A remove of an unknown JID
					// does nothing.
					if (item.getSubscription().equals(RosterItem.REMOVE)) {
						if (oldItem != null
								&& !oldItem.listElements(MUCUserQuery.NAME)
										.isEmpty()) {
							user.removeRosterItem(item.getJID().toString());
							responseQuery.add((StreamElement) item.copy());
							dirty = true;
						} else if (oldItem != null) {
							removals.add((StreamElement) oldItem.copy());
							oldItem.setAttributeValue("subscription", "remove");
						}
					} else {
						// An existing item keeps its subscription and takes only the new groups
						// and name. A new item always starts at subscription none, whatever the
						// client sent.
						if (oldItem != null) {
							oldItem = updateItem(oldItem, item);
							StreamElement copy = (StreamElement) oldItem.copy();
							responseQuery.add(copy);
						} else {
							item.setAttributeValue("subscription", "none");
							user.addRosterItem(item.getJID().toString(), item);
							responseQuery.add((StreamElement) item.copy());
						}
						dirty = true;
					}
				}

				// The code treats saveRoster, like releaseRoster, as ending the hold, so held is
				// cleared on both branches.
				if (dirty) {
					user.saveRoster();
					Log.debug("[Roster] modified roster: " + roster);
				} else {
					user.releaseRoster();
				}
				held = false;

				for (Iterator i = removals.iterator(); i.hasNext();) {
					StreamElement item = (StreamElement) i.next();
					String sType = item.getAttributeValue("subscription");
					String sJID = item.getAttributeValue("jid");

					// Items with subscription to, from or both are answered later. The result is
					// queued against the item, and unsubscribe or unsubscribed presence is routed
					// so the subscription helpers perform the removal push. For example, both
					// sends both presences, while from sends only unsubscribed.
					if (sType != null && !RosterItem.NONE.equals(sType)
							&& !RosterItem.REMOVE.equals(sType)) {
						// held for the push that removes the item
						item.setAttributeValue("subscription", "remove");
						// The queued result is later found by JID and by subscription remove
						// through DelayedRosterResultComparator.
						session.addDelayedResult(result, item);

						// With to or both this user receives the contact's presence, so the
						// contact is sent unsubscribe.
						if (RosterItem.BOTH.equals(sType) || RosterItem.TO.equals(sType)) {
							Presence p = (Presence) sdf
									.createPacketNode(
											PresenceHandler.NAME,
											(presenceClass == null) ? (presenceClass = classForName("org.jabberstudio.jso.Presence"))
													: presenceClass);
							p.setTo(new JID(sJID));
							p.setFrom(user.getJID());
							p.setType(Presence.UNSUBSCRIBE);
							dispatcher.handle(session, p);
						}
						// With from or both the contact receives this user's presence, so
						// unsubscribed cancels that.
						if (RosterItem.BOTH.equals(sType) || RosterItem.FROM.equals(sType)) {
							Presence p = (Presence) sdf
									.createPacketNode(
											PresenceHandler.NAME,
											(presenceClass == null) ? (presenceClass = classForName("org.jabberstudio.jso.Presence"))
													: presenceClass);
							p.setTo(new JID(sJID));
							p.setFrom(user.getJID());
							p.setType(Presence.UNSUBSCRIBED);
							dispatcher.handle(session, p);
						}
					} else {
						// Client sent a roster item with a subs type of none or
						// has a pending subscription modification.
						user.getRoster(session, true);
						held = true;
						user.removeRosterItem(sJID);
						user.saveRoster();
						held = false;
						item.setAttributeValue("subscription", "remove");
						item.setAttributeValue("ask", null);
						pushRosterItem(session, item, result);
						Log.debug("[Roster] removing pending subscription record");

						// If the contact is local, its stored subscription request from this user
						// is dropped.
						LocalUser contact = RealmManager.getUser(sJID);
						if (contact != null) {
							contact.deleteStoredSubscription(user.getUID());
						}
						continue;
					}
				}
			} catch (Exception e) {
				// On failure the lock is released if still held, and any queued result is
				// withdrawn so the error reply below is the only answer.
				if (held) {
					user.releaseRoster();
				}
				session.removeDelayedResult(result);
				Log.printStackTrace(e);
				errorType = PacketError.CANCEL;
				errorText = e.getMessage();
			}

			// With no removals queued, the client is answered now: the push is broadcast and also
			// handed to sendResult. With removals queued and no error, nothing is sent here,
			// because the result travels with the later removal push.
			if (removals.isEmpty()) {
				if (errorType == null) {
					Packet p = sdf.createPacketNode(IQ_NAME,
							(infoQueryClass == null) ? (infoQueryClass = classForName("org.jabberstudio.jso.InfoQuery"))
									: infoQueryClass);
					p.setType(InfoQuery.SET);
					p.add(responseQuery);
					// Each push gets a fresh ID so it is not confused with the client's request
					// ID.
					p.setID(NMS.getUniqueID());

					user.broadcast(p, session);
					session.sendResult(packet, (StreamElement) null, (JID) null,
							(JID) null, transaction, p);
				} else {
					session.sendError(packet, errorType, "internal-server-error",
							errorText, transaction);
				}
			} else if (errorType != null) {
				session.sendError(packet, errorType, "internal-server-error", errorText,
						transaction);
			}
		} else if (packet.getType() == InfoQuery.GET) {
			if (getTranFactory != null) {
				transaction = getTranFactory.startTransaction();
			}
			// Set once the read-only take is released, so the catch block does not release it a
			// second time.
			boolean released = false;
			try {
				StreamElement dq = null;
				// The roster is taken read-only and released at once; the element is used after
				// that without the lock. A null roster becomes an empty query.
				responseQuery = user.getRoster(session, false);
				user.releaseRoster();
				released = true;
				if (responseQuery == null) {
					responseQuery = sdf.createElementNode(QUERY_NSI, null);
				}

				// For each item with subscription to or both, registers this session as a listener
				// on that contact. This only happens while the session is available and has not
				// yet had a roster request; otherwise every item is skipped.
				for (Iterator i = responseQuery.listElements().iterator(); i
						.hasNext();) {
					StreamElement e = (StreamElement) i.next();
					String uid = e.getAttributeValue("jid");
					try {
						BaseUser u = getUser(new JID(uid));
						if (session.rosterRequested() || !session.isAvailable()) {
							continue;
						}

						String subs = e.getAttributeValue("subscription");
						if (subs != null) {
							if (u == null) {
								Log.debug("[Roster] cannot locate jid: " + uid);
							} else {
								if (RosterItem.BOTH.equals(subs)
										|| RosterItem.TO.equals(subs)) {
									u.addListener(session);
								}
							}
						}
					} catch (Exception re) {
						Log.printStackTrace(re);
					}
				}
				// Marked after the loop, so later roster gets from this session skip listener
				// registration.
				session.setRosterRequested(true);
				session.sendResult(packet, responseQuery, transaction);
			} catch (Exception e) {
				Log.printStackTrace(e);
				if (!released) {
					user.releaseRoster();
				}
				errorType = PacketError.CANCEL;
				errorText = e.getMessage();
			}
			if (errorType != null) {
				session.sendError(packet, errorType, "internal-server-error", errorText,
						transaction);
			}
		} else {
			// Any IQ type other than set or get is rejected as a bad request.
			session.sendError(packet, PacketError.MODIFY, "bad-request",
					"IQ request types are set or get, period.");
		}
	}

	/**
	 * Merges the items of <tt>that</tt> into <tt>into</tt>.
	 * 
	 * @param into
	 *            merged items go in here
	 * @param that
	 *            items in here are merged into <tt>into</tt>
	 * @param overwrite
	 *            if <tt>that</tt> contains items with the same JID as another
	 *            item in <tt>into</tt>, then if this flag is <tt>true</tt>,
	 *            the corresponding item in <tt>into</tt> will be replaced by
	 *            the item in <tt>that</tt>
	 * @return the merged element, or <tt>that</tt> if <tt>into</tt> is null
	 */
	private StreamElement merge(StreamElement into, StreamElement that,
			boolean overwrite) {
		if (into == null) {
			return that;
		}
		// Indexes into by jid; a duplicate jid in into keeps only the later one in the index.
		// Items of that whose jid is already present replace the existing item only when overwrite
		// is set; all others are appended. Example: into {a, b}, that {b', c}, with overwrite
		// false, gives {a, b, c}.
		HashMap jids = new HashMap();

		for (Iterator i = into.listElements().iterator(); i.hasNext();) {
			StreamElement e = (StreamElement) i.next();
			jids.put(e.getAttributeValue("jid"), e);
		}

		for (Iterator i = that.listElements().iterator(); i.hasNext();) {
			StreamElement e = (StreamElement) i.next();
			StreamElement item = (StreamElement) jids.get(e
					.getAttributeValue("jid"));
			if (item != null) {
				if (overwrite) {
					into.remove(item);
					into.add(e);
				}
			} else {
				into.add(e);
			}
		}

		return into;
	}

	/**
	 * Adds a subscription type to a roster item.
	 * 
	 * @param item
	 *            roster item
	 * @param stype
	 *            to or from or both
	 */
	private boolean addSubscription(StreamElement item, RosterItem.SubscriptionType stype) {
		// Returns whether the stored value changed. Example with TO: from becomes both, none or
		// missing becomes to, and to or both stay as they are and return false.
		boolean modified = true;
		String subs = item.getAttributeValue("subscription");

		Log.debug("[Roster] upgrading subscription to " + stype
				+ " for item: " + item);

		if (stype.equals(RosterItem.TO)) {
			if (RosterItem.FROM.equals(subs)) {
				item.setAttributeValue("subscription", RosterItem.BOTH.toString());
			} else if (subs == null || RosterItem.NONE.equals(subs)) {
				item.setAttributeValue("subscription", RosterItem.TO.toString());
			} else {
				modified = false;
			}
		} else if (stype.equals(RosterItem.FROM)) {
			if (RosterItem.TO.equals(subs)) {
				item.setAttributeValue("subscription", RosterItem.BOTH.toString());
			} else if (subs == null || RosterItem.NONE.equals(subs)) {
				item.setAttributeValue("subscription", RosterItem.FROM.toString());
			} else {
				modified = false;
			}
		} else if (stype.equals(RosterItem.BOTH)) {
			item.setAttributeValue("subscription", RosterItem.BOTH.toString());
			modified = false;
		}

		return modified;
	}

	/**
	 * Updates a roster item with the groups and name of a new copy of it.
	 * Its subscription is only changed through presence handling.
	 * 
	 * @param oldItem
	 *            old roster item
	 * @param newItem
	 *            new copy of old roster item
	 */
	private StreamElement updateItem(StreamElement oldItem, RosterItem newItem) {
		// A subscription sent by the client is only logged; the stored value is kept.
		if (newItem.getAttributeValue("subscription") != null) {
			Log.debug("[Roster] subscription of roster item kept: "
					+ oldItem.getAttributeValue("subscription"));
		}

		// Groups are replaced wholesale, so an update without groups leaves the item with none. A
		// missing name keeps the old name.
		oldItem.clearElements("group");
		List glist = newItem.listElements("group");
		if (glist != null && glist.size() > 0) {
			for (Iterator k = glist.iterator(); k.hasNext();) {
				StreamElement g = (StreamElement) k.next();
				oldItem.add((StreamElement) g.copy());
			}
		}

		String name = newItem.getDisplayName();
		if (name != null) {
			oldItem.setAttributeValue("name", name);
		}

		Log.debug("[Roster] updated roster item: " + oldItem.toString());

		return oldItem;
	}

	/**
	 * Removes a subscription type from a roster item.
	 * 
	 * @param item
	 *            roster item
	 * @param stype
	 *            to or from or both
	 */
	private boolean removeSubscription(StreamElement item, RosterItem.SubscriptionType stype) {
		// Returns true only when the item ends as remove, meaning the caller should delete it. A
		// missing value counts as none. Example with TO: both leaves from, from stays from, and to
		// becomes none.
		boolean remove = false;
		String subs = item.getAttributeValue("subscription");

		if (subs == null) {
			subs = "none";
		}

		Log.debug("[Roster] remove subscription type=" + stype + " for item: "
				+ item.toString());

		if (stype.equals(RosterItem.TO)) {
			if (RosterItem.BOTH.equals(subs)) {
				item.setAttributeValue("subscription", RosterItem.FROM.toString());
			} else if (RosterItem.REMOVE.equals(subs)) {
				item.setAttributeValue("subscription", RosterItem.REMOVE.toString());
				remove = true;
			} else if (!RosterItem.FROM.equals(subs)) {
				item.setAttributeValue("subscription", RosterItem.NONE.toString());

			}
		} else if (stype.equals(RosterItem.FROM)) {
			if (RosterItem.BOTH.equals(subs)) {
				item.setAttributeValue("subscription", RosterItem.TO.toString());
			} else if (RosterItem.REMOVE.equals(subs)) {
				item.setAttributeValue("subscription", RosterItem.REMOVE.toString());
				remove = true;
			} else if (!RosterItem.TO.equals(subs)) {
				item.setAttributeValue("subscription", RosterItem.NONE.toString());
			}
		} else if (stype.equals(RosterItem.BOTH)) {
			item.setAttributeValue("subscription", RosterItem.NONE.toString());
		} else if (stype.equals(RosterItem.REMOVE)) {
			item.setAttributeValue("subscription", RosterItem.REMOVE.toString());
			remove = true;
		}

		Log.debug("[Roster] removeSubscription - updated roster item: "
				+ item.toString() + " remove=" + remove);
		return remove;
	}

	/**
	 * Sends a subscription request to <tt>u</tt>.
	 * 
	 * @param session
	 *            session
	 * @param u
	 *            user
	 * @param packet
	 *            original presence packet
	 * @return <tt>true</tt> if the subscription request will be forwarded<br>
	 * <tt>false</tt> if the user already has a subscription to the user
	 */
	protected boolean ask(StreamEndPoint session, BaseUser u, Packet packet)
			throws StreamException, SAXException, IOException,
			ParserConfigurationException, Exception {
		// Starts true. It is cleared for a self-subscription, or when the target's roster already
		// lists the subscriber with from or both.
		boolean ask = true;
		BaseUser subscriber = session.getUser();
		// The subscriber is looked up in the target's roster by bare JID, so the resource is
		// ignored.
		String subscriberUID = session.getJID().toBareJID().toString();
		String toSubscription = null;
		StreamDataFactory sdf = session.getDataFactory();

		if (subscriber.equals(u)) {
			ask = false;
		}

		StreamElement item = null;

		if (u instanceof LocalUser) {
			LocalUser lu = (LocalUser) u;
			// The target's roster is taken read-only and released once the lookup is done.
			StreamElement toRoster = lu.getRoster(session, false);

			if (toRoster != null) {
				item = lu.getRosterItem(subscriberUID);

				if (item != null) {
					toSubscription = item.getAttributeValue("subscription");
					if (toSubscription != null
							&& (RosterItem.BOTH.equals(toSubscription) || RosterItem.FROM
									.equals(toSubscription))) {
						ask = false;
					} else {
						Log.debug("[Roster:" + u.getUID()
								+ "] subscription for " + subscriberUID
								+ " is " + toSubscription);
					}
				} else {
					Log.debug("[Roster:" + u.getUID() + "] not in roster: "
							+ subscriberUID);
				}
			} else {
				Log.debug("[Roster] null roster for " + u.getUID());
			}
			lu.releaseRoster();
		} else {
			Log.debug("[Roster] asking non-local user: " + u.getUID());
			ask = true;
		}

		Log.debug("[Roster] ask from - " + subscriberUID + " to " + u.getUID()
				+ " ask=" + ask);

		// No request goes out. Instead, the subscriber's own item is brought in line with the
		// target's view: target both makes it both, and target from makes it to. Subscribing to
		// oneself forces both and creates the item if it is missing.
		if (!ask) {
			// nothing to do - we already have a mutual subscription
			// or the user is trying to subscribe to himself
			if (subscriber instanceof LocalUser) {
				((LocalUser) subscriber).getRoster(session, true);
				StreamElement e = ((LocalUser) subscriber).getRosterItem(u
						.getUID());
				boolean dirty = false;
				if (e != null) {
					String subs = e.getAttributeValue("subscription");
					if (RosterItem.BOTH.equals(toSubscription) && !RosterItem.BOTH.equals(subs)) {
						e.setAttributeValue("subscription", RosterItem.BOTH.toString());
						dirty = true;
					} else if (RosterItem.FROM.equals(toSubscription) && !RosterItem.TO.equals(subs)) {
						e.setAttributeValue("subscription", RosterItem.TO.toString());
						dirty = true;
					}
				}

				if (subscriber.equals(u)) {
					if (e != null) {
						e.setAttributeValue("subscription", RosterItem.BOTH.toString());
					} else {
						e = sdf.createElementNode(ITEM_NAME, null);
						e.setAttributeValue("jid", u.getUID());
						e.setAttributeValue("subscription", RosterItem.BOTH.toString());
						((LocalUser) subscriber).addRosterItem(u.getUID(), e);
					}
					item = e;
					dirty = true;
				}

				// When something changed, the roster is saved and a copy is pushed to this
				// session; otherwise the lock taken at the top of this block is released.
				if (dirty) {
					// there's something to sync
					Log.debug("[Roster] synchronizing roster of "
							+ session.getJID() + " with roster of "
							+ u.getUID());
					((LocalUser) subscriber).saveRoster();
					pushRosterItem((ClientSession) session,
							(StreamElement) e.copy(null));
				} else {
					((LocalUser) subscriber).releaseRoster();
				}
			}
			return ask;
		}

		// the values of ask and item flag that a new subscribe request must
		// be sent to the target JID
		if (subscriber instanceof LocalUser) {
			((LocalUser) subscriber).getRoster(session, true);
			// For a local subscriber, item is replaced by the subscriber's own entry for the
			// target, which may be null. A non-local subscriber keeps whatever the target lookup
			// found.
			item = ((LocalUser) subscriber).getRosterItem(u.getUID());
		}

		if (item == null) {
			// add newly discovered JIDs
			Log.debug("[Roster] ask target not in roster: " + subscriberUID);
			item = sdf.createElementNode(ITEM_NAME, null);
			item.setAttributeValue("jid", u.getUID());
			item.setAttributeValue("subscription", RosterItem.NONE.toString());

			if (subscriber instanceof LocalUser) {
				((LocalUser) subscriber).addRosterItem(u.getUID(), item);
			}
		}

		// Marks the request as pending. This is saved before the request is stored on the target.
		item.setAttributeValue("ask", "subscribe");

		if (subscriber instanceof LocalUser) {
			((LocalUser) subscriber).saveRoster();
		}

		// A local target keeps the subscribe presence so it can be cleared later through
		// deleteStoredSubscription.
		if (u instanceof LocalUser) {
			((LocalUser) u).addStoredSubscription(subscriber.getJID(), packet);
		}

		// now send the request to the target JID
		StreamElement askQuery = sdf.createElementNode(QUERY_NSI, null);
		askQuery.add((StreamElement) item.copy());

		// The pending item is pushed only to the requesting session, as a set addressed from the
		// target.
		Packet p = sdf.createPacketNode(IQ_NAME,
				(infoQueryClass == null) ? (infoQueryClass = classForName("org.jabberstudio.jso.InfoQuery"))
						: infoQueryClass);
		p.setType(InfoQuery.SET);
		p.add(askQuery);
		p.setTo(session.getJID());
		p.setFrom(u.getJID());
		p.setID(NMS.getUniqueID());
		session.send(p);

		return true;
	}

	/**
	 * Same push, with no delayed result attached.
	 */
	public void pushRosterItem(StreamEndPoint session, StreamElement item)
			throws StreamException {
		pushRosterItem(session, item, null);
	}

	/**
	 * Builds a one-item roster push, broadcasts it with this session passed, and sends it to this
	 * session. When resultPacket is given, the push and the result go out in one send, push first,
	 * so the client sees the push before the result of its own set.
	 */
	public void pushRosterItem(StreamEndPoint session, StreamElement item,
			Packet resultPacket) throws StreamException {
		StreamDataFactory sdf = session.getDataFactory();

		Packet p = sdf.createPacketNode(IQ_NAME,
				(infoQueryClass == null) ? (infoQueryClass = classForName("org.jabberstudio.jso.InfoQuery"))
						: infoQueryClass);
		p.setType(InfoQuery.SET);
		p.setTo(session.getJID());
		p.setID(NMS.getUniqueID());

		RosterQuery query = (RosterQuery) sdf
				.createElementNode(
						QUERY_NSI,
						(rosterQueryClass == null) ? (rosterQueryClass = classForName("org.jabberstudio.jso.x.core.RosterQuery"))
								: rosterQueryClass);

		p.add(query);
		query.add(item);

		session.getUser().broadcast(p, session);

		if (resultPacket != null) {
			// a delayed result is being returned
			Packet[] pa = new Packet[2];
			pa[0] = p;
			pa[1] = resultPacket;
			session.send(pa);
		} else {
			session.send(p);
		}
	}

	/**
	 * Deletes the item for itemJID and pushes a copy with subscription remove. When there is no
	 * such item it returns false and releases the lock. If a queued set result matches the pushed
	 * copy, the push and that result go to this session together; otherwise the push is broadcast
	 * to all of the user's sessions.
	 */
	protected boolean removeSubscription(LocalUser user, ClientSession session,
			JID itemJID) throws StreamException, Exception {
		StreamDataFactory sdf = session.getDataFactory();

		Packet p = sdf.createPacketNode(IQ_NAME,
				(infoQueryClass == null) ? (infoQueryClass = classForName("org.jabberstudio.jso.InfoQuery"))
						: infoQueryClass);
		p.setType(InfoQuery.SET);

		RosterQuery query = (RosterQuery) sdf
				.createElementNode(
						QUERY_NSI,
						(rosterQueryClass == null) ? (rosterQueryClass = classForName("org.jabberstudio.jso.x.core.RosterQuery"))
								: rosterQueryClass);

		p.add(query);

		String sItemJID = itemJID.toString();
		user.getRoster(session, true);
		StreamElement item = user.getRosterItem(sItemJID);

		if (item != null) {
			item = (StreamElement) item.copy();
			item.setAttributeValue("subscription", "remove");
			query.add(item);
			user.removeRosterItem(sItemJID);
			user.saveRoster();

			Packet result = session.getDelayedResult(_delayedResultComparator,
					item);
			if (result == null) {
				user.broadcast(p);
			} else {
				user.broadcast(p, session);
				Packet[] pa = new Packet[2];
				pa[0] = p;
				pa[1] = result;
				session.send(pa);
			}

			Log.debug("[Roster] pushed roster update (remove): " + p);
			return true;
		} else {
			user.releaseRoster();
		}

		return false;
	}

	/**
	 * Expects the caller to have taken user's roster for update, as the JID-based overload does,
	 * and always ends by saving or releasing it. Returns modified only, so a removal alone reports
	 * false.
	 */
	protected boolean updateSubscription(LocalUser user,
			StreamEndPoint session, JID itemJID, boolean subscribed,
			RosterItem.SubscriptionType type) throws StreamException, Exception {
		boolean modified = false;
		boolean removed = false;
		StreamDataFactory sdf = session.getDataFactory();

		Packet p = sdf.createPacketNode(IQ_NAME,
				(infoQueryClass == null) ? (infoQueryClass = classForName("org.jabberstudio.jso.InfoQuery"))
						: infoQueryClass);
		p.setType(InfoQuery.SET);

		RosterQuery query = (RosterQuery) sdf
				.createElementNode(
						QUERY_NSI,
						(rosterQueryClass == null) ? (rosterQueryClass = classForName("org.jabberstudio.jso.x.core.RosterQuery"))
								: rosterQueryClass);

		p.add(query);
		StreamElement item;
		String sItemJID = itemJID.toString();
		item = user.getRosterItem(sItemJID);

		if (item == null) {
			Log.debug("[Roster] update subscription of non-existing item "
					+ sItemJID + " in roster of " + user.getUID() + " add="
					+ subscribed);
			// a missing item is not created for a TO subscription
			if (!RosterItem.TO.equals(type)) {
				// A new item is built for from or both. When granting, it is stored with that type
				// and saved. When revoking, only the stored request is dropped, and the roster is
				// released unsaved.
				item = query.createItem(itemJID);
				if (subscribed) {
					item.setAttributeValue("subscription", type.toString());
					user.addRosterItem(sItemJID, (StreamElement) item.copy());
					modified = true;
				} else {
					item.setAttributeValue("subscription", "none");
					user.deleteStoredSubscription(itemJID);
				}
			}
		} else {
			// Granting with to or both clears the pending ask; granting with from or both drops
			// the stored request.
			if (subscribed) {
				modified = addSubscription(item, type);
				if (RosterItem.TO.equals(type) || RosterItem.BOTH.equals(type)) {
					item.setAttributeValue("ask", null);
				}
				if (RosterItem.FROM.equals(type) || RosterItem.BOTH.equals(type)) {
					user.deleteStoredSubscription(itemJID);
				}
			} else {
				String subs = item.getAttributeValue("subscription");
				// Revoking counts as a change when the item held both or exactly this type;
				// clearing ask for to or both always counts as a change.
				modified = RosterItem.BOTH.equals(subs) || type.equals(subs);

				if (RosterItem.FROM.equals(type) || RosterItem.BOTH.equals(type)) {
					user.deleteStoredSubscription(itemJID);
				}

				if (RosterItem.TO.equals(type) || RosterItem.BOTH.equals(type)) {
					modified = true;
					item.setAttributeValue("ask", null);
				}
				// A true return means the item's subscription became remove, so it is taken out of
				// the roster.
				if (removeSubscription(item, type)) {
					// remove roster item
					user.removeRosterItem(sItemJID);
					removed = true;
				}
			}
			query.add((StreamElement) item.copy());
		}

		// The pushed copy is paired with a matching queued set result if there is one, in the same
		// way as the removal push above.
		if (modified || removed) {
			user.saveRoster();

			Packet result = session.getDelayedResult(_delayedResultComparator,
					item);
			if (result == null) {
				user.broadcast(p);
			} else {
				user.broadcast(p, session);
				Packet[] pa = new Packet[2];
				pa[0] = p;
				pa[1] = result;
				session.send(pa);
			}

			Log.debug("[Roster] pushed roster update: " + p);
		} else {
			user.releaseRoster();
		}

		return modified;
	}

	/**
	 * Updates the subscription between <tt>from</tt> and <tt>to</tt> in the
	 * rosters of both users, where they are local.
	 * 
	 * @param from
	 * @param to
	 * @param session
	 * @param subscribed
	 * @return whether the roster of <tt>from</tt> was modified
	 */
	protected boolean updateSubscription(JID from, JID to,
			StreamEndPoint session, boolean subscribed) throws StreamException,
			SAXException, IOException, ParserConfigurationException, Exception {
		// Applies one subscription change from both sides: the subscriber's item for to changes
		// its TO part, and the contact's item for from changes its FROM part. Each side has its
		// own try, so a failure on one side still lets the other run. Only the subscriber side's
		// result is returned.
		boolean modified = false;
		session.getDataFactory();
		StreamElement roster = null;

		Log.debug("[Roster] updateSubscription from " + from.toString()
				+ " to " + to.toString() + " add=" + subscribed);

		LocalUser subscriber = RealmManager.getUser(from.toString());
		LocalUser contact = RealmManager.getUser(to.toString());

		try {
			if (subscriber != null) {
				// Lock taken here is ended inside updateSubscription by its save or release.
				subscriber.getRoster(session, true);
				modified = updateSubscription(subscriber, session, to,
						subscribed, RosterItem.TO);
			}
		} catch (RealmException re) {
			Log.printStackTrace(re);
			Log.debug("[Roster] updateSubscription error: " + re.getMessage());
		} catch (StreamException se) {
			Log.printStackTrace(se);
			Log.debug("[Roster] failed to push updated roster: "
					+ se.getMessage());
		} catch (Exception e) {
			Log.printStackTrace(e);
			Log.debug("[Roster] updateSubscription error: " + e.getMessage());
		}

		try {
			roster = null;
			if (contact != null) {
				roster = contact.getRoster(session, true);
				updateSubscription(contact, session, from, subscribed,
						RosterItem.FROM);
			}
		} catch (RealmException re) {
			// The contact's lock is released only if getRoster had returned a roster before the
			// failure.
			if (roster != null && contact != null) {
				contact.releaseRoster();
			}
			Log.debug("[Roster] updateSubscription error " + re.getMessage());
		} catch (StreamException se) {
			if (roster != null && contact != null) {
				contact.releaseRoster();
			}
			Log.debug("[Roster] failed to push updated roster: "
					+ se.getMessage());
		} catch (Exception e) {
			if (roster != null && contact != null) {
				contact.releaseRoster();
			}

			Log.printStackTrace(e);
			Log.debug("[Roster] updateSubscription error: " + e.getMessage());
		}

		return modified;
	}

	/*
	 * Parses a roster query from XML, or returns null for empty input.
	 */
	protected static StreamElement buildRosterQuery(String xml,
			StreamEndPoint session) throws SAXException, IOException,
			ParserConfigurationException, Exception {
		Log.debug("[RosterHandler#buildRosterQuery] from " + xml);

		StreamElement query = null;

		// Null or blank input gives null; otherwise the parsed XML is imported through the
		// session.
		if (xml != null && xml.trim().length() > 0) {
			query = session.importElement(parseXML(xml));
		} else {
			Log.debug("[RosterHandler#buildRosterQuery] returning null");
		}
		return query;
	}

	protected static boolean hasGroup(StreamElement item, String pattern) {
		// True when any group has exactly one text node equal to pattern, compared
		// case-sensitively. Groups with no text or several text nodes never match.
		for (Iterator g = item.listElements("group").iterator(); g.hasNext();) {
			StreamElement group = (StreamElement) g.next();
			if (group.listText().size() == 1) {
				if (((StreamText) group.listText().get(0)).getValue().equals(
						pattern)) {
					return true;
				}
			}
		}
		return false;
	}

	protected synchronized StreamElement getNewsRoster(BaseUser user,
			StreamEndPoint session) throws SAXException, IOException,
			ParserConfigurationException, Exception {
		return UserSettings.getNewsRoster(user, session);
	}

	protected synchronized void updateNewsRoster(BaseUser user,
			StreamElement entity, String nodeName, StreamEndPoint session,
			boolean overwrite) throws SAXException, Exception {
		StreamElement newsRoster = null;
		StreamElement entities = null;
		boolean entityFound = false;

		// Entities are matched on node, ignoring case. Each match takes the new subscription, and
		// also the affiliation when overwrite is set; with no match the entity is appended. A
		// stored roster without affiliations is saved unchanged.
		newsRoster = getNewsRoster(user, session);
		if (newsRoster != null) {
			entities = newsRoster.getFirstElement("affiliations");
			if (entities != null) {
				StreamElement newsRosterElem = null;
				for (Iterator i = entities.listElements("entity").iterator(); i
						.hasNext();) {
					newsRosterElem = (StreamElement) i.next();
					if (nodeName.equalsIgnoreCase(newsRosterElem
							.getAttributeValue("node"))) {

						if (overwrite) {
							newsRosterElem.setAttributeValue("affiliation",
									entity.getAttributeValue("affiliation"));
						}
						Log
								.debug("[RosterHandler#updateNewsRoster] entity passed on"
										+ entity.toString());
						Log
								.debug("[RosterHandler#updateNewsRoster] subscription attribute "
										+ entity.getAttributeValue("subscription"));
						newsRosterElem.setAttributeValue("subscription", entity
								.getAttributeValue("subscription"));
						Log
								.debug("[RosterHandler#updateNewsRoster] user roster "
										+ newsRoster.toString());
						Log
								.debug("[RosterHandler#updateNewsRoster] updating affiliations");

						entityFound = true;
					}

				}
				if (!entityFound) {
					Log
							.debug("[RosterHandler#updateNewsRoster] adding new entity");
					entities.add(entity);
				}
			}
		} else {
			Log
					.debug("[RosterHandler#updateNewsRoster] creating news roster for the first time");
			// First use: a new pubsub query is created with an affiliations container holding only
			// this entity.
			PubSubQuery pubsubquery = (PubSubQuery) session
					.getDataFactory()
					.createExtensionNode(
							NewsHandler.NSI_PUBSUB,
							(pubSubQueryNodeClass == null) ? (pubSubQueryNodeClass = classForName("com.sun.im.service.jso.x.pubsub.PubSubQueryNode"))
									: pubSubQueryNodeClass);
			EntityContainer entityContainer = pubsubquery
					.createAffiliationsElement();
			if (entity instanceof PubSubEntityElement)
				entityContainer.addPubSubEntity((PubSubEntityElement) entity);
			else
				entityContainer.add(entity);

			pubsubquery.add(entityContainer);
			newsRoster = pubsubquery;

		}
		// Saved on every path that reaches here, whether or not anything changed.
		UserSettings.saveNewsRoster(user, newsRoster.toString());

	}

	protected synchronized void removeNewsRoster(BaseUser user,
			String[] nodeNames, ClientSession session) throws SAXException,
			Exception {
		StreamElement newsRoster = null;
		// Loads the stored news roster and removes from it; a user with none stored leaves nothing
		// to do.
		newsRoster = getNewsRoster(user, session);
		removeNewsRoster(user, nodeNames, newsRoster);

	}

	protected synchronized void removeNewsRoster(BaseUser user,
			String[] nodeNames, StreamElement newsRoster) throws SAXException,
			Exception {
		// nothing to remove when the user has no news roster yet
		if (newsRoster == null) {
			return;
		}

		StreamElement affilElem = newsRoster.getFirstElement("affiliations");
		if (affilElem == null) {
			return;
		}
		StreamElement newsRosterItem = null;
		boolean changed = false;
		// Node names are used as a set; the stored value is never read.
		Map nodeMap = new HashMap();
		for (int i = 0; i < nodeNames.length; i++) {
			nodeMap.put(nodeNames[i], "dummy");
		}
		for (Iterator i = affilElem.listElements("entity").iterator(); i
				.hasNext();) {
			newsRosterItem = (StreamElement) i.next();
			if (nodeMap.get(newsRosterItem.getAttributeValue("node")) != null) {
				Log.debug("Removing stale news roster item "
						+ newsRosterItem.toString());
				affilElem.remove(newsRosterItem);
				changed = true;
			}
		}
		// The roster is saved only when at least one entity was removed.
		if (changed) {
			UserSettings.saveNewsRoster(user, newsRoster.toString());
		}

	}

	/**
	 * Not an ordering: it returns 0 only when both JIDs are equal and the subscriptions match
	 * ignoring case, and 1 otherwise. Example: a queued item with jid a and remove matches a
	 * pushed item with jid a and remove.
	 */
	class DelayedRosterResultComparator implements Comparator {
		public int compare(Object first, Object second) {
			if (first instanceof StreamElement
					&& second instanceof StreamElement) {
				StreamElement requestedItem = (StreamElement) first;
				StreamElement pushedItem = (StreamElement) second;

				JID requestedItemJID = new JID(requestedItem
						.getAttributeValue("jid"));
				JID pushedItemJID = new JID(pushedItem
						.getAttributeValue("jid"));

				if (requestedItemJID != null
						&& !requestedItemJID.equals(pushedItemJID)) {
					return 1;
				}

				String requestedType = requestedItem
						.getAttributeValue("subscription");
				String pushedType = pushedItem
						.getAttributeValue("subscription");

				if (requestedType != null
						&& requestedType.equalsIgnoreCase(pushedType)) {
					return 0;
				}
			}
			return 1;
		}
	}

	/**
	 * Class caches filled on first use by the inline lookups passed to createPacketNode and
	 * createElementNode.
	 */
	static Class presenceClass;
	static Class infoQueryClass;
	static Class rosterQueryClass;
	static Class pubSubQueryNodeClass;

	/**
	 * A missing class is rethrown as NoClassDefFoundError, which carries the
	 * ClassNotFoundException as its cause.
	 */
	static Class classForName(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError().initCause(e);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The generic cast lets any Throwable be thrown without being declared. It never returns
	 * normally; the RuntimeException return type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
			throws T {
		throw (T) thrown;
	}
}
