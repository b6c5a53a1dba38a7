/*
 * Stores and loads per-user settings (properties, presence access lists, privacy lists, rosters
 * and namespaced private XML) as attributes of the user's directory entry. Most settings come as a
 * static attribute plus a dynamic counterpart. Some readers merge the pair, others return either
 * one alone, and every save method here writes only the static attribute. All writes funnel
 * through saveUserAttributes, which updates the principal's cached attribute values and then hands
 * the filtered map to the shared LDAPPool under the user's DN. Reads come either from the
 * principal's cached properties or from the LocalUser that RealmManager returns for the
 * principal's UID.
 */
package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.directory.BasicAttributes;

import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.core.PrivacyQuery;
import org.xml.sax.SAXException;

public class LDAPUserSettings implements UserSettingsStorageProvider {

    /**
     * Each static attribute name has a DYNAMIC_ counterpart; where the pair is merged, dynamic
     * property keys and a non-empty dynamic default access override static ones, while access
     * lists are unioned.
     */
    static final String PROPERTIES_ATTRIBUTE = "sunimuserproperties";
    public static final String DYNAMIC_PROPERTIES_ATTRIBUTE = "sunimproperties";
    static final String DEFAULTACL_ATTRIBUTE = "sunpresenceentitydefaultaccess";
    static final String ALLOWACL_ATTRIBUTE = "sunpresenceentityaccesspermitted";
    static final String DENYACL_ATTRIBUTE = "sunpresenceentityaccessdenied";
    static final String DYNAMIC_DEFAULTACL_ATTRIBUTE = "sunpresencedefaultaccess";
    static final String DYNAMIC_ALLOWACL_ATTRIBUTE = "sunpresenceaccesspermitted";
    static final String DYNAMIC_DENYACL_ATTRIBUTE = "sunpresenceaccessdenied";
          
    static final String ROSTER_ATTRIBUTE = "sunimuserroster";
    static final String CONFERENCE_ROSTER_ATTRIBUTE = "sunimuserconferenceroster";
    static final String NEWS_ROSTER_ATTRIBUTE = "sunimusernewsroster";    
    static final String DYNAMIC_ROSTER_ATTRIBUTE = "sunimroster";    
    static final String DYNAMIC_CONFERENCE_ROSTER_ATTRIBUTE = "sunimconferenceroster";
    static final String DYNAMIC_NEWS_ROSTER_ATTRIBUTE = "sunimnewsroster";
    static final String PRIVACY_ATTRIBUTE = "sunpresenceuserprivacy";   
    static final String DYNAMIC_PRIVACY_ATTRIBUTE = "sunpresenceprivacy";

    // generic private settings are stored as "[namespace]xml" values
    static final String PRIVATE_SETTINGS_ATTRIBUTE = "sunimuserprivatesettings";
    static final String DYNAMIC_PRIVATE_SETTINGS_ATTRIBUTE = "sunimprivatesettings";
    
    /**
     * Prefixes on access-list entries; getPresenceACL passes marked entries through and prefixes
     * bare IDs with USER_MARKER.
     */
    static final String GROUP_MARKER = "g:";
    static final String USER_MARKER = "u:";
    
        
    /**
     * Every directory write in this class goes through this pool, via saveUserAttributes.
     */
    LDAPPool ldap = LDAPPool.getDefault();

    public LDAPUserSettings() {
    }
    
