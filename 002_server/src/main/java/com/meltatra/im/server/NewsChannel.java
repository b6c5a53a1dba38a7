/*
 * Holds one publish-subscribe channel in memory. It keeps the affiliation list and configuration
 * form that initialize loads from the storage provider, and the online sessions that receive the
 * channel's events as listeners. initialize must run before any method that reads the form. Every
 * change to affiliations or configuration is written back to storage at once as a whole XML
 * document; published items are stored one by one when persistence is on, and retracted items are
 * deleted by id. getAccess combines the caller's own entry, the configured models and the groups
 * listed in the affiliations into one access level. Methods that touch the entity map or the form
 * synchronize on the channel, while listener notification happens outside that lock.
 */
package com.meltatra.im.server;

import com.sun.im.provider.NewsStorageProvider;
import com.sun.im.service.xmpp.JIDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamObject;
import org.jabberstudio.jso.x.pubsub.PubSubEntityElement;
import org.jabberstudio.jso.x.pubsub.PubSubEvent;
import org.jabberstudio.jso.x.pubsub.PubSubItems;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;

/**
 * A news channel (pubsub node), the counterpart of GroupChat. Its listeners are the sessions of
 * the subscribers that are online; they get the published and retracted items as events.
 * Kept in the storage under its JID: the affiliations as
 * <pubsub><entities node=..><entity jid= affiliation= subscription=/>..</entities></pubsub>,
 * the configuration as <pubsub #owner><configure node=..><x jabber:x:data/></configure></pubsub>
 * and, when persistent, each item as a message.
 * Access: owner 14 (manage), publisher 6 (publish), none 2 (subscribe), outcast 1; users that
 * are not listed get 6 when publish_model is "open", else 2 when subscription_model is "open",
 * else 1. A group JID in the list (no node, the group id as resource) counts for its members.
 */
public class NewsChannel extends EndPoint {
    /**
     * Shared factory for elements built outside any session, such as the saved affiliation and
     * configuration documents.
     */
    static JSOImplementation jso = JSOImplementation.getInstance();

    private NewsStorageProvider _storage;
    /** entity elements by lower-case bare JID (a group by its whole JID) */
    private Map _entities = new LinkedHashMap();
    /**
     * Null until initialize runs; every method that reads a field value needs it set.
     */
    private XDataForm _config;

    public NewsChannel(String jid, NewsStorageProvider storage) {
        super(jid);
        _storage = storage;
    }

    private String id() {
        return getJID().toString();
    }

    private String node() {
        return NewsHandler.decode(getFQName());
    }

    private static String key(String jid) {
        // Keys ignore case: alice@Host/work and ALICE@host both map to alice@host.
        return entityJID(jid).toString().toLowerCase();
    }

    /** the bare JID, or the whole JID of a group (no node, the group id as resource) */
    private static JID entityJID(String jid) {
        JID j = new JID(jid);
        // Example: news.host/team has no node but has a resource, so it is kept whole as a group,
        // while alice@host/work becomes alice@host.
        if ((j.getNode() == null || j.getNode().length() == 0) && j.getResource() != null) return j;
        return j.toBareJID();
    }

    public synchronized void initialize(StreamEndPoint session) throws Exception {
        // Clearing first makes initialize a full reload, so entities no longer in storage do not
        // linger.
        _entities.clear();
        String xml = _storage.loadAffiliations(id());
        if (xml != null) {
            StreamElement pubsub = session.importElement(AbstractHandler.parseXML(xml));
            for (Iterator i = pubsub.listElements("entities").iterator(); i.hasNext();) {
                for (Iterator j = ((StreamElement) i.next()).listElements("entity").iterator(); j.hasNext();) {
                    StreamElement e = (StreamElement) j.next();
                    // Entities without a jid are skipped, and for a repeated jid the last entity
                    // read is kept.
                    if (e.getAttributeValue("jid") != null) _entities.put(key(e.getAttributeValue("jid")), e);
                }
            }
        }
        _config = null;
        xml = _storage.loadConfiguration(id());
        if (xml != null) {
            StreamElement configure = session.importElement(AbstractHandler.parseXML(xml)).getFirstElement("configure");
            // Only the x form of the stored configure element is kept; the node attribute is
            // rebuilt from the channel whenever it is saved.
            if (configure != null) _config = (XDataForm) configure.getFirstElement(XDataForm.NAME);
        }
        if (_config == null) {
            // A channel with no stored or readable configuration uses the defaults without saving
            // them.
            _config = (XDataForm) getDefaultConfiguration(session).getFirstElement(XDataForm.NAME);
        }
    }

