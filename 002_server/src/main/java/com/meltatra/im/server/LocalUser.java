/*
 * LocalUser keeps the server-side state of one locally hosted user and acts on packets sent to
 * them. forward() sends a message to the addresses named in the user's private properties. It also
 * saves packets as files in the user's settings directory, and SendQueued later replays those
 * files over the user's session. Inbound subscription requests are kept as one ".pss" file per
 * bare contact JID. The private properties, the privacy query and the roster are loaded lazily
 * from UserSettings, with fallbacks that migrate older storage. Callers that edit must pair
 * getRoster(true) with saveRoster or releaseRoster, and getPrivacy(true) with savePrivacy or
 * releasePrivacy(true), because those calls hold the matching RWLock until then.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.meltatra.im.server.util.RWLock;
import com.sun.im.provider.UserSettingsStorageProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamObject;
import org.jabberstudio.jso.format.DateTimeProfileFormat;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.core.PrivacyQuery;
import org.jabberstudio.jso.x.core.RosterQuery;
import org.w3c.dom.Element;

/** Encapsulates a single user within the im/server software.
 */
public class LocalUser extends BaseUser
{   
    /**
     * The same instance writes the absolute expire-at value into AMP rules when a message is
     * queued and parses it back in SendQueued. Both sides must therefore keep one format.
     */
    private static DateTimeProfileFormat _dateFormat = DateTimeProfileFormat.getInstance(3);

    /**
     * Fetched once when the class loads. It is used only to read legacy settings for the migration
     * paths in getPrivateProperties, initPrivacy and getRoster.
     */
    static UserSettingsStorageProvider us = RealmManager.getUserSettingsStorageProvider();
    long cacheTime = 0;
    
    public LocalUser(String uid, String domain, String display) {
        super(uid, domain, display);
    }
    public LocalUser(String uid, String domain, String display, String email) {
        super(uid, domain, display, email);
    }
    
    public LocalUser(String uid, String domain) {
        super(uid, domain);
    }

    /**
     * Returns defaultVal when the one-argument getProperty yields null. The parameter is reused to
     * hold the looked-up value.
     */
    private String getProperty(String name, String defaultVal) {
        name = getProperty(name);
        return (name != null) ? name : defaultVal;
    }
    
    /**
     * True only when all three hold: the sender is a LocalUser, the realm does not ignore domains,
     * and the two domain names differ when compared case-insensitively.
     */
    public boolean checkSender(BaseUser sender) {
        return sender instanceof LocalUser && 
            !RealmManager.getRealm().ignoreDomains() &&
            !getDomainName().equalsIgnoreCase(sender.getDomainName());
    }

    /**
     * Always true for local users, whatever their stored properties say.
     */
    public boolean hasForwarding() {
        return true;
    }
    
    /**
     * archive.options is read as a decimal integer bit mask, defaulting to "0". Both bits must be
     * set. For example "5" (0x01 | 0x04) gives true, while "4" gives false because the enabled bit
     * is missing. A value that is not numeric throws NumberFormatException.
     */
    public boolean hasAlertArchiving() {
        String options = getProperty("archive.options", "0");
        int mask = Integer.parseInt(options);
        return (mask & ID_ARCHIVE_ALERTS_ENABLED) != 0 &&
               (mask & ID_ARCHIVE_ENABLED) != 0;
        
    }
    
