/*
 * Keeps one ordered list of pluggable Realm back ends and caches of users and groups built from
 * what they return. init() must run first: it reads the cache lifetime, loads each configured
 * realm class by reflection and passes the first realm's policy provider to IMPolicyManager. Every
 * later lookup, login, search, account change and storage-provider request goes to that first
 * realm only, through getRealm(). Users are cached by lower-cased UID with a timestamp and are
 * reloaded once older than the validity period. Groups are cached with their resolved member lists
 * until resync() or a refresh replaces them.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.sun.im.provider.ConferenceStorageProvider;
import com.sun.im.provider.NewsStorageProvider;
import com.sun.im.provider.PolicyProvider;
import com.sun.im.provider.Realm;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.RealmSearchResults;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jabberstudio.jso.util.ByteCodec;
import org.jabberstudio.jso.util.DigestHash;

/**
 * Holds only static state and static methods.
 */
public abstract class RealmManager {
   
    // Property names and constants used for policy settings
    public final static String POLICYPREFIX = "iim.policy.";
    public final static String POLICYMODULES = "modules";
    public final static String POLICYPROVIDER = "provider";
    public final static String LDAPMODULE = "iim_ldap";
    public final static String TEXTMODULE = "iim_text";
    public final static String IDMODULE = "identity";
    /**
     * Used when the modules setting is absent from the server configuration.
     */
    public final static String DEFAULTPOLICYMODULE = LDAPMODULE;
    
    /**
     * Default realm class names, chosen in init() when a module names no provider of its own.
     */
    public final static String LDAPPROVIDER = "com.meltatra.im.server.LDAPRealm";
    public final static String TEXTPROVIDER = "com.meltatra.im.server.PasswordFileRealm";
    public final static String IDPROVIDER = "com.meltatra.im.server.IdentityRealm";
    
    public final static String CACHE_VALIDITY = "iim.policy.cachevalidity";
    
    /**
     * Realms in load order; index 0 is the realm that serves all calls.
     */
    private static LinkedList _realms = new LinkedList();
    /**
     * User cache keyed by the lower-cased UID, so lookups ignore case.
     */
    private static Hashtable _userTable = new Hashtable();
    /**
     * Group cache keyed by the exact local@domain string built in getGroup, so keys are
     * case-sensitive.
     */
    private static Hashtable _groupTable = new Hashtable();
    
    /**
     * Milliseconds, compared against LazyDate.getTime() differences; init() overrides it from a
     * setting given in seconds.
     */
    private static long _cacheValidity = 0x36EE80; // 1hr 
    
    public RealmManager() throws RealmException {
    }
 
    
    /**
     * Clears the group cache only; cached users stay until they expire or are disposed.
     */
    public static void resync() {
        _groupTable.clear();
    }
    
    /**
     * Builds a LocalUser for a realm principal, copying every property with a non-null value onto
     * it. When existing is given, that instance is updated in place, so code already holding the
     * cached object sees the new values. A LocalUser with no existing target is returned as is,
     * without a copy.
     */
    private static LocalUser _getUser(CollaborationPrincipal p, LocalUser existing) {
        if(p == null) { return null; }
        
        LocalUser u = null;
        if(p instanceof LocalUser) {
            if(existing == null) {
                return (LocalUser)p;
            }
            u = existing;
        }
        else {
            // A principal that is not a LocalUser is wrapped in a new LocalUser only when there is
            // no cached instance to fill.
            u = (existing != null) ? existing : new LocalUser(p.getUID(), p.getDomainName(), p.getDisplayName());
        }
        Enumeration e = p.propertyNames();
        if(e != null) {
            while(e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String keyValue = p.getProperty(key);
                if(keyValue != null) {
                    u.setProperty(key, keyValue);
                }
            }
        }
        return u;
    }

    /**
     * Converts a realm group into an NMSGroup, reusing it directly when it already is one. Unlike
     * _getUser, every property is copied, even when its value is null.
     */
    private static NMSGroup _getGroup(CollaborationPrincipal p) {
        if(p instanceof NMSGroup) {
            return (NMSGroup)p;
        }
        
        NMSGroup u = new NMSGroup(p.getUID(), p.getDomainName(), p.getDisplayName());
        Enumeration e = p.propertyNames();
        if(e != null) {
            while(e.hasMoreElements()) {
                String key = (String) e.nextElement();
                u.setProperty(key, p.getProperty(key));
            }
        }
        return u;
    }
    
