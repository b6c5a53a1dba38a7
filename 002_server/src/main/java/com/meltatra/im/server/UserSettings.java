package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationPrincipal;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.core.PrivacyQuery;
import org.jabberstudio.jso.x.core.RosterItem;
import org.jabberstudio.jso.x.core.RosterQuery;

/**
 * This class defines methods to access and save properties of the user.
 */

public class UserSettings {
    /**
     * The static accessors below read this field directly rather than through get(), so get() must
     * have run once before any of them, or they throw NullPointerException.
     */
    static UserSettingsStorageProvider storage;

   /**
    *  Get the UserSettingsStorageProvider
    *  The UserSettings interface is needed to enable different data 
    *  storages (files, LDAP etc.) behind the service.
    *
    *@return    The user settings
    */
    public static UserSettingsStorageProvider get() {
        

        if(storage == null) {
           
            // A property-store value of 1 selects LDAPUserSettings. Every other value selects
            // FileUserSettings. The choice is made once and kept for the life of the class.
            if(NMS.getPropStore() == 1) {
                storage = new LDAPUserSettings();
            }
            else {
                storage = new FileUserSettings();
            }
        }   
        return storage;
    }

   /**
    *  Gets the UserProperties for a user.  Always returns null.
    *
    *@param  u                          The user principal
    *@return                            The user properties
    *@exception  Exception              Any exceptions
    */
    protected Properties getUserProperties(CollaborationPrincipal u)
             throws Exception {
        return null;
    }

   /**
    *  Save the user properties
    *
    *@param  p                          The properties
    *@param  u                          The user principal
    *@param  merge                      Whether to merge with any
    *      existing properties
    *@exception  Exception              Exceptions
    */
    protected void saveUserProperties(Properties p, CollaborationPrincipal u,
            boolean merge) throws Exception {
    }

   /**
    *  Get the user roster
    *
    *@param  u                          The user principal
    *@param  session                    The client session
    *@return                            The roster query
    *@exception  Exception              Any exception
    */
    public static StreamElement getRoster(CollaborationPrincipal u,
            StreamEndPoint session) throws Exception {
        String xml = storage.getRoster(u);   
        String dxml = storage.getDynamicRoster(u);
        // A missing stored roster returns null even when a dynamic roster exists. A dynamic roster
        // alone is never returned from here.
        if(xml == null) return null;
        StreamElement r = null;
        StreamElement dr = null;
        try {
            if(dxml == null)
                dr = null;
            else
                dr = RosterHandler.buildRosterQuery(dxml,session);
        }
        catch (Exception e) {
            dr = null;
        }
        try {
            // A parse failure is turned into null, so getMergedRoster then returns the dynamic
            // roster alone. If both fail, the result is null.
            r = RosterHandler.buildRosterQuery(xml,session);
        }
        catch (Exception ex) {
            r = null;
        }
        return getMergedRoster(r,dr);
        
    }

   /**
    *  Saves the user roster
    *
    *@param  u                          The user
    *@param  roster                     The roster as String
    *@exception  Exception              Exception
    */
    public static void saveRoster(CollaborationPrincipal u, String roster)
             throws Exception {
        storage.saveRoster(u,roster);    
    }

   /**
    *  Get the user's private settings
    *
    *@param  u                          The user
    *@param  session                    The client session
    *@param  ns                         The private_* node
    *@return                            Private settings
    *@exception  Exception              Any Exception
    */
    public static StreamElement getPrivateSettings(CollaborationPrincipal u,
            StreamEndPoint session, String ns) throws Exception {
        String xml = storage.getPrivateSettings(u,ns);  
        String dxml = storage.getDynamicPrivateSettings(u, ns);
               
        if(xml == null) return null;
        StreamElement p = null;
        StreamElement dp = null;
        try {
            if(dxml == null)
                dp = null;
            else
                dp = session.importElement(dxml);
        }
        catch (Exception e) {
            dp = null;
        }
        // Unlike the dynamic part, a failure to import the stored settings is not caught and
        // reaches the caller.
        p = session.importElement(xml);
        // Namespaces are matched ignoring case. Any namespace other than these two appends every
        // dynamic child.
        if ("private_sunmsgr".equalsIgnoreCase(ns)) {
            return getMergedSunmsgr(p,dp);
        }
        else if ("private_storage".equalsIgnoreCase(ns)) {
            return getMergedStorage(p,dp);
        }
        else {
            return getMergedPrivateSettings(p,dp);
        }
    }

   /**
    *  Saves the private settings
    *
    *@param  u                          The user
    *@param  p                          private settings
    *@param  ns                         The private_* namespace
    *@exception  Exception              Exception
    */
    public static void savePrivateSettings(CollaborationPrincipal u, String p,
            String ns) throws Exception {
        storage.savePrivateSettings(u,ns,p);
    }

