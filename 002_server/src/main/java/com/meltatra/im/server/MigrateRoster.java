/*
 * Converts a user's legacy stored data into XMPP-style extension elements built with the JSO data
 * factory, and writes each result to a storage provider. The inputs are XML conference and news
 * rosters, a properties-format contact list, a line-based presence ACL, and per-room and per-topic
 * ACL files. Each static method is independent: it takes raw text or properties, builds a fresh
 * element tree, saves it, and returns the tree, its string form, or a map of ids. The line-based
 * formats share one grammar of trimmed "type:value[:privilege]" lines, where "d" sets a default,
 * "u" names a user and "g" names a group. Most methods swallow errors per entry, while a failure
 * outside those inner guards returns null or the unchanged input.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ConferenceStorageProvider;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.xmpp.JIDUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.core.PrivacyItem;
import org.jabberstudio.jso.x.core.RosterItem;
import org.jabberstudio.jso.x.core.RosterQuery;
import org.jabberstudio.jso.x.pubsub.PubSubQuery;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Has only static members and constants, so no state carries over between migration calls and they
 * can run in any order.
 */
public class MigrateRoster {

    //identifiers
    public static final String ELEMENT_IQ = "iq";
    public static final String ELEMENT_QUERY = "query";
    public static final String ELEMENT_ITEM = "item";
    public static final String ELEMENT_GROUP = "group";
    public static final String ATTRIBUTE_SUBSCRIPTION = "subscription";
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_JID = "jid";
    public static final String ATTRIBUTE_TYPE = "type";
    /**
     * Used both as the privacy list's name and as the target of the "default" element in
     * migratePresenceAcl, so the two always match.
     */
    public static final String MIGRATED_PRIVACY_NAME = "migrated";

    //NSI
    public static final NSI STORAGE_BOOKMARK_NAME = new NSI("storage", "storage:bookmarks");
    /**
     * The namespace is taken from NewsHandler.NAMESPACE, so news extensions follow whatever that
     * constant holds.
     */
    public static final NSI NEWS_NAME = new NSI("pubsub", NewsHandler.NAMESPACE);
    public static final NSI PRIVACY_NAME = new NSI(ELEMENT_QUERY, "jabber:iq:privacy");
    /**
     * Element name and namespace of the private setting that carries plain key/value client
     * properties.
     */
    public static final NSI SUN_PRIVATE_SUNMSGR_NAME = new NSI("sunmsgr", "sun:xmpp:properties");
    /**
     * Element name and namespace of the private setting that lists LDAP groups placed in the
     * user's custom groups.
     */
    public static final NSI SUN_PRIVATE_LDAPGROUP_NAME = new NSI("sunldapgrp", "sun:xmpp:ldapgroups");

    /**
     * A key with this prefix names a custom group; its value is the group's display name, and its
     * members are found through keys built from that name with spaces replaced by underscores.
     */
    static private java.lang.String ID_CUST_GROUP = "custom.";
    static private java.lang.String ID_CUST_USER = "custusr.";
    /**
     * Prefix of the member-count key. Neither this prefix nor ID_CUST_USER begins with "custom.",
     * so the group test never matches these keys.
     */
    static private java.lang.String ID_CUST_USER_COUNT = "cust.usr.num.";
    /**
     * A member value with this prefix is an LDAP group id rather than a user id; the prefix is
     * stripped before lookup.
     */
    static private java.lang.String ID_CUST_LDAP_GROUP = "g:";