    /**
     * Turns realm search results into a SearchReply, wrapping each hit as an NMSGroup or LocalUser
     * by type. A null result array gives a reply whose principal array is null.
     */
    private static SearchReply getSearchReply(RealmSearchResults res) { 
        
        if(res instanceof SearchReply) {
            return (SearchReply) res;
        }
        
        CollaborationPrincipal[] cp = res.get();
        IMPrincipal[] p = null;
        if(cp != null) {
            p = new IMPrincipal[cp.length];
            for(int i=0; i<cp.length; i++) {
                if(cp[i] instanceof CollaborationGroup) {
                    p[i] = _getGroup(cp[i]);
                }
                else {
                    p[i] = _getUser(cp[i], null);
                }
            }
        }
        return new SearchReply(res.getSearchStatus(), p);
    }
    
    /**
     * Realm request authentication. Create a new LocalUser object if authentication was successful.
     */
    public static LocalUser auth(String uid, String pass) throws RealmException {
        
        LocalUser u = null;
        // A null principal means authentication failed, and the method returns null.
        CollaborationPrincipal p = getRealm().authenticate(uid, pass);
        if(p != null) {
            // Reusing the cached instance keeps one LocalUser object per UID; only a user not yet
            // cached is added.
            LocalUser alreadyCached = getUserFromCache(p.getUID());
            u = _getUser(p, alreadyCached);
            if(alreadyCached==null) {
                addUserToCache(u.getUID(), u);
            }
        }
        
        return u;
    }

    static ByteCodec.HexCodec hex = new ByteCodec.HexCodec ( );
    /**
     * Realm request authentication. Create a new LocalUser object if authentication was successful.
     */
    public static LocalUser digestAuth(String uid, String domain, String digest, String seed) throws RealmException {
        // Qualifies the UID with the given domain before the lookup, which may load the user from
        // the realm.
        String fqid = StringUtility.appendDomainToAddress(uid, domain); 
        LocalUser u = getUser(fqid);
        if(u != null) {
            String password = getRealm().getUserPassword(u);
            // The expected digest is the SHA-1 of the seed followed by the stored password, e.g.
            // seed "abc" and password "pw" hash the string "abcpw". The client's digest must match
            // this string exactly, since equals compares case-sensitively.
            String verify = DigestHash.SHA1.hash(seed+password);
            Log.debug( "[RealmManager] computing digest: uid="+uid+" seed="+seed+"   ==> "+verify);
            if(digest.equals(verify)) {
                return u;
            }
            else {
                Log.debug( "[RealmManager] digest mismatch: "+digest+" / "+verify);
            }
            
        }
        // Reached for an unknown user as well as for a digest mismatch.
        return null;
    }
    
    
    /**
     * Realm request entity info. Create a new LocalUser object.
     */
    public static LocalUser getUser(CollaborationPrincipal principal, String uid) throws RealmException {
        return getUser(principal, uid, false);
    }
    
    /**
     * Realm request entity info. Create a new LocalUser object.
     */
    public static LocalUser refreshUser(CollaborationPrincipal principal, String uid) throws RealmException {
        return getUser(principal, uid, true);
    }
    
    /**
     * Realm request entity info. Create a new LocalUser object.
     */
    private static LocalUser getUser(CollaborationPrincipal principal, String uid, boolean refresh) throws RealmException {
        // The UID is qualified with the requesting principal's domain and used as the cache key.
        uid = StringUtility.appendDomainToAddress(uid, principal.getDomainName());
        
        LocalUser u = getUserFromCache(uid);
        
        boolean alreadyCached = false;
        long now = LazyDate.getTime();
        
        if(u != null) {
            alreadyCached = true;
            // A cached entry older than the validity forces a reload: with a validity of 3,600,000
            // ms, an entry stamped at 0 is reloaded at time 3,600,001.
            refresh |= now - u.cacheTime > _cacheValidity;
        }
        
        if(refresh || u == null) {
            CollaborationPrincipal p = getRealm().getPrincipal(principal, uid);
            // Passing the cached instance makes _getUser refresh it in place. If the realm returns
            // no principal, u becomes null and null is returned, while the old entry stays in the
            // cache.
            u = _getUser(p, u);
            if(u != null) {
                if(!alreadyCached) {
                    addUserToCache(u.getUID(), u);
                }
                // Restamped on every reload, so a refreshed user is treated as fresh for a whole
                // validity period.
                u.cacheTime = now;
            }
        }
        return u;
    }
    