   /**
    *  Get the user's privacy settings
    *
    *@param  u                          The user
    *@param  session                    The client session
    *@return                            Privacy query
    *@exception  Exception              Exception
    */
    public static StreamElement getPrivacy(CollaborationPrincipal u,
            StreamEndPoint session) throws Exception {
        String xml = storage.getPrivacy(u);
        String dxml = storage.getDynamicPrivacy(u);
        
        if(xml == null) return null;
        StreamElement p = null;
        StreamElement dp = null;
        try {
            if(dxml == null)
                dp = null;
            else
                dp = PrivacyHandler.buildQuery(dxml,session);
        }
        catch (Exception e) {
            dp = null;
        }
        try {
            p = PrivacyHandler.buildQuery(xml,session);
        }
        catch (Exception ex) {
            p = null;
        }
        return getMergedPrivacy(p,dp);
    }

   /**
    *  Save the user's privacy settings
    *
    *@param  u                          The user
    *@param  p                          The privacy
    *@exception  Exception              Exceptions
    */
    public static void savePrivacy(CollaborationPrincipal u, String p)
             throws Exception {
        storage.savePrivacy(u,p);
    }

   /**
    *  Get newsroster
    *
    *@param  u                          The user
    *@param  session                    The client session
    *@return                            The roster
    *@exception  Exception              Exception
    */
    public static StreamElement getNewsRoster(CollaborationPrincipal u,
            StreamEndPoint session) throws Exception {
        
        String xml = storage.getNewsRoster(u);
        String dxml = storage.getDynamicNewsRoster(u);
        StreamElement n = null;
        StreamElement dn = null;
        try {
            // Neither string is checked for null here, unlike in getRoster. Any exception from
            // building becomes null, and the merge returns whichever side survived.
            dn = RosterHandler.buildRosterQuery(dxml,session);
        }
        catch (Exception e) {
            dn = null;
        }
        try {
            n = RosterHandler.buildRosterQuery(xml,session);
        }
        catch (Exception ex) {
            n = null;
        }    
        return getMergedNewsRoster(n,dn,u);
         
    }

   /**
    *  Save newsroster
    *
    *@param  u                          The user
    *@param  p                          The newsroster
    *@exception  Exception              Exception
    */
    public static void saveNewsRoster(CollaborationPrincipal u, String p)
             throws Exception {
        storage.saveNewsRoster(u,p);
    }
   
    /**
     * The dynamic query is the base. A stored list is added only when no dynamic list has the same
     * name, so dynamic lists win on name clashes. The stored active and default lists fill in only
     * where the dynamic query lacks them. On any exception the stored query is returned. If both
     * inputs are null, the result is null.
     */
    static StreamElement getMergedPrivacy(StreamElement val,
            StreamElement dval) throws Exception {
        Log.debug("getMergedPrivacy " + val + " / " + dval);
        if(dval == null) return val;
        if(val == null) return dval;    
        try {
            PrivacyQuery pq = (PrivacyQuery) val;
            PrivacyQuery dpq = (PrivacyQuery) dval;
           
            Iterator i = pq.listPrivacyLists().iterator();
            while ( i.hasNext() ) {
                PrivacyList plist = (PrivacyList) i.next();
                String name = plist.getName();
                PrivacyList pl = dpq.getPrivacyList(name);
                if(pl == null) {
                    dpq.add(plist);
                }
            }
            if(!dpq.hasActive() && pq.hasActive())
                dpq.setActive(pq.getActive());
            if(!dpq.hasDefault() && pq.hasDefault())
                dpq.setDefault(pq.getDefault());
            return dpq; 
        }
        catch (Exception ex) {
           return val;
        }
    }
    /**
     * Both arguments must be non-null. BOTH wins, NONE yields the other value, equal values are
     * kept, and from with to gives BOTH. For example, from + to gives BOTH, none + to gives to,
     * and to + to gives to.
     */
    static RosterItem.SubscriptionType mergedSubscription(RosterItem.SubscriptionType stype1, RosterItem.SubscriptionType stype2) throws Exception {
        Log.debug("[LDAPUserSettings] mergedSubscription: " + stype1 + " / " + stype2);
        if (stype1.equals(RosterItem.BOTH)) return stype1;
        if (stype2.equals(RosterItem.BOTH)) return stype2;

        // at this point, neither subscription is both
        if (stype1.equals(RosterItem.NONE)) return stype2; // Will be from / to / none
        if (stype2.equals(RosterItem.NONE)) return stype1; // Will be from / to

        //at this point, subscription values are from and to
        if (stype1.equals(stype2)) return stype1; // but are they from/from or to/to ?
        
        return RosterItem.BOTH;
    }      
    /**
     * The stored roster is the base and is changed in place. A dynamic item whose JID is already
     * present adds its groups and combines subscriptions. For example, stored {Friends}/from with
     * dynamic {Work}/to becomes {Friends, Work}/both. Other dynamic items are appended.
     */
    static StreamElement getMergedRoster(StreamElement val, StreamElement dval) throws Exception {
        Log.debug("getMergedRoster " + val + " / " + dval);
        if(dval == null) return val;
        if(val == null) return dval;    
        try {
            RosterQuery rq = (RosterQuery) val;
            RosterQuery drq = (RosterQuery) dval;
            Iterator i = drq.listElements().iterator();
            while ( i.hasNext() ) {
                RosterItem ditem = (RosterItem) i.next();
                JID jid = ditem.getJID();
                RosterItem item = rq.getItem(jid);
                if (item != null) {
                    for (Iterator j=ditem.listGroups().iterator(); j.hasNext(); ) {
                        item.addGroup((String) j.next());
                    }
                    item.setSubscription(mergedSubscription(item.getSubscription(), ditem.getSubscription()));
                } else rq.add(ditem);
            }
            return rq;
       }
       catch (Exception ex) {
           return val;
       }
    }
    /**
     * Entities are matched by their node attribute, and the stored entity wins on a match. Each
     * appended dynamic entity has its jid attribute overwritten with the user's JID. A user that
     * is not an IMPrincipal causes a ClassCastException, which yields the stored value alone.
     */
    static  StreamElement getMergedNewsRoster(StreamElement val,StreamElement dval, CollaborationPrincipal user) throws Exception {
        Log.debug("getMergedNewsRoster: " + val + " / " + dval);
        if(dval == null) return val;
        if(val == null) return dval;
        try {
            StreamElement se =  val;
            StreamElement dse = dval;
            StreamElement entities = se.getFirstElement("affiliations");
            StreamElement dentities = dse.getFirstElement("affiliations");          
            Set nodeNames = new HashSet();
            for(Iterator i = entities.listElements("entity").iterator(); i.hasNext();) {
                StreamElement newsRosterElem = (StreamElement) i.next();
                String nodeName = newsRosterElem.getAttributeValue("node");
                nodeNames.add(nodeName);
            }
            for(Iterator dIterator = dentities.listElements("entity").iterator(); dIterator.hasNext();) {
                StreamElement newsRosterElem = (StreamElement) dIterator.next();
                String name = newsRosterElem.getAttributeValue("node");
                if(!nodeNames.contains(name)) {
                    newsRosterElem.setAttributeValue("jid",((IMPrincipal)user).getJID().toString());
                    entities.add(newsRosterElem);
                }
            }
            return se;
       }
       catch (Exception ex) {
           return val;
       }
    }
    