    public static StreamElement getDefaultConfiguration(StreamEndPoint session) {
        return getDefaultConfiguration(session.getDataFactory());
    }

    /**
     * <configure #owner><x jabber:x:data type=form>..</x></configure>
     */
    public static StreamElement getDefaultConfiguration(StreamDataFactory sdf) {
        StreamElement configure = sdf.createElementNode(new NSI("configure", NewsHandler.NAMESPACE_OWNER));
        XDataForm form = (XDataForm) sdf.createElementNode(XDataForm.NAME, XDataForm.class);
        form.setType(XDataForm.FORM);
        form.addField("FORM_TYPE", XDataField.HIDDEN).setValue(NewsHandler.NAMESPACE + "#node_config");
        // By default items are kept and can be deleted, subscribing needs no approval, only
        // publishers may publish, and anyone may subscribe.
        form.addField("persist_items", XDataField.BOOLEAN).setValue("1");
        form.addField("delete_items", XDataField.BOOLEAN).setValue("1");
        form.addField("subscription_approval", XDataField.BOOLEAN).setValue("0");
        form.addField("publish_model", XDataField.TEXT_SINGLE).setValue("publishers");
        form.addField("subscription_model", XDataField.TEXT_SINGLE).setValue("open");
        configure.add(form);
        return configure;
    }

    private StreamElement wrapConfiguration(StreamDataFactory sdf) {
        StreamElement pubsub = sdf.createElementNode(NewsHandler.NSI_PUBSUB_OWNER);
        StreamElement configure = pubsub.addElement("configure");
        configure.setAttributeValue("node", node());
        // The live form is cloned into the wrapper, so the channel keeps its own object.
        configure.add((StreamElement) ((StreamObject) _config).clone());
        return pubsub;
    }

    public synchronized StreamElement getConfiguration(StreamEndPoint session) {
        return wrapConfiguration(session.getDataFactory());
    }

    /**
     * Takes the values of the submitted form (in the configure child of the owner pubsub element)
     * for the fields the channel has, and saves the configuration.
     */
    public synchronized void setConfiguration(StreamElement pubsub) throws Exception {
        StreamElement configure = pubsub.getFirstElement("configure");
        // The form is accepted either under configure or directly under pubsub.
        StreamElement form = (configure != null ? configure : pubsub).getFirstElement(XDataForm.NAME);
        if (form != null) {
            for (Iterator i = ((XDataForm) form).listFields().iterator(); i.hasNext();) {
                XDataField f = (XDataField) i.next();
                XDataField mine = _config.getField(f.getVar());
                // Fields the channel does not have are ignored and FORM_TYPE never changes. For
                // example, a submitted publish_model of open replaces publishers, while an unknown
                // field is dropped.
                if (mine != null && !"FORM_TYPE".equals(f.getVar())) mine.setValue(f.getValue());
            }
        }
        // Saved even when no form was submitted, which rewrites the current configuration
        // unchanged.
        _storage.saveConfiguration(id(), wrapConfiguration(jso.getDataFactory()).toString());
    }