    /**
     * Returns a bit mask. The value 3 is ORed in when any forward is sent and 4 when the packet is
     * queued; if neither happened the result is 2. For example, an email forward plus a queued
     * copy gives 3 | 4 = 7. A packet that is not a Message is never forwarded and is only queued.
     */
    public int forward(Packet packet, BaseUser originator) {
        int status = 0;
        if (packet instanceof Message) {
            // Loads the properties through the originator's session the first time. If the
            // originator has no session, the map stays as it is, possibly empty, so the default
            // rules below apply.
            if (sunmsgrElement == null) {
                StreamEndPoint session = originator.getSession();
                if (session != null) {
                    getPrivateProperties(session);
                }
            }
            
            Message m = (Message)packet;
            // Email forwarding is on by default: the property being absent or "true" enables it,
            // and any other value turns it off. Pager and SMS forwarding below need an explicit
            // "true".
            String value = (String)privateProperties.get("forward.email");
            if  (value == null || "true".equalsIgnoreCase(value)) {

                /*
                 * Check if an alternate forwarding address has 
                 * been specified
                 */
                String to = (String)privateProperties.get("forward.email.addr");
                if (to == null) {
                    to = getEmailAddress();
                }
                
                // The email forward passes false as the fifth argument, while the pager and SMS
                // forwards pass true.
                NMS.get().sendEmail(m.getSubject(), m.getBody(), originator,
                        to, false, m.getDeclaredLocale());
                status |= 3;
            }
            
            value = (String)privateProperties.get("forward.pager");
            if  (value != null && value.equalsIgnoreCase("true")) {

                /*
                 * Check if an alternate forwarding address has 
                 * been specified
                 */
                String to = (String)privateProperties.get("forward.pager.addr");
                if (to == null) {
                    to = getEmailAddress();
                }
                
                NMS.get().sendEmail(m.getSubject(), m.getBody(), originator,
                        to, true, m.getDeclaredLocale());
                status |= 3;
            }
            
            value = (String)privateProperties.get("forward.sms");
            if  (value != null && value.equalsIgnoreCase("true")) {

                /*
                 * Check if an alternate forwarding address has 
                 * been specified
                 */
                String to = (String)privateProperties.get("forward.sms.addr");
                if (to == null) {
                    to = getEmailAddress();
                }
                
                NMS.get().sendEmail(m.getSubject(), m.getBody(), originator,
                        to, true, m.getDeclaredLocale());
                status |= 3;
            }
            
            /*
             * Check alerts.offline.deliver property
             * An explicit "false" means only forward the message
             * but don't save it offline otherwise message should 
             * be save offline
             */
            value = null;
            
            // A stored/drop rule stops offline storage and ends the scan, so later rules are not
            // rewritten. An expire-in rule is rewritten in place to expire-at, with its value
            // added to the current time in milliseconds. For example, "60000" becomes the date
            // 60000 ms from now, which SendQueued can later compare with the clock.
            Extension amp = packet.getExtension(MessageHandler.AMP_NAMESPACE);
            if (amp != null) {
                Iterator i = amp.listElements("rule").iterator();
                while (i.hasNext()) {
                    StreamElement rule  = (StreamElement)i.next();
                    if (rule.getAttributeValue("condition")
                                .equals("stored") &&
                        rule.getAttributeValue("action")
                                .equals("drop")) {
                        value = "false";
                        break;
                    } 
                    else if (rule.getAttributeValue("condition")
                                .equals("expire-in")) {
                        
                        Date now = new Date();
                        Date expires = new Date(now.getTime() + 
                                    Long.parseLong(rule.getAttributeValue("value")));

                        rule.setAttributeValue("condition", 
                                            "expire-at");
                        rule.setAttributeValue("value", _dateFormat.format(expires));
                    }
                }
            }
            // The AMP drop rule takes precedence. The user's alerts.offline.deliver property is
            // consulted only when no such rule was found.
            if (value == null) {
                value = (String)privateProperties.get("alerts.offline.deliver");
            }

 
           
            // Status 4 is set only when storage is allowed and the file was actually written.
            if ((value == null || "true".equalsIgnoreCase(value)) && queuePacket(packet))
                status |= 4;
        }
        else {
            if (queuePacket(packet))
                status |= 4;
        }
         
        if (status == 0)
            status = 2;

        return status;

    }
	
	/**
	 * A subscribe presence goes to the per-contact ".pss" file; an existing record counts as
	 * success and is not rewritten. Any other packet goes to a new ".msg" file. The packet's
	 * toString() is written as UTF-8, and on any failure a partly written file is deleted and
	 * false is returned.
	 */
	boolean queuePacket(Packet p) {
        File f;
        
        //If packet is susbscibe then store it at different location
        if (p instanceof Presence && Presence.SUBSCRIBE.equals(p.getType())) 
        {
            f = getStoredSubscription(p.getFrom());
            if (f.exists()) 
            {
                Log.info("User[" + getUID() + "] already recorded subscription from " + p.getFrom().toString());
                return true;
            }
        } 
        else 
        {
            // Called with true here, whereas SendQueued calls it with false and handles a null
            // result.
            f = FileUserSettings.getUserRootDir(this, true);
            // nextInt() % 7901 lies in -7900..7900. The leading minus sign is stripped below, so
            // for example "-42.1000.msg" becomes "42.1000.msg".
            String filename = Integer.toString(_random.nextInt()%7901) + "." +
                            Long.toString(LazyDate.getDate().getTime()) + ".msg";
            if (filename.startsWith("-"))
                filename = filename.substring(1);

            f = new File(f, filename);
        }
        
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(f);
			String xml = p.toString();
			Log.debug("saving for later delivery: " +xml);
			os.write(xml.getBytes("UTF-8"));
			os.close();
			return true;
		} 
		catch (Exception e) {
			Log.printStackTrace(e);
			Log.error("Unable to save packet for later delivery: "+e.toString());
			if (os != null)
				try { os.close(); } catch (Exception e2) {}
			if (f.exists())
				f.delete();
		}