    /**
     * Realm request entity info. Create a new LocalUser object.
     */
    public static LocalUser getUser(String uid) throws RealmException {
        return getUser(uid, false);
    }
    
    /**
     * Realm request entity info. Create a new LocalUser object.
     */
    public static LocalUser getUser(String uid, boolean refresh) throws RealmException {
        boolean alreadyCached = false;
        // An address without a domain gets this server's name; the domain is then taken from the
        // address, and the resource part is stripped so the cache key carries no resource.
        uid = StringUtility.appendDomainToAddress(uid, NMS.getName());
        String domain = StringUtility.getDomainFromAddress(uid, NMS.getName());
        uid = StringUtility.removeResource(uid);
        
        LocalUser u = getUserFromCache(uid);
        long now = LazyDate.getTime();
        
        if(u != null) {
            alreadyCached = true;
            refresh |= now - u.cacheTime > _cacheValidity;
        }
        
        if(refresh || u == null) {
            Log.debug("[RealmManager] refreshing user cache: "+uid);
            
            // The realm searches under the base that belongs to the user's domain. With no base
            // for that domain, the method returns null even when a cached entry exists.
            String sb = getSearchBase(domain);
            if(sb!=null) {
                
                CollaborationPrincipal p = getRealm().getPrincipal(sb, uid);
                // As in the other getUser, the cached instance is refreshed in place rather than
                // replaced.
                u = _getUser(p, u);
                
                if(u != null) {
                    if(!alreadyCached) {
                        addUserToCache(u.getUID(), u);
                    }
                    u.cacheTime = now;
                }
                
            }
        else {
        		u = null;
        	}
        }
        return u;
    }
    
    /**
     * Realm request group. Create a new NMSGroup object.
     */
    public static NMSGroup getGroup(CollaborationPrincipal principal, String uid) throws RealmException {
        return getGroup(principal, uid, false);
    }
    
    /**
     * Realm request group. Create a new NMSGroup object.
     */
    public static NMSGroup getGroup(CollaborationPrincipal principal, String uid, boolean refresh) throws RealmException {
        // The domain defaults to the requesting principal's domain when uid has none; the cache
        // key is the local part joined with that domain.
        String domain = StringUtility.getDomainFromAddress(uid, principal.getDomainName());
        uid = StringUtility.getLocalPartFromAddress(uid);
        String cacheKey = StringUtility.appendDomainToAddress(uid, domain);
        
        NMSGroup group = null;
        // With refresh set, the cache is not read and the group is always rebuilt from the realm.
        if(!refresh) {
            group = getGroupFromCache(cacheKey);
        }
        if(refresh || group == null) {
            CollaborationGroup g = getRealm().getGroup(principal, uid);
            if(g != null) {
                group = _getGroup(g);
                // The group is cached before its members are resolved, and a rebuilt group
                // replaces any older entry under the same key.
                addGroupToCache(cacheKey, group);
                
                CollaborationPrincipal[] p = null;
                // Members of a dynamic group come from a realm search with the group's filter and
                // scope; a static group is expanded by the realm.
                if(group.isDynamic()) {
                    Log.debug("[RealmManager] searching members for "+group.getUID());
                    RealmSearchResults reply = getRealm().search(group.getFilter(),group.getScope());
                    p = reply.get();
                }
                else {
                    p = getRealm().expandGroup(principal, g);
                }
                IMPrincipal[] iimp = null;
                if(p != null) {
                    iimp = new IMPrincipal[p.length];
                    for(int i=0; i<p.length; i++) {
                        if(p[i] instanceof CollaborationGroup) {
                            // Member groups are looked up by their raw UID, while getGroup caches
                            // groups under a local@domain key, so a hit needs the UID in that
                            // form.
                            NMSGroup g1 = getGroupFromCache(p[i].getUID());
                            if(g1==null) {
                                iimp[i] = _getGroup(p[i]);
                            }
                            else {
                                iimp[i] = (IMPrincipal)g1;
                            }
                        }
                        else {
                            
                            // Cached member users are reused so the group shares instances with
                            // the user cache. Members not yet cached are wrapped fresh and are not
                            // added to the cache.
                            LocalUser u = getUserFromCache(p[i].getUID());
                            if(u==null) {
                                iimp[i] = _getUser(p[i], null);
                            }
                            else {
                                iimp[i] = (IMPrincipal)u;
                            }
                        }
                    }
                }
                // Replaces the group's member list. The array stays null when the realm returned
                // no members.
                group.update(iimp);
            }
        }
        return group;
    }
    