    /**
     * Parses an XML roster of conference "item" entries and turns each one into a "conference"
     * bookmark. The bookmarks are saved as the "private_storage" private setting. Returns the
     * bookmark extension, or null when the input is null or any step fails.
     */
    public static StreamElement migrateConferenceRoster(
        CollaborationPrincipal user,
        String roster,
        UserSettingsStorageProvider userSettingsStorageProvider) {
        // A null roster returns null before any parsing or saving.
        if (roster == null) {
            return null;
        }
        Log.debug("[MigrateRoster] migrateConferenceRoster: " + roster);
        JSOImplementation jso = JSOImplementation.getInstance();
        try {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            // Input that contains a DOCTYPE fails to parse; the outer catch then returns null and
            // nothing is saved.
            fac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = fac.newDocumentBuilder();
            StringReader strReader = new StringReader(roster);
            strReader.ready();
            InputSource inputSrc = new InputSource(strReader);
            Document doc = builder.parse(inputSrc);
            StreamDataFactory sdf = jso.createDataFactory();
            Extension n = (Extension) sdf.createExtensionNode(STORAGE_BOOKMARK_NAME);

            // getElementsByTagName matches "item" elements at any depth, not only direct children
            // of the root.
            NodeList items = doc.getElementsByTagName(ELEMENT_ITEM);
            for (int i = 0; i < items.getLength(); i++) {
                Element elt = (Element) items.item(i);
                NamedNodeMap nnm = elt.getAttributes();

                String jid = null;
                String name = null;

                Node nc = nnm.getNamedItem(ATTRIBUTE_JID);
                if (nc != null) {
                    jid = nc.getNodeValue();
                }
                // Re-homes the address onto the conference host: the local part is joined with
                // "muc." plus the original domain, so an entry in domain example.com points under
                // muc.example.com.
                String domain = StringUtility.getDomainFromAddress(jid, null);
                String local = StringUtility.getLocalPartFromAddress(jid);
                jid = StringUtility.appendDomainToAddress(local, "muc." + domain);

                nc = nnm.getNamedItem(ATTRIBUTE_NAME);
                if (nc != null) {
                    name = nc.getNodeValue();
                }
                Log.debug("[MigrateRoster] conference jid: " + jid);
                Log.debug("[MigrateRoster] conference name: " + name);
                StreamElement e = sdf.createElementNode(new NSI("conference", null), null);
                e.setAttributeValue(ATTRIBUTE_NAME, name);
                e.setAttributeValue(ATTRIBUTE_JID, jid);
                StreamElement nick = e.addElement("nick");
                // Every bookmark gets the migrating user's display name as its nick, whatever the
                // item held.
                nick.addText(user.getDisplayName());

                n.add(e);
            }
            // Runs once after the loop, so a roster with no items still saves an empty bookmarks
            // element.
            userSettingsStorageProvider.savePrivateSettings(
                user,
                "private_storage",
                n.toString());
            return n;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses an XML roster of news items into a pubsub "affiliations" list that subscribes the
     * migrating user to each item's node. The list is saved as the news roster and its string is
     * returned.
     */
    public static String migrateNewsRoster(
        CollaborationPrincipal user,
        String roster,
        UserSettingsStorageProvider userSettingsStorageProvider) {
        if (roster == null) {
            // A null roster is returned as is, which is null.
            return roster;
        }
        Log.debug("[MigrateRoster] migrateNewsRoster: " + roster);
        JSOImplementation jso = JSOImplementation.getInstance();
        try {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            fac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = fac.newDocumentBuilder();
            StringReader strReader = new StringReader(roster);
            strReader.ready();
            InputSource inputSrc = new InputSource(strReader);
            Document doc = builder.parse(inputSrc);
            StreamDataFactory sdf = jso.createDataFactory();
            Extension n = (Extension) sdf.createExtensionNode(NEWS_NAME);
            // A single "affiliations" container holds every entity, so all items end up under one
            // parent.
            StreamElement se = sdf.createElementNode(new NSI("affiliations", null), null);
            n.add(se);

            NodeList items = doc.getElementsByTagName(ELEMENT_ITEM);
            for (int i = 0; i < items.getLength(); i++) {
                Element elt = (Element) items.item(i);
                NamedNodeMap nnm = elt.getAttributes();

                String jid = null;
                String name = null;

                // The item's jid is read only for logging; the entity's jid and node come from the
                // user and the item name.
                Node nc = nnm.getNamedItem(ATTRIBUTE_JID);
                if (nc != null) {
                    jid = nc.getNodeValue();
                }
                nc = nnm.getNamedItem(ATTRIBUTE_NAME);
                if (nc != null) {
                    name = nc.getNodeValue();
                }

                Log.debug("[MigrateRoster] news jid: " + jid);
                Log.debug("[MigrateRoster] news name: " + name);
                StreamElement e = sdf.createElementNode(new NSI("entity", null), null);
                e.setAttributeValue("affiliation", "none");
                // The subscriber on every entity is the migrating user's own JID, not the item's
                // jid.
                e.setAttributeValue(ATTRIBUTE_JID, ((IMPrincipal) user).getJID().toString());

                // The node id joins the item name with "pubsub." plus the server name, and
                // NewsHandler.decode converts it before it is used as the node attribute.
                String id = StringUtility.appendDomainToAddress(name, "pubsub." + NMS.getName());
                e.setAttributeValue("node", NewsHandler.decode(id));
                e.setAttributeValue("subscription", "subscribed");
                se.add(e);
            }

            userSettingsStorageProvider.saveNewsRoster(user, n.toString());

            return n.toString();
        } catch (Exception e) {
            // On failure the original roster string is returned unchanged, so callers keep the
            // legacy data.
            return roster;
        }

    }

    /**
     * Splits a properties-format contact list into three settings: client properties, LDAP-group
     * members and roster items. It saves all three, auto-subscribes the user to each migrated
     * contact, and returns the three elements keyed by their setting names. Returns null on a null
     * input or on a failure outside the per-member guards.
     */
    public static Map migratePropertiesRoster(
        StreamEndPoint session,
        CollaborationPrincipal user,
        String propsText,
        UserSettingsStorageProvider userSettingsStorageProvider) {
        if (propsText == null) {
            return null;
        }
        Log.debug("[MigrateRoster] migratePropertyRoster: " + propsText);
        JSOImplementation jso = JSOImplementation.getInstance();
        Properties p = new Properties();

        // rosterMap maps user id to RosterItem and groupMap maps LDAP group id to its element, so
        // a member listed in several custom groups becomes one entry with several group children.
        // subscribedList maps JID to principal for the auto-subscribe pass.
        Map rosterMap = new HashMap();
        Map groupMap = new HashMap();
        Map subscribedList = new HashMap();

        try {
            StreamDataFactory sdf = jso.createDataFactory();

            Extension msgrExt = (Extension) sdf.createExtensionNode(SUN_PRIVATE_SUNMSGR_NAME);
            RosterQuery rosExt = (RosterQuery) sdf.createExtensionNode(
                RosterQuery.NAME,
                RosterQuery.class);
            Extension grpExt = (Extension) sdf.createExtensionNode(SUN_PRIVATE_LDAPGROUP_NAME);

            // Properties.load parses the usual key=value syntax. Iteration order over the entries
            // follows the table, not the text.
            p.load(new StringReader(propsText));
            if (p == null) {
                return null;
            }
            Iterator i = p.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry) i.next();
                String prop = (String) e.getKey();

                if (prop.startsWith(ID_CUST_GROUP)) {
                    String grp = (String) e.getValue();
                    // Example: "custom.1=My Team" gives grp "My Team" and grpkey "My_Team", so the
                    // count is read from "cust.usr.num.My_Team" and members from
                    // "custusr.My_Team0", "custusr.My_Team1" and so on.
                    String grpkey = grp.replace(' ', '_');

                    // A group with no count key, or a count that does not parse as an integer, is
                    // skipped with no members.
                    String sCount = p.getProperty(ID_CUST_USER_COUNT + grpkey);
                    if (sCount == null) {
                        continue;
                    }
                    int num = 0;
                    try {
                        num = Integer.parseInt(sCount);
                    } catch (Exception ex) {
                        continue;
                    }
                    // Indices run from 0 to num-1. A missing member key is skipped, so gaps in the
                    // numbering do not stop the loop.
                    for (int n = 0; n < num; n++) {
                        String usrkey = ID_CUST_USER + grpkey + Integer.toString(n);
                        String id = p.getProperty(usrkey);
                        if (id == null) {
                            continue;
                        }
                        if (id.startsWith(ID_CUST_LDAP_GROUP)) {
                            //l
                            id = id.substring(ID_CUST_LDAP_GROUP.length());
                            // The element already in the map gains another group child. The put
                            // stores the same object again and changes nothing.
                            if (groupMap.containsKey(id)) {
                                StreamElement se = (StreamElement) groupMap.get(id);
                                StreamElement se1 = se.addElement(ELEMENT_GROUP);
                                se1.addText(grp);
                                groupMap.put(id, se);
                            } else {

                                // A group lookup or JID encoding failure drops this member
                                // silently, and the next occurrence of the same id tries the
                                // lookup again.
                                try {
                                    NMSGroup g = RealmManager.getGroup(session.getUser(), id, false);
                                    String displayName = g.getDisplayName();
                                    StreamElement se = sdf.createElementNode(
                                        new NSI("ldapgroup", null),
                                        null);

                                    se.setAttributeValue(ATTRIBUTE_NAME, displayName);
                                    se.setAttributeValue(
                                        ATTRIBUTE_JID,
                                        JIDUtil.encodedJID(id).toString());
                                    StreamElement se1 = se.addElement(ELEMENT_GROUP);
                                    se1.addText(grp);
                                    groupMap.put(id, se);
                                } catch (Exception exp) {
                                }
                            }
                        } else {
                            //u
                            if (rosterMap.containsKey(id)) {
                                RosterItem item = (RosterItem) rosterMap.get(id);
                                item.addGroup(grp);
                                rosterMap.put(id, item);
                            } else {
                                // Unknown users, bad JIDs and other failures drop the member
                                // silently without touching either map.
                                try {
                                    CollaborationPrincipal principal = RealmManager.getUser(id);
                                    String displayName = principal.getDisplayName();
                                    JID jid = new JID(id);
                                    RosterItem item = rosExt.createItem(jid);
                                    item.setDisplayName(displayName);
                                    // New contacts start with a two-way subscription and are
                                    // remembered in subscribedList so presence can be set up after
                                    // the saves.
                                    item.setSubscription(RosterItem.BOTH);
                                    item.addGroup(grp);
                                    subscribedList.put(jid, principal);
                                    rosterMap.put(id, item);
                                } catch (Exception exc) {
                                }
                            }
                        }
                    }
                    continue;
                } else if (
                    prop.startsWith(ID_CUST_USER_COUNT)
                        || prop.startsWith(ID_CUST_USER)) {
                    // skip
                    continue;
                } else {
                    // Any other key is kept as a property element with its value as text, so plain
                    // client settings survive the migration.
                    StreamElement se = sdf.createElementNode(new NSI("property", null), null);
                    se.setAttributeValue("name", prop);
                    StreamElement value = se.addElement("value");
                    value.addText((String) e.getValue());
                    msgrExt.add(se);
                }

            }

            // properties
            Map m = new HashMap();
            // The returned map uses the same keys as the private setting names, except the roster,
            // which is saved through saveRoster.
            m.put("private_sunmsgr", msgrExt);
            // The saves run in order: properties, LDAP groups, roster. A failure partway leaves
            // the earlier saves in place and returns null.
            userSettingsStorageProvider.savePrivateSettings(
                user,
                "private_sunmsgr",
                msgrExt.toString());

            //ldapgroups
            Collection ldapGroups = groupMap.values();
            // Group elements are added only after all keys are read, so each holds every custom
            // group it appeared in.
            Iterator groupIt = ldapGroups.iterator();
            while (groupIt.hasNext()) {
                StreamElement se = (StreamElement) groupIt.next();
                grpExt.add(se);
            }
            m.put("private_sunldapgrp", grpExt);
            userSettingsStorageProvider.savePrivateSettings(
                user,
                "private_sunldapgrp",
                grpExt.toString());

            //roster
            Collection rosters = rosterMap.values();
            Iterator rosterIt = rosters.iterator();
            while (rosterIt.hasNext()) {
                RosterItem item = (RosterItem) rosterIt.next();
                rosExt.add(item);
            }
            m.put("private_roster", rosExt);
            userSettingsStorageProvider.saveRoster(user, rosExt.toString());

            // subscribe to all migrated roster contacts

            if (subscribedList != null && !subscribedList.isEmpty()) {
                // Runs only after the roster is saved, calling the dispatcher's presence handler
                // once per distinct contact JID.
                PresenceHandler ph =
                    NMS.get().getClientPacketDispatcher().presenceHandler;
                JID userJID = ((IMPrincipal) user).getJID();
                Iterator jidIt = subscribedList.keySet().iterator();
                while (jidIt.hasNext()) {
                    JID jid = (JID) jidIt.next();
                    BaseUser principal = (BaseUser) subscribedList.get(jid);
                    Log.debug("[MigrateRoster] autosubscribe for " + jid);
                    // Both principals are cast to BaseUser; a cast failure aborts the loop through
                    // the outer catch and returns null.
                    ph.autoSubscribed(session, userJID, jid, (BaseUser) user, principal);
                }
            }
            return m;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Converts a line-based presence ACL into a privacy list named by MIGRATED_PRIVACY_NAME and
     * makes it the default list. Outgoing presence is allowed or denied per listed user or group,
     * with a final catch-all item. Returns the saved XML, the input if it is null, or null on
     * failure.
     */
    public static String migratePresenceAcl(
        CollaborationPrincipal user,
        String acl,
        UserSettingsStorageProvider userSettingsStorageProvider) {
        if (acl == null) {
            return acl;
        }
        Log.debug("[MigrateRoster] migratePresenceAcl: " + acl);

        StringReader sr = new StringReader(acl);
        BufferedReader reader = new BufferedReader(sr);

        JSOImplementation jso = JSOImplementation.getInstance();
        StreamDataFactory sdf = jso.createDataFactory();
        Extension n = sdf.createExtensionNode(PRIVACY_NAME);
        StreamElement e = sdf.createElementNode(new NSI("list", null), null);
        e.setAttributeValue("name", MIGRATED_PRIVACY_NAME);
        n.add(e);

        String line;

        try {
            // The starting values match a "d:true" line: listed entries are denied and everyone
            // else is allowed.
            String action = PrivacyItem.DENY.toString();
            String defaultAction = PrivacyItem.ALLOW.toString();
            int order = 0;
            Vector v = new Vector();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.equals("")) {
                    continue;
                }
                // StringTokenizer skips empty tokens, so "u::bob" yields two tokens. Only the
                // second token is used as the value, so text after a second colon is dropped.
                StringTokenizer st = new StringTokenizer(line, ":");
                if (st.countTokens() < 2) {
                    continue;
                }
                String type = st.nextToken();
                type = type.trim();
                String value = st.nextToken();
                value = value.trim();
                // "true" denies listed entries and allows the rest; any other value reverses both
                // actions.
                if ("d".equals(type)) {
                    // default value
                    action =
                        "true".equalsIgnoreCase(value)
                            ? PrivacyItem.DENY.toString()
                            : PrivacyItem.ALLOW.toString();

                    defaultAction =
                        "true".equalsIgnoreCase(value)
                            ? PrivacyItem.ALLOW.toString()
                            : PrivacyItem.DENY.toString();
                    continue;
                }
                // The JID is resolved from the group or user with that name.
                String jid = null;
                try {
                    if ("g".equals(type)) {
                        NMSGroup principal = RealmManager.getGroup(user, value, false);
                        // Names that resolve to no principal are skipped.
                        if (principal == null) {
                            continue;
                        }
                        jid = ((IMPrincipal) principal).getJID().toString();
                    } else if ("u".equals(type)) {
                        CollaborationPrincipal principal = RealmManager.getUser(value);
                        if (principal == null) {
                            continue;
                        }
                        jid = ((IMPrincipal) principal).getJID().toString();
                    }
                    v.add(jid);
                } catch (Exception excp) {
                }
            }
            // Items are emitted only after every line is read, so the last "d" line sets the
            // action for every listed entry, wherever it appears.
            Enumeration ele = v.elements();
            while (ele.hasMoreElements()) {
                String jid = (String) ele.nextElement();

                StreamElement item = sdf.createElementNode(new NSI("item", null), null);
                item.setAttributeValue(ATTRIBUTE_TYPE, "jid");
                item.setAttributeValue("value", jid);
                item.setAttributeValue("action", action);
                // Order numbers start at 0 and follow the line order. Example: "u:bob", "g:staff",
                // "d:false" gives bob order 0 allow, staff order 1 allow, and the catch-all order
                // 2 deny.
                item.setAttributeValue("order", Integer.toString(order));
                order++;
                item.addElement("presence-out");
                e.add(item);
            }
            // The catch-all item has no type, so it matches everyone not listed and applies the
            // opposite action. Its order is one past the last listed item.
            StreamElement item = sdf.createElementNode(new NSI("item", null), null);
            item.setAttributeValue("action", defaultAction);
            item.setAttributeValue("order", Integer.toString(order));
            item.addElement("presence-out");
            e.add(item);

            // Points the default list at the migrated list, so it takes effect without further
            // client setup.
            StreamElement d = sdf.createElementNode(new NSI("default", null), null);
            d.setAttributeValue(ATTRIBUTE_NAME, MIGRATED_PRIVACY_NAME);
            n.add(d);

            // A save failure is caught below and returns null, even though the tree was fully
            // built.
            userSettingsStorageProvider.savePrivacy(user, n.toString());
        } catch (Exception ex) {
            return null;
        }
        return n.toString();
    }