		return false;
	}

    /**
     * Replays every ".msg" and ".pss" file in the user's directory over the current session. It
     * stops at the first file found while the user has no session, leaving that and the remaining
     * files in place.
     */
    class SendQueued implements Runnable {
        public void run() {
            
            File root = FileUserSettings.getUserRootDir(LocalUser.this, false);
            if (root == null) {
                return;
            }
            
            // Renamed ".bad" files fail this filter, so a file that failed once is not read again.
            String[] filenames = root.list(new FilenameFilter() {
                public boolean accept(File dir, String fname) {
                    return fname.endsWith(".msg") || fname.endsWith(".pss");
                }
            });
            
            for (int i = 0; i < filenames.length; i++) {
                File f = new File(root, filenames[i]);
                FileInputStream is = null;
                try {
                    is = new FileInputStream(f);
                    Element element = AbstractHandler.parseXML(is);
                    is.close();
                    StreamEndPoint session = getSession();
                    // The file is already closed and left untouched, so it is retried on a later
                    // run.
                    if (session == null)
                        return;
                    Packet p =(Packet)session.importElement(element);
                    Extension amp = p.getExtension(MessageHandler.AMP_NAMESPACE);

                    // A subscribe saved as ".msg", before it reached the subscription store, is
                    // rewritten as ".pss". The ".msg" copy is deleted only if that write
                    // succeeded.
                    if (filenames[i].endsWith(".msg") &&
                        p instanceof Presence && 
                        Presence.SUBSCRIBE.equals(p.getType())) {

                        // move it to the subscription store
                        // to be sent again at next login
                        if (queuePacket(p))
                            f.delete();
                    }
                    else {
                        boolean sendIt = true;


                        if (amp != null) {
                            Iterator iter = amp.listElements("rule").iterator();
                            while (iter.hasNext()) {
                                StreamElement rule  = (StreamElement)iter.next();
                                if (rule.getAttributeValue("condition")
                                            .equals("expire-at")) {

                                    // This must parse the format that forward() wrote with the
                                    // same _dateFormat.
                                    Date expires = _dateFormat.parse(rule.getAttributeValue("value"));

                                    // An expiry equal to the current time counts as expired. The
                                    // packet is then handed to honorAMPRule instead of being sent.
                                    if (!expires.after(new Date())) {
                                        sendIt = false;
                                        /* eat packet */
                                        MessageHandler.honorAMPRule(session, p, amp, rule);
                                        break;
                                    }
                                } 
                            }
                        }
                        if (sendIt)
                            session.send(p);
                        // ".msg" files are removed once sent or expired. ".pss" files stay, so
                        // stored subscription requests are sent again on every run.
                        if (!filenames[i].endsWith(".pss")) {
                            f.delete();
                        }
                    }
                }
                catch (Exception e) {
                    Log.error("Failed to process stored message "+filenames[i]+" "+e);
                    if (is != null)
                        try { is.close(); } catch (Exception e2) {}
                    // Any parse, import or send error moves the file aside instead of deleting it,
                    // so one bad file does not stop the rest of the loop.
                    f.renameTo(new File(root, filenames[i] + ".bad"));
                }
            }
        }
    }

    /* 
     * Delivers the stored packets on a worker thread.
     */

	 public void sendOfflinePackets() {
        // Only queues the work, so the caller is not blocked by file I/O. Delivery uses whatever
        // session getSession() returns when the worker runs.
        NMS.get().getWorker().addRunnable(new SendQueued());
	}

    /** Remove any recorded inbound subsscriptions from contacts
     * @param from contacts JID
     */
    boolean deleteStoredSubscription(JID from) {
        // Reduces the JID to its bare form, so requests from any resource of a contact map to the
        // same file.
        return deleteStoredSubscription(from.toBareJID().toString());    
    }
    /** Remove any recorded inbound subsscriptions from contacts
     * @param from contacts JID
     */
    boolean deleteStoredSubscription(String from) {
        // Having no record counts as success. Otherwise the result is that of File.delete().
        File f = getStoredSubscription(from);
        if (!f.exists()) {
            Log.debug("User[" + getUID() + "] no recorded subscription from " + from);
            return true;
        }
        return f.delete();    
    }

    /** Record an inbound subsscription
     * @param from contacts JID
     */
    boolean addStoredSubscription(JID from, Packet packet) 
    {
        // Unlike queuePacket, this returns false when a record already exists, and true only when
        // a new file was written. The packet's from is set to the given JID before it is
        // serialized, while the file name uses the bare form.
        File f = getStoredSubscription(from);
        packet.setFrom(from);
        if (!f.exists()) {
            Log.debug("User[" + getUID() + "] no recorded subscription from " + from);
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(f);
                String xml = packet.toString();
                Log.debug("[LocalUser] saving subscription for the record: " + xml);
                os.write(xml.getBytes("UTF-8"));
                os.close();
                return true;
            } 
            catch (Exception e) 
            {
                Log.printStackTrace(e);
                Log.error("[LocalUser] Unable to save subscription for the record: " + e.toString());
                if (os != null)
                    try { os.close(); } catch (Exception e2) {}
                if (f.exists())
                    f.delete();
            }
        }
        return false;
    }
    
    private File getStoredSubscription(JID from) {
        return getStoredSubscription(from.toBareJID().toString());
    }
    /**
     * The path is the user's root directory plus the sanitized bare JID plus ".pss", so there is
     * at most one record per contact.
     */
    private File getStoredSubscription(String from)
    {
        File f = FileUserSettings.getUserRootDir(this, true);
        String filename = toFileNameComponent(from) + ".pss";
        return new File(f, filename);
    }

    /**
     * Each slash, backslash, platform separator or NUL becomes '_', so the name stays a single
     * path component. For example "x/y" becomes "x_y". Every other character passes unchanged, and
     * the length is preserved.
     */
    private static String toFileNameComponent(String name) {
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '/' || c == '\\' || c == File.separatorChar || c == '\0') {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Does nothing when the user has no session. The message is built in the stream's default
     * namespace and addressed to the session's own JID.
     */
    public void sendMessage(JID from, String subject, String contentType, String body) throws StreamException  {
        
        StreamEndPoint session = getSession();
        if (session != null) {
            StreamDataFactory sdf = session.getStream().getDataFactory();
            Message message = (Message)sdf.createPacketNode(sdf.createNSI("message", session.getStream().getDefaultNamespace()), 
                                        ((messageClass==null)?messageClass=loadClass("org.jabberstudio.jso.Message"):messageClass));

            message.setFrom(from);
            message.setTo(session.getJID());
            message.setSubject(subject);
            message.setBody(body);   
            session.send(message);
        }
    }

    /**
     * A null value means the properties have not been loaded yet; getPrivateProperties fills it in
     * on first use.
     */
    private StreamElement sunmsgrElement = null;
    /**
     * Maps each property name to a String when it has one value, or to a Set of Strings when it
     * has several. Keys read with a String cast, as in forward(), must be single-valued.
     */
    private Map privateProperties = new HashMap();
    
    /**
     * Clears the map first, so a null query leaves it empty. Children with no value elements are
     * skipped. Values are text that has been normalized and trimmed, and duplicate values collapse
     * in the Set. An exception is logged and leaves the map partly filled.
     */
    public void setPrivateProperties(StreamElement query) {
        
        try {
            
            StreamElement e;
            sunmsgrElement = query;
            privateProperties.clear();
            
            if (query == null) {
                return;
            }
            
            Iterator i = query.listElements().iterator();
            while (i.hasNext()) {
                e = (StreamElement)i.next();
                String prop = e.getAttributeValue("name");
                String val = null;
                List valueList = e.listElements();
                if (valueList.size() == 0) {
                    continue;  
                }
                if (valueList.size() == 1) {
                    val = ((StreamElement)valueList.get(0)).normalizeTrimText();
                    privateProperties.put(prop, val);
                    
                }
                else {
                    Set valueSet = new HashSet();
                    Iterator j = valueList.iterator();
                    while (j.hasNext()) {
                        val = ((StreamElement)j.next()).normalizeTrimText();
                        valueSet.add(val);
                    }
                    privateProperties.put(prop, valueSet);
                }
            }

        }
        catch (Exception exc) {
            Log.error("Failed to set user properties: "+exc.toString());
        }
    }
    
    /**
     * Loads at most once while the result is non-null. If nothing is stored, an empty sunmsgr
     * element in the sun:xmpp:properties namespace is created without touching the map. If reading
     * fails, the legacy settings are migrated, along with the conference and news rosters. Errors
     * in that path are ignored, so the result can still be null.
     */
    public StreamElement getPrivateProperties(StreamEndPoint session)  {
        if (sunmsgrElement == null) {
            try {

                sunmsgrElement = UserSettings.getPrivateSettings(this, session, "private_sunmsgr");
                if (sunmsgrElement == null) {
                    StreamDataFactory fac = session.getDataFactory();
                    sunmsgrElement = fac.createElementNode(
                                                       new NSI("sunmsgr", "sun:xmpp:properties"), null);
                }
                else {
                    setPrivateProperties(sunmsgrElement);
                }
            }
            catch (Exception exc) {
                try {
                    String xml2 = us.getPrivateSettings(this, "private_sunmsgr");
                    Map m = MigrateRoster.migratePropertiesRoster(session, this, xml2, us);
                    if (m != null) {
                        sunmsgrElement = (StreamElement)m.get("private_sunmsgr");
                    }
                    
                    setPrivateProperties(sunmsgrElement);
                    xml2 = us.getPrivateSettings(this, "private_storage");
                    MigrateRoster.migrateConferenceRoster(this, xml2, us);
                    xml2  = us.getNewsRoster(this);
                    MigrateRoster.migrateNewsRoster(this, xml2, us);
                }
                catch (Exception exc1) {}
            }
        }
            
        return sunmsgrElement;
    }
    
    /**
     * The list is set on the given session only, not on the user's other sessions, and the
     * session's listeners are then reloaded to match.
     */
    public void activatePrivacyList(String name, StreamEndPoint session) {
        Log.debug("User["+getUID()+"] active privacy list =  "+ name);
        PrivacyList pl = _privacy.getPrivacyList(name);
        session.setActivePrivacyList(pl);
        reloadLatentListeners(session);
    }

    public void deactivatePrivacyList(StreamEndPoint session) {
        session.setActivePrivacyList(null);
        reloadLatentListeners(session);
    }
    

    /**
     * Must follow getPrivacy(true). The write lock is released only after a successful save; if
     * saving throws, the caller still holds the lock and must call releasePrivacy(true).
     */
    public void savePrivacy() throws Exception {
        UserSettings.savePrivacy(this, _privacy.toString());
        privacyLock.releaseWriteLock();
    }

    /**
     * Only an exclusive hold is released, because getPrivacy(false) takes no lock.
     */
    public void releasePrivacy(boolean exclusive) {
        if (exclusive)
            privacyLock.releaseWriteLock();
    }

    /**
     * In exclusive mode this returns the live object under the write lock. Otherwise it returns a
     * clone without locking, or null if privacy was never loaded.
     */
    public PrivacyQuery getPrivacy(boolean exclusive) {
        if (exclusive) {
            privacyLock.getWriteLock();
            return _privacy;
        } 
        else
            return (_privacy != null) ? (PrivacyQuery)((StreamObject)_privacy).clone() : null;
    }

    /**
     * Privacy is loaded after the base class registers the session, so the user's default list is
     * activated on the new session.
     */
    public void addSession(StreamEndPoint session) {
        super.addSession(session);
        loadPrivacy(session);
        if (_archive.enabled()) {
            _archive.onLogin(getUID());
        }
    }
    
    public void removeSession(StreamEndPoint session) {
        super.removeSession(session);
        if (_archive.enabled()) {
            _archive.onLogout(getUID());
        }
    }

    /**
     * Compares the active list names of all sessions except the one given, so a caller can ignore
     * its own session.
     */
    public boolean isPrivacyListInUse(String name, StreamEndPoint except) {
        Iterator iter = sessionsIterator();
        while (iter.hasNext()) {
            StreamEndPoint s = (StreamEndPoint)iter.next();
            if (s == except) continue;
            if (s.getActivePrivacyList() != null && s.getActivePrivacyList().getName().equals(name))
                return true;
        }
        return false;
    }
    
    /**
     * Tries three sources in order: the xmpp repository, a migration of the old ACL settings, and
     * finally an empty query. Exceptions are only printed, so _privacy may stay null, and
     * loadPrivacy copes with that.
     */
    void initPrivacy(StreamEndPoint session) {
        try {
            /* privacy may not exist in xmpp repository yet */
            _privacy = (PrivacyQuery)UserSettings.getPrivacy(this, session);
            if (_privacy == null) { /* look in old repository */
                String s = us.getPrivateSettings(this, "private_old_user_acls");
                Log.debug("User["+getUID()+"] old user acl =  "+ s);
                String migratedXml = MigrateRoster.migratePresenceAcl(this, s, us);
                Log.debug("User["+getUID()+"] migrated privacy =  "+ migratedXml);
                if (migratedXml == null) {
                    _privacy = (PrivacyQuery)session.getDataFactory().createExtensionNode(
                                    PrivacyHandler.QUERY_NSI, ((privacyQueryClass==null)?(privacyQueryClass=loadClass("org.jabberstudio.jso.x.core.PrivacyQuery")):privacyQueryClass));
                }
                else {
                    _privacy = PrivacyHandler.buildQuery(migratedXml, session);
                }
            }
        }
        catch (Exception e) {
            Log.printStackTrace(e);
        }
    }


    /**
     * Synchronized so that concurrent logins initialize _privacy only once. The default list is
     * activated only when its name is non-empty; otherwise the listeners are just reloaded.
     */
    private synchronized void loadPrivacy(StreamEndPoint session) {
        if (_privacy == null)
            initPrivacy(session);

        String defaultList;
        if (_privacy != null && !((defaultList = _privacy.getDefault())== null || defaultList.length() == 0)) {
            activatePrivacyList(defaultList, session);
        }
        else {
            reloadLatentListeners(session);
        }
    }

    /**
     * Takes the write lock or the read lock according to exclusive, and keeps it held on a normal
     * return. The caller must end the hold with saveRoster or releaseRoster. The roster is loaded
     * once under this object's monitor. An exclusive caller gets the live element, while a shared
     * caller gets a copy so the cached roster cannot be changed through it.
     */
    protected StreamElement getRoster(StreamEndPoint session, boolean exclusive) 
        throws Exception {
        
        if (exclusive)
            rosterLock.getWriteLock();
        else
            rosterLock.getReadLock();
        
        boolean locked = true;
        try {
            synchronized(this) {
                if (_roster == null) { 
                    _roster  = UserSettings.getRoster(this, session); 
              
                    if (_roster != null) {
                        indexRoster();
                    }
                    else { /* not yet migrated */
                        // When legacy data exists, the roster lock is dropped around the migration
                        // and taken again afterwards. The locked flag records this, so the catch
                        // block never releases a lock that is not held.
                        String p = us.getPrivateSettings(this, "private_old_user_props"); 
                        if (p != null) {
                            if (exclusive)
                                rosterLock.releaseWriteLock();
                            else
                                rosterLock.releaseReadLock();
                            locked = false;
                        }
                        // Called even when p is null. A null result falls through to an empty
                        // roster query.
                        Map m = MigrateRoster.migratePropertiesRoster(session, this, p, us);
                        if (m != null) {
                            Object o = m.get("private_roster");
                            if (o != null) {
                                _roster = RosterHandler.buildRosterQuery(o.toString(), session); 
                            }
                            else { 
                                _roster = (RosterQuery)session.getDataFactory().createExtensionNode(
                                                        RosterHandler.QUERY_NSI, ((rosterQueryClass==null)?(rosterQueryClass=loadClass("org.jabberstudio.jso.x.core.RosterQuery")):rosterQueryClass));
                            }

                            String confXml = us.getPrivateSettings(this, "private_storage"); 
                            MigrateRoster.migrateConferenceRoster(this, confXml, us);
                            String newsXml = us.getNewsRoster(this);
                            MigrateRoster.migrateNewsRoster(this, newsXml, us);
                            
                        }
                        else {
                            _roster = (RosterQuery)session.getDataFactory().createExtensionNode(
                                        RosterHandler.QUERY_NSI, ((rosterQueryClass==null)?(rosterQueryClass=loadClass("org.jabberstudio.jso.x.core.RosterQuery")):rosterQueryClass));
                        }
                        if (p != null) {
                            if (exclusive)
                                rosterLock.getWriteLock();
                            else
                                rosterLock.getReadLock();
                            locked = true;
                        }
                    }
                }
            }

            Log.debug("User["+getUID()+"] get roster hashcode="+_roster.hashCode()+" exclusive="+exclusive+" ref="+rosterLock.getRefCount());
            
            if (exclusive)
                return _roster;
            else
                return (StreamElement)((StreamElement)_roster).copy();
        }
        catch (Exception e) {
            if (locked) {
                if (exclusive)
                    rosterLock.releaseWriteLock();
                else
                    rosterLock.releaseReadLock();
            }

            throw e;
        }
    }

    /**
     * Builds the jid-to-item index. Only the first item for each jid is kept; later duplicates are
     * collected and removed from the roster after the loop, so the iteration is not disturbed.
     * Items without a jid are kept but not indexed.
     */
    private void indexRoster() {
        
        LinkedList removeList = null;
            
        StreamElement item;
        Iterator iter = _roster.listElements("item").iterator();
        while (iter.hasNext()) {
            item = (StreamElement)iter.next();
            String id = item.getAttributeValue("jid");
            if (id != null) {
                if (_rosterIndex.get(id) != null) {
                    if (removeList == null)
                        removeList = new LinkedList();
                    removeList.add(item);
                }
                else
                    _rosterIndex.put(id, item);
            }
        }

        if (removeList != null) {
            iter = removeList.iterator();
            while (iter.hasNext()) 
                _roster.remove((StreamElement)iter.next());
        }
    }

    /**
     * Returns the live indexed element, or null for an unknown id.
     */
    protected StreamElement getRosterItem(String id)  {
        return (StreamElement)_rosterIndex.get(id);
    }

    /**
     * Removes the item from both the index and the roster, so the two stay in step.
     */
    protected void removeRosterItem(String id) {
        StreamElement item = (StreamElement)_rosterIndex.remove(id);
        if (item != null)
            _roster.remove(item);
    }
    
    /**
     * Does nothing until the roster is loaded. An id that is already present gets its index entry
     * replaced, while the earlier element stays in the roster.
     */
    protected void addRosterItem(String id, StreamElement item) {
        if (_roster == null)
            return;

        _roster.add(item);
        _rosterIndex.put(id, item);
    }

    /**
     * Expects the write lock from getRoster(true). The copy fixes the state to be saved, so the
     * lock can be released before serializing and writing. When no roster is loaded, it returns
     * without releasing anything.
     */
    protected void saveRoster() throws Exception {
        
        if (_roster == null)
            return;

        StreamElement e = (StreamElement)_roster.copy();
        rosterLock.releaseWriteLock(); 
        String xml = e.toString();
        UserSettings.saveRoster(this, xml);
        
        Log.debug("User["+getUID()+"] saved roster hashcode="+_roster.hashCode());
    }
    
    /**
     * Ends a getRoster hold without saving anything.
     */
    protected void releaseRoster() {
        Log.debug("User["+getUID()+"] released roster: ref="+rosterLock.getRefCount());
        rosterLock.release();
    }
    
    /**
     * Bits of the archive.options mask. Only the enabled and alerts bits are tested in this class.
     */
    private final static int ID_ARCHIVE_ENABLED = 0x01;
    public final static int ID_ARCHIVE_ALERTS_ENABLED = 0x04;
    public final static int ID_ARCHIVE_POLLS_ENABLED = 0x08;

    /* to protect the privacy list */
    private RWLock privacyLock = new RWLock();
    /**
     * The privacy lock is taken only by exclusive editors; shared readers get clones.
     */
    private PrivacyQuery _privacy;

    /* to protect the roster */
    private StreamElement   _roster = null;
    /**
     * Keyed by each item's jid attribute. It must change together with _roster through the add and
     * remove methods above.
     */
    private Hashtable       _rosterIndex = new Hashtable();
    private RWLock rosterLock = new RWLock();

    /* class objects, loaded on first use */
    static Class messageClass;
    static Class privacyQueryClass;
    static Class rosterQueryClass;
    
    /**
     * Turns ClassNotFoundException into a NoClassDefFoundError with the original exception as its
     * cause. This lets the lazy class lookups above be used inside expressions without a checked
     * exception.
     */
    static Class loadClass(String c) {
        try {
            return Class.forName(c);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