    /**
     * Copies every entry of mod into orig, overwriting equal keys, and returns orig itself rather
     * than a copy. Example: orig {a=1, b=2} and mod {b=3} leave orig as {a=1, b=3}.
     */
    Properties mergeProperties(Properties orig, Properties mod) {
        Enumeration e = mod.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = mod.get(key);
            orig.put(key,value);
        }
        return orig;
    }

    /**
     * Reads the LocalUser from RealmManager rather than u, then merges static and dynamic property
     * text. Any failure, including a failed lookup or a parse error, is logged and turned into a
     * null return, so callers must check; requireUserProperties does that check.
     */
    public Properties getUserProperties(CollaborationPrincipal u) {        
        try {                      
            LocalUser user = RealmManager.getUser(u.getUID());
            String staticProps = user.getProperty(PROPERTIES_ATTRIBUTE); 
            String dynamicProps = user.getProperty(DYNAMIC_PROPERTIES_ATTRIBUTE);                        
            Properties props = getMergedProperties(staticProps, dynamicProps);            
            return props;
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.error("[LDAPUserSettings] Failed to load properties for "+u.getUID()+" - "+e.toString());
        }
        return null;
    }

    /** getUserProperties for a caller that must not go on without them */
    private Properties requireUserProperties(CollaborationPrincipal u) throws Exception {
        Properties p = getUserProperties(u);
        if (p == null) {
            throw new Exception("Failed to load properties for "+u.getUID());
        }
        return p;
    }
    
    /**
     * Parses text in java.util.Properties format; callers pass only non-null text, because a null
     * string would make the StringReader throw.
     */
    private Properties getProperties(String val) throws Exception {
        Properties p = new Properties();
        p.load(new StringReader(val));
        return p;
    }
      
    /**
     * Four cases: both null gives empty Properties, only one present gives that one, both present
     * gives static overlaid by dynamic. Example: val "a=1\nb=2" and dval "b=5" yield {a=1, b=5}.
     */
    private Properties getMergedProperties(String val, String dval) throws Exception {
        if (val == null) {
            if (dval != null) {
                return getProperties(dval);
            }
            return new Properties();
        }
        Properties p = getProperties(val);
        if (dval == null) {
            return p;
        }
        Properties dp = getProperties(dval);
        p.putAll(dp);
        return p;
    }
                             
    /**
     * With merge true, the stored properties (already static plus dynamic) are overlaid with
     * newProps, so dynamic values are also written into the static attribute. With merge false,
     * keys missing from newProps disappear from the static attribute.
     */
    public void saveUserProperties(Properties newProps, CollaborationPrincipal u, boolean merge) throws Exception {
        Properties p = newProps;
        if (merge) {
            p = mergeProperties(requireUserProperties(u), newProps);
        }
        
        Log.debug("[LDAPUserSettings] saveUserProperties");                
        Map m = new HashMap();
        Set v = new HashSet();        
              
        ByteArrayOutputStream t = new ByteArrayOutputStream();            
        // store writes the display name and a timestamp as comment lines ahead of the entries;
        // Properties.load skips comment lines when the text is read back.
        p.store(t, u.getDisplayName());           
        String sp = t.toString();
        v.add(sp);
        m.put(PROPERTIES_ATTRIBUTE, v);       
        saveUserAttributes(m, u);
        
        // The LocalUser copy is updated as well, because getUserProperties reads from it rather
        // than from u.
        u.setAttributeValues(PROPERTIES_ATTRIBUTE, v);
        LocalUser user = RealmManager.getUser(u.getUID());
        user.setAttribute(PROPERTIES_ATTRIBUTE, v);               
    }
    
   
   
    /* set attributes to user entry. values are either String or Set<String>. Keys are attribute names
     * @param m set of attributes
     * @param u to be edited/saved user
     */

    public void saveUserAttributes(Map m, CollaborationPrincipal u) throws Exception {                
        // Two optional control keys: "changableAttrs" limits which attributes reach the directory,
        // and "dn" sets the target entry. A missing or empty "dn" falls back to the principal's
        // "dn" property.
        Set _changableAttrs = (Set)m.get("changableAttrs");
        String userDN = (String)m.get("dn");
                        
        if (userDN == null || userDN.equals("")) {              
            String entryDN = u.getProperty("dn");
            userDN = entryDN;
        }
        Log.debug("[LDAPUserSettings] for "+u.getUID()+" aka "+userDN);
        
        HashMap mcopy = new HashMap();
        BasicAttributes a = new BasicAttributes();
        Iterator i = m.keySet().iterator();
        // Each value is wrapped into a Set for the principal's cache, while mcopy keeps the
        // original String or Set for ldap.save. Attributes outside changableAttrs still update the
        // cache but are not written to the directory.
        while (i.hasNext()) {
            String attr = (String)i.next();
            Object o = m.get(attr);
            Set s = null;
            
            if (o instanceof Set) {
                s = (Set)o;
            } else {                
                s = new HashSet();
                s.add(o);
            }
            u.setAttributeValues(attr, s);
            if (_changableAttrs != null && !_changableAttrs.contains(attr)) {
                continue;
            }
            
            mcopy.put(attr, o);
        }
        
        // The whole filtered map is written in one call, and any exception propagates to the
        // calling save method.
        ldap.save(userDN, mcopy);           
    }
     
    /**
     * Builds newline-separated access text: "d:" plus the default boolean, then one principal per
     * line. A false default lists permitted principals; otherwise denied ones are listed. Example:
     * default "false" with allow set {alice, g:staff} gives "d:false\nu:alice\ng:staff", in set
     * iteration order. When the RealmManager lookup throws, u itself is read instead.
     */
    private String getPresenceACL(CollaborationPrincipal u) throws IOException, SAXException, CollaborationException, Exception {
        String s = null;
        CollaborationPrincipal user = null;
        try {
            user = RealmManager.getUser(u.getUID());
        } catch (Exception e) {
            user = u;
        }
        String val = getMergedAccess(user.getProperty(DEFAULTACL_ATTRIBUTE), 
                user.getProperty(DYNAMIC_DEFAULTACL_ATTRIBUTE));
        
        // Returns null when neither the static nor the dynamic default access value exists.
        if (val == null) {
            return null;
        }    
         
        Set principals;
        // Only a non-empty value that parses as false takes the permitted-list branch; an empty
        // value falls to the denied-list branch.
        if (val != null && !val.equals("") && StringUtility.getBoolean(val) == false) {
            Log.debug("getPresenceACL for "+u.getUID()+" : default is false");
            s = "d:"+StringUtility.getBoolean(val);
            principals = getMergedAccessList(user.getAttributeValues(ALLOWACL_ATTRIBUTE), user.getAttributeValues(DYNAMIC_ALLOWACL_ATTRIBUTE));     
            Log.debug("getPresenceACL: principals - "+principals);
        } else {
            //negative used
            Log.debug("getPresenceACL for "+u.getUID()+" : default is true");
            s = "d:"+StringUtility.getBoolean(val);
            principals = getMergedAccessList(user.getAttributeValues(DENYACL_ATTRIBUTE), user.getAttributeValues(DYNAMIC_DENYACL_ATTRIBUTE));     
            Log.debug("getPresenceACL for "+u.getUID()+" : principals - "+principals);
        }
        if (principals != null && principals.size() > 0) {            
            java.util.Iterator i = principals.iterator();
            while (i.hasNext()) {
                try {
                    String uid = (String)i.next();
                    // A failing entry, such as a non-String value, is logged and skipped while the
                    // remaining entries are still appended.
                    if (uid.startsWith(GROUP_MARKER) || uid.startsWith(USER_MARKER)) {
                        s += "\n"+uid;
                    } else {
                        s += "\nu:"+uid;
                    }                    
                } catch (Exception e) {
                    Log.error("[getPresenceACL] failed: "+e.getMessage());
                }
            }
        }              
        
        return s;
    }   

    /**
     * The dynamic value wins whenever it is non-empty; otherwise the static value is returned,
     * even when it is null or empty.
     */
    private String getMergedAccess(String val, String dval) {
        Log.debug("getMergedAccess "+val+" / "+dval);
        if (dval != null && !dval.equals("")) {
            return dval;          
        }
        return val;
    }
    
    /**
     * Returns the union of both sets. When both are present, dval is added into val itself and val
     * is returned, so the first set passed in is changed. Null is returned only when both are
     * null.
     */
    private Set getMergedAccessList(Set val, Set dval) {
        Log.debug("getMergedAccessList "+val+" / "+dval);
        if (val == null) {
            return dval;
        }
        if (dval == null) {
            return val;
        }
        val.addAll(dval);
        return val;
    }
    
    // GETTERS/SETTERS
    
    public String getPrivacy(CollaborationPrincipal user) throws com.sun.im.service.CollaborationException, Exception {
        // Raw static privacy XML from the principal's cached properties, not merged with the
        // dynamic value.
        String privacystr = user.getProperty(PRIVACY_ATTRIBUTE);       
        return privacystr;   
    }

    public String getDynamicPrivacy(CollaborationPrincipal user) throws com.sun.im.service.CollaborationException, Exception {     
        String privacystr = user.getProperty(DYNAMIC_PRIVACY_ATTRIBUTE);
        return privacystr;
    }

    /*
     * @param user Local user
     * @param xml
     */
    public void savePrivacy(CollaborationPrincipal user, String xml) throws Exception {        
        Log.debug("[LDAPUserSettings] savePrivacy xml: "+xml);
        Map m = new HashMap();        
        String dxml = user.getProperty(DYNAMIC_PRIVACY_ATTRIBUTE);        
        Log.debug("[LDAPUserSettings] savePrivacy dynamic attr: "+dxml);        
        
        // When a dynamic privacy value exists, both XML documents are parsed through the user's
        // session, and every list in the new XML whose name also appears in the dynamic XML is
        // removed. The static attribute then keeps only lists not defined dynamically. Example:
        // dynamic {work}, new {work, home} stores only home.
        if (dxml != null && !"".equals(dxml)) {   
            try {                  
                //  update static attr based on the difference of dynamic - new one
                StreamEndPoint session = ((BaseUser)user).getSession();
                
                PrivacyQuery dpq = (PrivacyQuery) session.importElement(dxml);
                PrivacyQuery pq = (PrivacyQuery) session.importElement(xml);
                
                Iterator i = dpq.listPrivacyLists().iterator();
                
                while (i.hasNext()) {
                    PrivacyList plist = (PrivacyList)i.next();
                    String name = plist.getName();
                    PrivacyList pl = pq.getPrivacyList(name);
                    if (pl != null) {
                        ((StreamElement) pq).remove(pl);
                    }
                }              
                m.put(PRIVACY_ATTRIBUTE, pq.toString());
            } catch (Exception ex) {
                //error parsing xml, just save
                m.put(PRIVACY_ATTRIBUTE, xml);
            }
        } else {
            //no dynamic attribute, just save the whole new xml as static attr
            m.put(PRIVACY_ATTRIBUTE, xml);
        }
                
        saveUserAttributes(m, user); 
    }

    /**
     * Static roster only; getDynamicRoster reads the dynamic counterpart separately.
     */
    public String getRoster(CollaborationPrincipal user) throws com.sun.im.service.CollaborationException, Exception {
        return user.getProperty(ROSTER_ATTRIBUTE);
       
    }

    public String getDynamicRoster(CollaborationPrincipal user) throws com.sun.im.service.CollaborationException, Exception {
        return user.getProperty(DYNAMIC_ROSTER_ATTRIBUTE);
        
    }

    /**
     * Writes only the static roster attribute; the dynamic roster is left as it is.
     */
    public void saveRoster(CollaborationPrincipal user, String roster) throws com.sun.im.service.CollaborationException, Exception {        
        Map m = new HashMap();        
        m.put(ROSTER_ATTRIBUTE, roster);            
        saveUserAttributes(m, user);         
    }
    
    public String getNewsRoster(CollaborationPrincipal user) throws com.sun.im.service.CollaborationException, Exception {

        return user.getProperty(NEWS_ROSTER_ATTRIBUTE);
    }

    public String getDynamicNewsRoster(CollaborationPrincipal user) throws com.sun.im.service.CollaborationException, Exception {
        return user.getProperty(DYNAMIC_NEWS_ROSTER_ATTRIBUTE);
       
    }

    public void saveNewsRoster(CollaborationPrincipal user, String roster) throws com.sun.im.service.CollaborationException, Exception {          
        Map m = new HashMap();        
        m.put(NEWS_ROSTER_ATTRIBUTE, roster);            
        saveUserAttributes(m, user);   
    }

    /**
     * Only the static roster is checked; null or whitespace-only text counts as having no roster.
     */
    public boolean hasRoster(CollaborationPrincipal user) throws com.sun.im.service.CollaborationException, Exception {
        String s = user.getProperty(ROSTER_ATTRIBUTE);
       
        return (s != null && s.trim().length() > 0);
    }   
    
    /**
     * Values have the form "[namespace]xml", so the substring skips the namespace length plus the
     * two brackets. Example: namespace "ns" and val "[ns]<x/>" give "<x/>". A mismatched prefix
     * gives null, and the match is case-sensitive, unlike the reserved-namespace checks below.
     */
    private String extractValue(String val, String namespace) {
        if (val.startsWith("["+namespace+"]")) {
            return val.substring((namespace.length()+2));
        }
        return null;
    }
    
    private String makeValue(String namespace, String xml) {
        return "["+namespace+"]"+xml; 
    }
    
    private void saveUserAttribute(CollaborationPrincipal user, String attr, String xml) throws Exception {
        Map m = new HashMap();
        m.put(attr, xml);
        saveUserAttributes(m, user);
    }
    
    /**
     * Returns the first value in the set's iteration order, or null when the attribute is absent
     * or has no values.
     */
    private String getPrivateAttribute(CollaborationPrincipal user, String attrName) throws Exception {
        String xml = null;
        Set values = user.getAttributeValues(attrName);
        if (values == null) {
            return null;
        }
        Iterator i = values.iterator();
        if (i.hasNext()) {            
            xml = (String)i.next();
        }
        return xml;
    }

    /**
     * Only the first value found is removed before xml is added, so a single-valued attribute is
     * replaced while any further values stay.
     */
    private void savePrivateAttribute(CollaborationPrincipal user, String attrName, String xml) throws Exception {
        Set values = user.getAttributeValues(attrName);
        if (values == null) {            
            values = new HashSet();
        }
        Iterator i = values.iterator();
        if (i.hasNext()) {
            String val = (String)i.next();
            if (val != null) {
                values.remove(val);
            }
        }
        values.add(xml);
        Map m = new HashMap();
        m.put(attrName, values);
        saveUserAttributes(m, user);
    }    
    
    /**
     * Four reserved namespaces, matched case-insensitively, map to dedicated attributes or to
     * computed text. Two read single-valued static attributes, one returns the merged properties
     * in store format, and one returns getPresenceACL text. Any other namespace is looked up among
     * the multi-valued private settings, and the first value with a matching prefix wins.
     */
    public String getPrivateSettings(CollaborationPrincipal user, String namespace) throws Exception {
        if ("private_sunmsgr".equalsIgnoreCase(namespace)) {
            return getPrivateAttribute(user,PROPERTIES_ATTRIBUTE);
        } else if ("private_storage".equalsIgnoreCase(namespace)) {
            return getPrivateAttribute(user, CONFERENCE_ROSTER_ATTRIBUTE);
        } else if ("private_old_user_props".equalsIgnoreCase(namespace)) {
            // requireUserProperties throws when loading fails, so the caller gets an exception
            // rather than null text.
            Properties p = requireUserProperties(user);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            p.store(os,null);
            return os.toString();
        } else if ("private_old_user_acls".equalsIgnoreCase(namespace)) {
            return getPresenceACL(user);
        } 
        
        String attrName = PRIVATE_SETTINGS_ATTRIBUTE;
        Log.debug("[LDAPUserSettings] getPrivateSettings attrName: "+attrName);
        Set values = user.getAttributeValues(PRIVATE_SETTINGS_ATTRIBUTE);
        
        if (values == null) {            
            return null;
        }
        String xml = null;
        Iterator i = values.iterator();        
        while (i.hasNext()) {            
            String val = (String)i.next();            
            xml = extractValue(val, namespace);            
            if (xml != null) {
                break;
            }
        }
        
        // Null when no stored value carries this namespace's prefix.
        return xml;
    }
    
    /**
     * Mirrors getPrivateSettings over the dynamic attributes. The two computed namespaces return
     * the same text as in the static variant, because they already combine static and dynamic
     * values.
     */
    public String getDynamicPrivateSettings(CollaborationPrincipal user, String namespace) throws Exception {  
        if ("private_sunmsgr".equalsIgnoreCase(namespace)) {
            return getPrivateAttribute(user,DYNAMIC_PROPERTIES_ATTRIBUTE);
        } else if ("private_storage".equalsIgnoreCase(namespace)) {
            return getPrivateAttribute(user, DYNAMIC_CONFERENCE_ROSTER_ATTRIBUTE);
        } else if ("private_old_user_props".equalsIgnoreCase(namespace)) {
            // Same serialization as in getPrivateSettings: merged properties written with store
            // and no header comment.
            Properties p = requireUserProperties(user);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            p.store(os,null);
            return os.toString();
        } else if ("private_old_user_acls".equalsIgnoreCase(namespace)) {
            return getPresenceACL(user);
        } 
                      
        String attrName = DYNAMIC_PRIVATE_SETTINGS_ATTRIBUTE;
        Log.debug("[LDAPUserSettings] getDynamicPrivateSettings attrName: "+attrName);
        Set dvalues = user.getAttributeValues(DYNAMIC_PRIVATE_SETTINGS_ATTRIBUTE);
    
        if (dvalues == null) {            
            return null;
        }
        
        String dxml = null;
        Iterator i = dvalues.iterator();
        while (i.hasNext()) {            
            String val = (String)i.next();            
            dxml = extractValue(val, namespace);            
            if (dxml != null) {
                break;
            }
        }          
        return dxml;    
    }    

    /**
     * Only two of the reserved namespaces get dedicated attributes on save. The two computed ones
     * are stored like any other namespace, as "[namespace]xml" values.
     */
    public void savePrivateSettings(CollaborationPrincipal user, String namespace, String xml) throws Exception {
        String attrName = PRIVATE_SETTINGS_ATTRIBUTE;
        if ("private_sunmsgr".equalsIgnoreCase(namespace)) {
            savePrivateAttribute(user,PROPERTIES_ATTRIBUTE,xml);
            return;
        } else if ("private_storage".equalsIgnoreCase(namespace)) {
            savePrivateAttribute(user, CONFERENCE_ROSTER_ATTRIBUTE, xml);          
            return;
        } 
                
        Set values = user.getAttributeValues(attrName);
        if (values == null) {            
            values = new HashSet();
        }
        Iterator i = values.iterator();
        // Removing through the iterator lets the loop drop every value with this namespace's
        // prefix, so each namespace keeps at most one value. Example: "[ns]old" is removed before
        // "[ns]new" is added.
        while (i.hasNext()) {
            String val = (String)i.next();
            String x = extractValue(val, namespace);
            if (x != null) {
                 i.remove();
            }
        }
        values.add(makeValue(namespace,xml));
        // The whole multi-valued set is written back, carrying the other namespaces' values along
        // unchanged.
        Map m = new HashMap();
        m.put(attrName, values);
        saveUserAttributes(m, user);
    }
}