    /**
     * For each "roomN" property, builds a persistent room configuration and an admin affiliation
     * list from the matching ACL file and saves both under the room's conference id. Returns a map
     * of every room id found to "TBD", or null on any failure.
     */
    public static Properties migrateMuc(
        ConferenceStorageProvider provider,
        Properties roomProps)
        throws Exception {
        JSOImplementation jso = JSOImplementation.getInstance();
        StreamDataFactory sdf = jso.createDataFactory();
        BufferedReader reader = null;
        File dir = null;
        Properties props = new Properties();
        Log.debug("[MigrateRoster] migrateMuc: " + roomProps);
        try {
            // ACL files are read from an "acls" folder under the server database directory, one
            // per room.
            dir = new File(NMS.getDBDir(), "acls");
            int roomndx = 1;
            // Indices start at 1 and stop at the first missing "roomN" key, so a gap in the
            // numbering hides later rooms. The default "error" value marks the missing key.
            while (true) {
                String s =
                    roomProps.getProperty(
                        "room" + roomndx,
                        "error");
                if (s.equals("error")) {
                    break;
                }
                roomndx++;
                String local = StringUtility.getLocalPartFromAddress(s);
                // A room address with no domain falls back to the server name. The id then goes
                // under "muc." plus that domain.
                String domain = StringUtility.getDomainFromAddress(s, NMS.getName());
                String id = StringUtility.appendDomainToAddress(local, "muc." + domain);
                // Recorded before the ACL file is checked, so rooms with no file still appear in
                // the result but get nothing saved.
                props.put(id, "TBD");
                // Every migrated room starts from the default form with persistence turned on.
                XDataForm xdf = GroupChatHandler.getDefaultConfigForm(sdf);
                XDataField persist = (XDataField) xdf.getField("muc#roomconfig_persistentroom");
                if (persist != null) {
                    persist.setValue("1");
                }
                xdf.add(persist);

                StreamElement n = sdf.createExtensionNode(
                        new NSI("query", "http://jabber.org/protocol/muc#admin"));
                File af = null;
                String filename = "room" + local + ".acl";
                af = new File(dir, filename);
                // Without an ACL file the room's configuration and affiliations are not saved.
                if (!af.exists()) {
                    continue;
                }

                reader = new BufferedReader(new FileReader(af));
                Map m = new HashMap();
                String line;
                // Stays 0 when the file has no "d" line, which makes the member and guest
                // comparisons below yield "member".
                int defaultAccess = 0;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.equals("")) {
                        continue;
                    }
                    StringTokenizer st = new StringTokenizer(line, ":");
                    if (st.countTokens() < 2) {
                        continue;
                    }
                    String type = st.nextToken();
                    type = type.trim();
                    String value = st.nextToken();
                    value = value.trim();
                    if ("d".equals(type)) {
                        // default value
                        defaultAccess = Integer.parseInt(value);
                        // 1 makes the room members-only and unmoderated, 2 moderated and open, 6
                        // open and unmoderated; any other value leaves the defaults.
                        switch (defaultAccess) {
                            case 1 : //none
                                XDataField mem = (XDataField) xdf.getField("muc#roomconfig_membersonly");
                                if (mem != null) {
                                    mem.setValue("1");
                                }
                                XDataField mod = (XDataField) xdf.getField("muc#roomconfig_moderatedroom");
                                if (mod != null) {
                                    mod.setValue("0");
                                }
                                break;
                            case 2 : //member
                                XDataField mod1 = (XDataField) xdf.getField("muc#roomconfig_moderatedroom");
                                if (mod1 != null) {
                                    mod1.setValue("1");
                                }
                                XDataField mem1 = (XDataField) xdf.getField("muc#roomconfig_membersonly");
                                if (mem1 != null) {
                                    mem1.setValue("0");
                                }
                                break;
                            case 6 : //guest
                                XDataField mem2 = (XDataField) xdf.getField("muc#roomconfig_membersonly");
                                if (mem2 != null) {
                                    mem2.setValue("0");
                                }
                                XDataField mod2 = (XDataField) xdf.getField("muc#roomconfig_moderatedroom");
                                if (mod2 != null) {
                                    mod2.setValue("0");
                                }
                                break;
                        }
                        continue;
                    } else if ("u".equals(type)) {
                        // "u" and "g" lines need a third privilege token. A line with only two
                        // throws, which aborts the whole migration through the outer catch.
                        String privilege = st.nextToken();
                        privilege = privilege.trim();
                        // User JIDs use the room address's own domain, not the "muc." host.
                        String jid = StringUtility.appendDomainToAddress(value, domain);
                        // Keyed by JID, so a later line for the same user or group replaces an
                        // earlier one.
                        m.put(jid, privilege);
                    } else if ("g".equals(type)) {
                        String privilege = st.nextToken();
                        privilege = privilege.trim();
                        String jid = JIDUtil.encodedJID(null, domain, value).toString();
                        m.put(jid, privilege);
                    }
                }
                // Affiliations are worked out after the whole file is read, so a "d" line anywhere
                // in it applies to every entry.
                Set keys = m.keySet();
                Iterator i = keys.iterator();
                while (i.hasNext()) {
                    String jid = (String) i.next();
                    String priv = (String) m.get(jid);
                    int access = Integer.parseInt(priv);
                    String affiliation = null;
                    // Example: with "d:2", "u:bob:6" gives bob "member" because 2 < 6, while
                    // "u:carol:2" gives carol "none" because 2 is not below 2. A non-numeric
                    // privilege aborts the whole migration.
                    switch (access) {
                        case 1 : //none
                            affiliation = "outcast";
                            break;
                        case 2 : //member
                            if (defaultAccess < 2) {
                                affiliation = "member";
                            } else {
                                affiliation = "none";
                            }
                            break;
                        case 6 : //guest
                            if (defaultAccess < 6) {
                                affiliation = "member";
                            } else {
                                affiliation = "none";
                            }
                            break;
                        case 14 : //mgr
                            affiliation = "admin";
                            break;
                    }
                    // An access value other than 1, 2, 6 or 14 leaves the affiliation null.
                    StreamElement e = sdf.createElementNode(new NSI("item", null), null);
                    e.setAttributeValue(ATTRIBUTE_JID, jid);
                    e.setAttributeValue("affiliation", affiliation);
                    n.add(e);
                }
                // Configuration and affiliations are saved under the same conference id for each
                // room.
                provider.saveConfiguration(id, xdf.toString());
                provider.saveAffiliations(id, n.toString());
            }
        } catch (Exception excep) {
            Log.info("Failed to migrate muc: " + excep.toString());
            return null;
        } finally {
            // Closes the reader still held in the variable when the loop ends or fails.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }
        // Holds only ids; the values are the fixed placeholder "TBD".
        return props;

    }

    /**
     * For each "topicN" property, builds a pubsub owner configuration and an entity affiliation
     * list from the matching ACL file and saves both under the topic's pubsub id. Returns a map of
     * every topic id found to "TBD", or null on any failure.
     */
    public static Properties migratePubsub(
        ConferenceStorageProvider provider,
        Properties topicProps)
        throws Exception {
        JSOImplementation jso = JSOImplementation.getInstance();
        StreamDataFactory sdf = jso.createDataFactory();
        Properties props = new Properties();
        BufferedReader reader = null;
        File dir = null;
        Log.debug("[MigrateRoster] migratePubsub: " + topicProps);
        try {
            dir = new File(NMS.getDBDir(), "acls");
            int topicndx = 1;
            while (true) {
                String s =
                    topicProps.getProperty(
                        "topic" + topicndx,
                        "error");
                if (s.equals("error")) {
                    break;
                }
                topicndx++;
                String local = StringUtility.getLocalPartFromAddress(s);
                String domain = StringUtility.getDomainFromAddress(s, NMS.getName());
                // The id joins the topic's local part with "pubsub." plus its domain, and the
                // domain falls back to the server name.
                String id = StringUtility.appendDomainToAddress(local, "pubsub." + domain);

                // Recorded before the ACL file is checked, so topics with no file are still listed
                // but get nothing saved.
                props.put(id, "TBD");
                // The config's node attribute and every entity's node use NewsHandler.decode of
                // the id, so they match the node form used for news rosters.
                StreamElement config = NewsChannel.getDefaultConfiguration(sdf);
                PubSubQuery pubsubquery = (PubSubQuery) sdf.createExtensionNode(
                        new NSI("pubsub", "http://jabber.org/protocol/pubsub#owner"));
                config.setAttributeValue(
                    "node",
                    NewsHandler.decode(id));
                XDataForm xform = (XDataForm) config.getFirstElement(XDataForm.NAME);
                // Submit type turns the default form into a configuration to apply rather than a
                // form to fill in.
                xform.setType(XDataForm.SUBMIT);

                XDataField pubField = (XDataField) xform.getField("publish_model");
                XDataField subField = (XDataField) xform.getField("subscription_model");

                // Each ACL line adds its own "entities" element here. Lines for the same JID are
                // not merged, unlike in migrateMuc.
                StreamElement n = sdf.createExtensionNode(
                        new NSI("pubsub", "http://jabber.org/protocol/pubsub"));
                File af = null;
                String filename = "topic" + local + ".acl";
                af = new File(dir, filename);
                if (!af.exists()) {
                    continue;
                }

                reader = new BufferedReader(new FileReader(af));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.equals("")) {
                        continue;
                    }
                    StringTokenizer st = new StringTokenizer(line, ":");
                    if (st.countTokens() < 2) {
                        continue;
                    }
                    String type = st.nextToken();
                    type = type.trim();
                    String value = st.nextToken();
                    value = value.trim();
                    String jid = null;
                    // As in migrateMuc, a missing third token or a non-numeric privilege aborts
                    // the whole migration.
                    if ("u".equals(type) || "g".equals(type)) {
                        if ("u".equals(type)) {
                            jid = StringUtility.appendDomainToAddress(value, domain);
                        } else {
                            jid = JIDUtil.encodedJID(null, domain, value).toString();
                        }
                        String privilege = st.nextToken();
                        privilege = privilege.trim();
                        // 1 maps to outcast, 2 to none, 6 to publisher and 14 to owner; any other
                        // value leaves the affiliation null.
                        int access = Integer.parseInt(privilege);
                        String affiliation = null;
                        switch (access) {
                            case 1 : //none
                                affiliation = "outcast";
                                break;
                            case 2 : //subscribe
                                affiliation = "none";
                                break;
                            case 6 : //publish
                                affiliation = "publisher";
                                break;
                            case 14 : //mgr
                                affiliation = "owner";
                                break;
                        }
                        StreamElement e = sdf.createElementNode(new NSI("entities", null), null);
                        e.setAttributeValue(
                            "node",
                            NewsHandler.decode(id));
                        StreamElement se = sdf.createElementNode(new NSI("entity", null), null);
                        se.setAttributeValue("affiliation", affiliation);
                        se.setAttributeValue(ATTRIBUTE_JID, jid);
                        se.setAttributeValue("subscription", "none");
                        e.add(se);
                        n.add(e);
                    } else if ("d".equals(type)) {
                        // 1 restricts publishing to publishers and subscribing to a whitelist, 2
                        // opens subscribing only, and 6 or 14 open both. Since each "d" line
                        // writes the fields directly, the last one in the file wins.
                        int access = Integer.parseInt(value);
                        switch (access) {
                            case 1 : //none
                                pubField.setValue("publishers");
                                subField.setValue("whitelist");
                                break;
                            case 2 : //subscribe
                                pubField.setValue("publishers");
                                subField.setValue("open");
                                break;
                            case 6 : //publish
                                pubField.setValue("open");
                                subField.setValue("open");
                                break;
                            case 14 : //mgr
                                pubField.setValue("open");
                                subField.setValue("open");
                                break;
                        }
                    }
                }
                // Removes the option lists so the saved form carries only the chosen values.
                subField.clearOptions();
                pubField.clearOptions();
                pubsubquery.add(config);
                // Both records are saved under the topic id once its file has been read fully.
                provider.saveConfiguration(id, pubsubquery.toString());
                provider.saveAffiliations(id, n.toString());
            }
        } catch (Exception excep) {
            Log.info("Failed to migrate pubsub: " + excep.toString());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }
        // Holds only ids; every value is the placeholder "TBD".
        return props;

    }

}