    /**
     * Only conference children of the dynamic element are considered. They are matched by jid, and
     * the stored conference wins on a match. Other dynamic children are dropped.
     */
    static StreamElement getMergedStorage(StreamElement val, StreamElement dval) throws Exception {
         Log.debug("getMergedStorage " + val + " / " + dval);
        if(dval == null) return val;
        if(val == null) return dval;
        try {
            StreamElement se =  val;
            StreamElement dse = dval;
            
            Set jids = new HashSet();
            for(Iterator i = se.listElements("conference").iterator(); i.hasNext();) {
                StreamElement e = (StreamElement)i.next();
                String jid = e.getAttributeValue("jid");
                jids.add(jid);
            }    
            for(Iterator i = dse.listElements("conference").iterator(); i.hasNext();) {
                StreamElement e = (StreamElement)i.next();
                String jid = e.getAttributeValue("jid");
                if(!jids.contains(jid)) {
                    se.add(e);
                 }
            }
            return se;
            
        }
        catch (Exception ex) {
            return val;
        }
    }
    
    /**
     * Every dynamic child is appended after the stored ones with no duplicate check, so the same
     * setting can appear twice.
     */
    static StreamElement getMergedSunmsgr(StreamElement val, StreamElement dval) throws Exception {
         Log.debug("getMergedSunmsgr " + val + " / " + dval);
        if(dval == null) return val;
        if(val == null) return dval;
        try {
            StreamElement se =  val;
            StreamElement dse = dval;
            
            StreamElement e;
            
            for(Iterator i = dse.listElements().iterator(); i.hasNext();) {
                e = (StreamElement)i.next();
                se.add(e);
            }
            return se;
            
        }
        catch (Exception ex) {
            return val;
        }
    }
    
    /**
     * Same as getMergedSunmsgr: every dynamic child is appended without de-duplication.
     */
    static StreamElement getMergedPrivateSettings(StreamElement val, StreamElement dval) throws Exception {
        Log.debug("getMergedPrivateSettings " + val + " / " + dval);
        if(dval == null) return val;
        if(val == null) return dval;
        try {
            StreamElement se =  val;
            StreamElement dse = dval;
            
            StreamElement e;
            for(Iterator i = dse.listElements().iterator(); i.hasNext();) {
                e = (StreamElement)i.next();
                se.add(e);
            }
            return se;
            
        }
        catch (Exception ex) {
            return val;
        }
    
    }
}