    private static LocalUser getUserFromCache(String name) {
        // Lower-casing matches the keys written by addUserToCache.
        String lcName = name.toLowerCase();
        LocalUser u = (LocalUser)_userTable.get(lcName);
        if(u!=null) {
            Log.debug("[RealmManager] found in cache: "+lcName+" "+u.hashCode());
        }
        return u;
    }
    
    /**
     * Only BaseUser principals are evicted, using the same lower-cased key as the cache.
     */
    public static void dispose(CollaborationPrincipal p){
        if(p instanceof BaseUser) {
            String lcName = p.getUID().toLowerCase();
            LocalUser u = (LocalUser)_userTable.remove(lcName);
            Log.debug("[RealmManager] removed from cache: "+lcName+" STAT:numUser="+_userTable.size());
        }
    }
    
    private static void addUserToCache(String name, LocalUser nmsu) {
        String lcName = name.toLowerCase();
        // Stamps the insert time that getUser later compares against the validity period.
        nmsu.cacheTime = LazyDate.getTime();
        _userTable.put(lcName, nmsu);
        Log.debug("[RealmManager] add to cache: "+lcName+" "+nmsu.hashCode()+" STAT:numUser="+_userTable.size());
    }
    
    private static NMSGroup getGroupFromCache(String uid) {
        return (NMSGroup)_groupTable.get(uid);
    }
    
    private static void addGroupToCache(String uid, NMSGroup nmsg) {
        _groupTable.put(uid, nmsg);
    }
    
    private static void removeGroupFromCache(String uid) {
        _groupTable.remove(uid);
    }
    
    /**
     * Search realm.
     */
    public static SearchReply search(IMPrincipal principal, String pattern, int attributeType, String filter) throws RealmException {
        
        RealmSearchResults res = getRealm().search(principal, pattern, attributeType, filter);
        // Both search variants pass the realm's results through getSearchReply, so callers always
        // receive a SearchReply.
        return getSearchReply(res);
    }
    
    /**
     * Search realm.
     */
    public static SearchReply search(String base, String pattern, int attributeType, String filter) throws RealmException {
        
        RealmSearchResults res = getRealm().search(base, pattern, attributeType, filter);
        return getSearchReply(res);
    }
    
    
    public static void init() {
        ServerConfig sc = ServerConfig.getServerConfig();
        String sValidity = sc.getSetting(CACHE_VALIDITY, null);
        try {
            if(sValidity!=null)  {
                // The setting is in seconds, e.g. "600" becomes 600,000 ms. A value that fails to
                // parse is logged and the previous value kept.
                _cacheValidity = Long.parseLong(sValidity);
                _cacheValidity *= 1000;
            }
        }
        catch(Exception e) {
            Log.warning("[RealmManager] invalid cache validity "+sValidity);
        }
        // Drops previously loaded realms so repeated calls do not stack duplicates; unlike
        // reset(), it does not stop them.
        _realms.clear();
        
        String policyModules = sc.getSetting(POLICYPREFIX+POLICYMODULES, DEFAULTPOLICYMODULE);
        
        // Module names are split on commas and used as they are, without trimming, so a space
        // after a comma becomes part of the name. For example, "iim_text,identity" loads the
        // password-file realm first, which then serves every call.
        StringTokenizer st = new StringTokenizer(policyModules, ",");
        while(st.hasMoreTokens()) {
            String policyModule = st.nextToken();
            String realmClassName = sc.getSetting(POLICYPREFIX+policyModule+"."+POLICYPROVIDER);
            
            //If not set explicitly, use the defaults
            if(realmClassName==null || realmClassName.length()==0 ) {
                if(policyModule.equals(TEXTMODULE)) {
                    realmClassName = TEXTPROVIDER;
                }
                else if(policyModule.equals(IDMODULE)) {
                    realmClassName = IDPROVIDER;
                }
                else {
                    // Any module name other than the text or identity module falls back to the
                    // LDAP realm.
                    realmClassName = LDAPPROVIDER;
                }
            }
            
            Log.info("RealmClassName "+ realmClassName);
            get(realmClassName);
        }
        
        // Reached when no module produced a realm because get() returned null for each. If this
        // fallback fails too, getRealm() throws at the next line, since the list is empty.
        if(_realms.size()==0) {
            //Add a default LDAPRealm
			get(LDAPPROVIDER);
        }
                	
		IMPolicyManager.init(getRealm().getPolicyProvider());
    }
    
    
    /**
     * Instantiates a realm through its public no-argument constructor and appends it to the list.
     * Any failure is logged, and null is returned without changing the list.
     */
    private static Realm get(String realmName) {
        try {
            Log.debug("Creating realm for first time " + realmName);
            Class c = Class.forName(realmName);
            Realm r = (Realm)c.newInstance() ;
            _realms.add(r);
            Log.info("Loaded realm: " + realmName);
            return r;
        }
        catch(Exception e) {
            Log.error("Error creating realm " + realmName + ":" + e.toString());
            Log.printStackTrace(e);
        }
        return null;
    }
    