    private boolean isTrue(String var) {
        String v = _config.getFieldValue(var);
        // A missing field counts as false; 1 counts as true, and so does true in any case.
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    public synchronized boolean isPersistent() {
        return isTrue("persist_items");
    }

    public synchronized boolean supportDeleteItems() {
        return isTrue("delete_items");
    }

    public synchronized boolean subApprovalRequired() {
        return isTrue("subscription_approval");
    }

    /**
     * The first owner.
     */
    public synchronized String getApprover() {
        // Entries keep insertion order, so this returns the first owner loaded from storage or
        // added since.
        for (Iterator i = _entities.values().iterator(); i.hasNext();) {
            StreamElement e = (StreamElement) i.next();
            if ("owner".equals(e.getAttributeValue("affiliation"))) return e.getAttributeValue("jid");
        }
        return null;
    }

    private int getDefaultAccess() {
        // An open publish model decides first; otherwise a missing subscription model counts as
        // open. Example: publish_model publishers with subscription_model authorize gives 1.
        if ("open".equals(_config.getFieldValue("publish_model"))) return 6;
        String sub = _config.getFieldValue("subscription_model");
        return (sub == null || "open".equals(sub)) ? 2 : 1;
    }

    private int affiliation2access(String affiliation) {
        if ("owner".equals(affiliation)) return 14;
        if ("publisher".equals(affiliation)) return 6;
        if ("outcast".equals(affiliation)) return 1;
        // Plain none, a missing affiliation or an unknown one never falls below subscribe access:
        // with publish_model open it gives 6, and with a closed subscription model it still gives
        // 2.
        return Math.max(2, getDefaultAccess());
    }

    public synchronized int getAccess(JID jid, StreamEndPoint session) {
        // An entry for the user itself decides alone; groups are consulted only for users with no
        // entry of their own.
        StreamElement e = (StreamElement) _entities.get(key(jid.toString()));
        if (e != null) return affiliation2access(e.getAttributeValue("affiliation"));
        int access = getDefaultAccess();
        BaseUser u = session.getUser();
        // Without a user on the session, group membership cannot be checked, so the default
        // stands.
        if (u == null) return access;
        for (Iterator i = _entities.values().iterator(); i.hasNext();) {
            StreamElement g = (StreamElement) i.next();
            JID gjid = new JID(g.getAttributeValue("jid"));
            // Only group entries, with no node and with a resource, are checked here.
            if ((gjid.getNode() != null && gjid.getNode().length() > 0) || gjid.getResource() == null) continue;
            try {
                NMSGroup group = RealmManager.getGroup(u, JIDUtil.decodedResource(gjid), false);
                // Membership counts if the user is in the group's loaded member list or if the
                // realm reports the user as a member.
                if (group != null && (Arrays.asList(group.getMembers()).contains(u) || RealmManager.isMemberOfGroup(u, group))) {
                    int a = affiliation2access(g.getAttributeValue("affiliation"));
                    // An outcast group ends the check at once; otherwise the highest level wins.
                    // Example: a default of 2 and membership in a publisher group give 6, unless
                    // an outcast group of the user is reached first.
                    if (a == 1) return 1;
                    access = Math.max(access, a);
                }
            } catch (Exception ex) {
                // A group that cannot be resolved is logged and skipped, not treated as a denial.
                Log.warning("[NewsChannel:" + id() + "] group " + gjid + ": " + ex);
            }
        }
        return access;
    }

    public synchronized StreamElement getAffiliation(String jid, StreamEndPoint session) {
        return (StreamElement) _entities.get(key(jid));
    }

    /**
     * <pubsub><entities node=..>all entities</entities></pubsub>
     */
    public synchronized StreamElement getAffiliations(StreamEndPoint session) {
        StreamElement pubsub = session.getDataFactory().createElementNode(NewsHandler.NSI_PUBSUB);
        StreamElement entities = pubsub.addElement("entities");
        entities.setAttributeValue("node", node());
        for (Iterator i = _entities.values().iterator(); i.hasNext();) {
            // Copies are handed out, so the caller can change the result without touching the
            // stored entities.
            entities.add((StreamElement) ((StreamElement) i.next()).copy());
        }
        return pubsub;
    }

    /**
     * An entity already listed keeps its affiliation unless overwrite is set; a subscription in
     * the new entity is always taken.
     */
    public synchronized void updateAffiliation(String bareJid, PubSubEntityElement entity, boolean overwrite,
            StreamEndPoint session) throws Exception {
        merge(bareJid, entity, overwrite);
        saveAffiliations();
    }

    /**
     * Merges the entities of an entities set request (pubsub/entities/entity); each entity of the
     * request then carries the merged affiliation and subscription, for the users' news rosters.
     */
    public synchronized void mergeAffiliations(Packet packet, boolean overwrite, StreamEndPoint session)
            throws Exception {
        StreamElement entities = packet.getFirstElement(NewsHandler.NSI_PUBSUB).getFirstElement("entities");
        for (Iterator i = entities.listElements("entity").iterator(); i.hasNext();) {
            StreamElement e = (StreamElement) i.next();
            if (e.getAttributeValue("jid") == null) continue;
            StreamElement merged = merge(e.getAttributeValue("jid"), e, overwrite);
            // The merged values are written back into the request's entity, so the caller sees the
            // stored state and not only what was asked.
            e.setAttributeValue("affiliation", merged.getAttributeValue("affiliation"));
            e.setAttributeValue("subscription", merged.getAttributeValue("subscription"));
        }
        // Saved once after all entities are merged, not once per entity.
        saveAffiliations();
    }

    private StreamElement merge(String jid, StreamElement entity, boolean overwrite) {
        StreamElement e = (StreamElement) _entities.get(key(jid));
        if (e == null) {
            // A new entity starts as none/none and takes the request's affiliation whatever
            // overwrite says.
            e = jso.getDataFactory().createElementNode(new NSI("entity", null));
            // Stored under the normalized JID, the same form its key is built from.
            e.setAttributeValue("jid", entityJID(jid).toString());
            e.setAttributeValue("affiliation", "none");
            e.setAttributeValue("subscription", "none");
            _entities.put(key(jid), e);
            overwrite = true;
        }
        if (overwrite && entity.getAttributeValue("affiliation") != null) {
            e.setAttributeValue("affiliation", entity.getAttributeValue("affiliation"));
        }
        // A subscription in the request is taken even when overwrite is false; addSubscriber
        // relies on this to subscribe without changing the affiliation.
        if (entity.getAttributeValue("subscription") != null) {
            e.setAttributeValue("subscription", entity.getAttributeValue("subscription"));
        }
        // Returns the live stored element, so any later change by the caller alters the map.
        return e;
    }

    private void saveAffiliations() throws Exception {
        StreamElement pubsub = jso.getDataFactory().createElementNode(NewsHandler.NSI_PUBSUB);
        StreamElement entities = pubsub.addElement("entities");
        entities.setAttributeValue("node", node());
        for (Iterator i = _entities.values().iterator(); i.hasNext();) {
            entities.add((StreamElement) ((StreamElement) i.next()).copy());
        }
        // The whole list is written every time and replaces the stored document.
        _storage.saveAffiliations(id(), pubsub.toString());
    }

    public synchronized boolean isSubscriber(JID jid, StreamEndPoint session) {
        StreamElement e = (StreamElement) _entities.get(key(jid.toString()));
        // Only subscribed counts; none or any other value does not.
        return e != null && "subscribed".equals(e.getAttributeValue("subscription"));
    }

    /**
     * The session starts getting the channel's events.
     */
    public void addSubscriber(StreamEndPoint session, Packet packet, JID subscriber) throws Exception {
        synchronized (this) {
            StreamElement e = jso.getDataFactory().createElementNode(new NSI("entity", null));
            e.setAttributeValue("subscription", "subscribed");
            // With overwrite false an existing affiliation is kept, and a new subscriber gets
            // affiliation none.
            merge(subscriber.toString(), e, false);
            saveAffiliations();
        }
        // The listener is added outside the channel lock and only after the save succeeded, so a
        // failed save leaves the session without events.
        addListener(session);
    }

    /**
     * The subscriber is the jid of the unsubscribe element (else the session's user); all its
     * sessions stop getting events.
     */
    public void removeSubscriber(StreamEndPoint session, Packet packet) throws Exception {
        StreamElement unsubscribe = packet.getFirstElement(NewsHandler.NSI_PUBSUB).getFirstElement("unsubscribe");
        String jid = (unsubscribe != null) ? unsubscribe.getAttributeValue("jid") : null;
        // Without an explicit jid, the session's own address is unsubscribed.
        if (jid == null) jid = session.getJID().toString();
        synchronized (this) {
            StreamElement e = (StreamElement) _entities.get(key(jid));
            if (e != null) {
                e.setAttributeValue("subscription", "none");
                saveAffiliations();
            }
        }
        JID bare = new JID(jid).toBareJID();
        // Every listener with the same bare JID is dropped, so all of that user's resources stop
        // getting events.
        for (Iterator i = getListeners().iterator(); i.hasNext();) {
            EndPointListener l = (EndPointListener) i.next();
            if (l.getJID() != null && bare.equals(l.getJID().toBareJID())) removeListener(l);
        }
    }

    private Packet newEvent(StreamDataFactory sdf, StreamElement content) {
        // The message carries only the event; no recipient is set here.
        Packet message = sdf.createPacketNode(new NSI("message", null), Message.class);
        PubSubEvent event = (PubSubEvent) sdf.createExtensionNode(PubSubEvent.NAME, PubSubEvent.class);
        event.add(content);
        message.add(event);
        return message;
    }

    /**
     * Publishes the items of a publish request: each gets an id if it has none, is stored when
     * the channel is persistent, and goes to the subscribers online.
     */
    public void addMessage(StreamEndPoint session, Packet packet) throws Exception {
        StreamElement publish = packet.getFirstElement(NewsHandler.NSI_PUBSUB).getFirstElement("publish");
        StreamDataFactory sdf = session.getDataFactory();
        PubSubItems items = ((PubSubEvent) sdf.createExtensionNode(PubSubEvent.NAME, PubSubEvent.class))
                .createPubSubItemsElement(node());
        boolean persistent = isPersistent();
        for (Iterator i = publish.listElements("item").iterator(); i.hasNext();) {
            StreamElement item = (StreamElement) i.next();
            // A missing id is filled in on the request's own item, so the stored copy and the
            // event carry the same id.
            if (item.getID() == null) item.setAttributeValue("id", NMS.getUniqueID());
            // The stored XML is the item as submitted; the event copy below is rebuilt in the
            // event namespace with the same id and children.
            if (persistent) _storage.saveMessage(id(), item.getID(), item.toString());
            StreamElement copy = items.addElement("item"); // in the event's namespace
            copy.setAttributeValue("id", item.getID());
            for (Iterator j = item.listElements().iterator(); j.hasNext();) {
                copy.add((StreamElement) ((StreamElement) j.next()).copy());
            }
        }
        // One event is sent for the whole batch, from the channel's domain.
        notify(newEvent(sdf, items), null, new JID(getJID().getDomain()));
    }

    /**
     * Removes the items of a retract request and tells the subscribers online.
     */
    public void deleteMessage(StreamEndPoint session, Packet packet) throws Exception {
        StreamElement retract = packet.getFirstElement(NewsHandler.NSI_PUBSUB).getFirstElement("retract");
        StreamDataFactory sdf = session.getDataFactory();
        PubSubItems items = ((PubSubEvent) sdf.createExtensionNode(PubSubEvent.NAME, PubSubEvent.class))
                .createPubSubItemsElement(node());
        for (Iterator i = retract.listElements("item").iterator(); i.hasNext();) {
            String msgId = ((StreamElement) i.next()).getID();
            // Deletion from storage runs for every retracted id whether or not the channel keeps
            // items, and a failure stops the loop before any event is sent.
            _storage.deleteMessage(id(), msgId);
            items.addElement("retract").setAttributeValue("id", msgId);
        }
        notify(newEvent(sdf, items), null, new JID(getJID().getDomain()));
    }

    public void deleteMessages() throws Exception {
        _storage.deleteMessages(id());
    }

    public String[] getMessageIds() throws Exception {
        return _storage.getMessageIds(id());
    }

    /**
     * The stored item, or null.
     */
    public StreamElement getMessage(String msgId, StreamEndPoint session) throws Exception {
        String xml = _storage.getMessage(id(), msgId);
        return (xml != null) ? session.importElement(AbstractHandler.parseXML(xml)) : null;
    }

    /**
     * All stored items, in the order of their ids.
     */
    public StreamElement[] getMessages(StreamEndPoint session) throws Exception {
        List l = new ArrayList();
        // A channel that does not keep items returns an empty array without reading storage.
        if (isPersistent()) {
            String[] ids = getMessageIds();
            // Sorting is by string order, not by the order the ids were issued: ids a2 and a10
            // come out as a10, a2.
            Arrays.sort(ids);
            for (int i = 0; i < ids.length; i++) {
                StreamElement m = getMessage(ids[i], session);
                // Ids whose stored entry comes back null are skipped.
                if (m != null) l.add(m);
            }
        }
        return (StreamElement[]) l.toArray(new StreamElement[l.size()]);
    }

    /**
     * Tells the subscribers online that the channel is deleted and drops them; the handler then
     * destroys the storage.
     */
    public void removeNewsChannel(StreamEndPoint session, Packet packet) throws Exception {
        StreamDataFactory sdf = session.getDataFactory();
        StreamElement delete = sdf.createElementNode(new NSI("delete", null));
        delete.setAttributeValue("node", node());
        notify(newEvent(sdf, delete), null, new JID(getJID().getDomain()));
        // Only the in-memory entities are cleared here; the stored affiliation document is left
        // untouched.
        removeAllListeners();
        synchronized (this) {
            _entities.clear();
        }
    }
}