    /**
     * Stops every loaded realm before emptying the list; after this, getRealm() fails until init()
     * runs again.
     */
    public synchronized static void reset() {
        for(Iterator i=_realms.iterator(); i.hasNext(); ) {
            Realm r = (Realm)i.next();
            r.stop();
        }
        _realms.clear();
    }
    
    
    /**
     * Any exception from the realm is logged and reported as not a member.
     */
    public static boolean isMemberOfGroup(IMPrincipal p, NMSGroup g) {
        try {
            return getRealm().isMemberOfGroup(p, g);
        } catch(Exception e) {
            Log.warning("isMemberOfGroup("+p.getUID()+", "+g.getUID()+"): "+e.toString());
            return false;
        }
    }
    
    public static String getSearchBase(String domain) throws RealmException {
        return getRealm().getSearchBase(domain);
    }
    
    public static String getDomainName(String orgDN) throws RealmException {
        return getRealm().getDomainName(orgDN);
    }
    
    public static Realm getRealm() {
    		// LinkedList.get(0) throws IndexOutOfBoundsException when no realm is loaded, so every
    		// delegating method depends on init() having succeeded.
    		return (Realm)_realms.get(0);
    }
    
    public static List getRealms() {
        // Returns the live list, not a copy, so callers see later init() and reset() changes.
        return _realms;
    }
    
    public static LocalUser createUser(String uid, String password, Map attributes) throws RealmException {
        CollaborationPrincipal p = getRealm().createUser(uid, password, attributes);
        if(p != null) {
            // The new user is wrapped but not cached; the first getUser call loads and caches it.
            return _getUser(p, null);
        }
        else {
            return null;
        }
    }
    
    public static void removeUser(String uid) throws RealmException {
        // The realm is updated first; if it throws, the cached entry is left in place.
        getRealm().removeUser(uid);
        // cache keys are lower case
        _userTable.remove(uid.toLowerCase());
    }
    
    public static boolean changeUserPassword(String uid, String password) throws RealmException {
        return getRealm().changeUserPassword(uid, password);
    }
    
    /**
     * Return an instance of the UserSettingsStorageProvider	
     * @return An instance of the User
     */	
    public static UserSettingsStorageProvider getUserSettingsStorageProvider() {
    		return getRealm().getUserSettingsStorageProvider();
    }
    
    /**
     * Return an instance of the ConferenceStorageProvider	
     * @return An instance of the Conference
     */	
    public static ConferenceStorageProvider getConferenceStorageProvider() {
    		return getRealm().getConferenceStorageProvider();
    }
    
    /**
     * Return an instance of the NewsStorageProvider	
     * @return An instance of the News
     */	
    public static NewsStorageProvider getNewsStorageProvider() {
    		return getRealm().getNewsStorageProvider();
    }
    
    /**
     * Return an instance of the PolicyProvider	
     * @return An instance of the Policy
     */		
    public static PolicyProvider getPolicyProvider() {
    		return getRealm().getPolicyProvider();
    }
    
    /**
     * Are multiple domains ignored ?
     */
    public static boolean ignoreDomains() {
    		return getRealm().ignoreDomains();
    }

}
