/*
 * Connects the server's realm interface to an LDAP directory. The constructor reads filters,
 * attribute names, object class lists and optional self-registration settings from ServerConfig
 * into fields that every later lookup shares. Lookups borrow a DirContext from the LDAPPool and
 * hand it back with recycleContext in a finally block. Directory entries become LocalUser or
 * NMSGroup objects whose LDAP attributes are copied on by setAttributes. Login tries SSO first and
 * then falls back to a user lookup plus an LDAP simple bind. Most lookups make a second attempt
 * after a CommunicationException, closing the failed context first.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.RenegadeLDIF;
import com.sun.im.identity.util.Auth;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.LimitExceededException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Fields are filled once by the constructor and only read afterwards; the one exception is
 * authcount, which authenticate increments.
 */
public class LDAPRealm implements Realm
{
    /**
     * Setting keys that the constructor looks up in ServerConfig; each one has a default below or
     * an initial field value used when the setting is absent.
     */
    private static final String    rootConfigName = "iim_ldap.searchbase";
    private static final String    serverConfigName = "iim_ldap.host";
    private static final String    usesslConfigName = "iim_ldap.usessl";
    private static final String    groupSearchFilterName = "iim_ldap.groupbrowsefilter";
    private static final String    userSearchFilterName = "iim_ldap.userbrowsefilter";
    private static final String    searchByIDFilterName = "iim_ldap.usergroupbyidsearchfilter";
    private static final String    searchByNameFilterName = "iim_ldap.usergroupbynamesearchfilter";
    private static final String    searchByMailFilterName = "iim_ldap.usergroupbymailsearchfilter";
    private static final String    allowWildCardInIdName = "iim_ldap.allowwildcardinuid";
    private static final String    loginFilterName = "iim_ldap.loginfilter";
    private static final String    userClassName = "iim_ldap.userclass";
    private static final String    groupClassName = "iim_ldap.groupclass";
    private static final String    groupDisplayAttrName = "iim_ldap.groupdisplay";
    private static final String    userAttributesName = "iim_ldap.user.attributes";
    private static final String    groupAttributesName = "iim_ldap.group.attributes";
    private static final String    userDisplayAttrName = "iim_ldap.userdisplay";
    private static final String    userUIDAttrName = "iim_ldap.useruidattr";
    private static final String    groupMemberAttrName = "iim_ldap.groupmemberattr";
    private static final String    userMailAttrName = "iim_ldap.usermailattr";
    private static final String    userPasswordAttrName = "iim_ldap.userpasswordattr";
    private static final String    groupMemberURLAttrName = "iim_ldap.groupmemberurlattr";
    private static final String    roleFilterAttrName = "iim_ldap.rolefilterattr";
    private static final String    roleDNAttrName = "iim_ldap.rolednattr";
    private static final String    managedRoleObjectClassName = "iim_ldap.managedroleobjectclass";
    private static final String    searchLimitName = "iim_ldap.searchlimit";
    private static final String    ignoreDomainsName = "iim_ldap.ignoredomains";

    /**
     * Default filters. In each one, {0} marks where the escaped search value is substituted with
     * StringUtility.replaceString.
     */
    private static final String    groupSearchFilterDef = "(objectclass=groupofuniquenames)";
    private static final String    userSearchFilterDef = "(objectclass=inetorgperson)";
    private static final String    searchByIDFilterDef = "(|(&(objectclass=groupofuniquenames)(uid={0}))(&(objectclass=inetorgperson)(uid={0})))";
    private static final String    searchByMailFilterDef = "(|(&(objectclass=groupofuniquenames)(mail={0}))(&(objectclass=inetorgperson)(mail={0})))";
    private static final String    searchByNameFilterDef = "(|(&(objectclass=groupofuniquenames)(cn={0}))(&(objectclass=inetorgperson)(cn={0})))";
    private static final String    loginFilterDef = "(&(objectclass=inetorgperson)(uid={0}))";
    private static final String    userClassDef = "inetOrgPerson";
    private static final String    groupClassDef = "groupOfUniqueNames";
    private static final String    orgDepthName = "iim_ldap.orgdepth";
    /**
     * Static, so it is shared by every instance and set by any constructor that finds a non-empty
     * iim_ldap.orgdepth. With 0, getSearchBase(principal) returns root.
     */
    private static       int       _orgDepth = 0;
    private final static String    groupDisplayAttrDef = "cn";
    private final static String    userDisplayAttrDef = "cn";
    private final static String    userUIDAttrDef = "uid";
    private final static String    userMailAttrDef = "mail";
    private final static String    userPasswordAttrDef = "userpassword";
    private final static String    groupMemberAttrDef = "uniquemember";
    private final static String    groupMemberURLAttrDef = "memberurl";
    private final static String    managedRoleObjectClassDef ="nsManagedRoleDefinition";
    private final static String    roleFilterAttrDef = "nsRoleFilter";
    private final static String    roleDNAttrDef = "nsRoleDN";
    private final static String    userDomainAttrDef = "sunPreferredDomain";

    /**
     * Attributes requested for user reads and login searches. It stays null when
     * NMS.getPropStore() is 1; JNDI treats null as "return every attribute".
     */
    private String[]                 userAttributeArray = null;
    private String[]                 groupAttributeArray = null;
    /**
     * Union of the user and group attributes plus objectclass, used by search(filter, base) so
     * each hit can be classified as a user or a group.
     */
    private String[]                 userGroupAttributeArray = null;
    /**
     * Base DN for searches, stored with ", " collapsed to "," by removeSpaces so that string-built
     * DNs match.
     */
    String                      root = "";            
    boolean _ignoreDomains = false;
    private String                   server = "";            
    /**
     * Count limit for general searches. -1 makes search return SearchReply(4,null) without
     * querying; 0 or a negative value other than -1 sets no count limit.
     */
    private int                      searchLimit = 40;

    private String                   groupSearchFilter = groupSearchFilterDef;
    private String                   userSearchFilter = userSearchFilterDef;
    private String                   loginFilter = loginFilterDef;
    private String                   searchByNameFilter = searchByNameFilterDef;
    private String                   searchByIDFilter = searchByIDFilterDef;
    private String                   searchByMailFilter = searchByMailFilterDef;

    /**
     * Lower-cased object class names. search(filter, base) compares the lower-cased objectclass
     * values of each hit against these lists.
     */
    private ArrayList                userClass = new ArrayList();
    private ArrayList                groupClass = new ArrayList();
    private boolean                  allowWildCardInId = false;

    String                      groupDisplayAttr = groupDisplayAttrDef;
    String                      userDisplayAttr = userDisplayAttrDef;
    String                      userUIDAttr = userUIDAttrDef;
    String                      userMailAttr = userMailAttrDef;
    String                      userPasswordAttr = userPasswordAttrDef;
    String                      groupMemberAttr = groupMemberAttrDef;
    String                      groupMemberURLAttr = groupMemberURLAttrDef;
    String                      roleFilterAttr = roleFilterAttrDef;
    String                      roleDNAttr = roleDNAttrDef;
    private String                   managedRoleObjectClass = managedRoleObjectClassDef;

    /**
     * Counts authenticate calls; every 1000th call forces a garbage collection and finalization
     * pass.
     */
    int                         authcount;

    LDAPPool              ldap = LDAPPool.getDefault();
    boolean _usessl = false;

    /**
     * Starts with the user attribute names. The constructor later adds the group names and
     * objectclass to it, and the merged set is handed to SSO.verify.
     */
    HashSet userAttributeSet = new HashSet(7);
    HashSet groupAttributeSet = new HashSet(7);

    /**
     * Template attributes that createUser clones for each self-registered entry; loaded from
     * registration.ldif or registration.properties.
     */
    Attributes _regisAttributes;
    boolean _regisEnabled = false;
    static String REGISTRATION_PROPERTIES = "registration.properties";
    static String REGISTRATION_LDIF = "registration.ldif";
    static String regisEnableName = "iim.register.enable";
    static String regisBaseName = "iim_ldap.register.basedn";
    static String regisDomainName = "iim_ldap.register.domain";

    /**
     * Parsed DN that new self-registered entries are placed under; regisBaseValid checks it lies
     * inside root.
     */
    Name _regisBase;
    String _regisDomain;

    
    /**
     * Settings are read in a fixed order: user attribute names go into the user array before the
     * group attributes are merged into the same set. A non-numeric searchlimit or orgdepth throws
     * NumberFormatException out of the constructor. Registration failures only disable
     * registration.
     */
    public LDAPRealm() throws RealmException, FileNotFoundException, IOException
    {
        ServerConfig sc = ServerConfig.getServerConfig();

        // Example: "ou=People, dc=x" becomes "ou=People,dc=x".
        root = removeSpaces(sc.getSetting(rootConfigName, ""));
        server = sc.getSetting(serverConfigName, "");

        groupSearchFilter = sc.getSetting(groupSearchFilterName, groupSearchFilterDef);
        userSearchFilter = sc.getSetting(userSearchFilterName, userSearchFilterDef);
        loginFilter = sc.getSetting(loginFilterName, loginFilterDef);
        searchByIDFilter = sc.getSetting(searchByIDFilterName, searchByIDFilterDef);
        searchByMailFilter = sc.getSetting(searchByMailFilterName, searchByMailFilterDef);
        searchByNameFilter = sc.getSetting(searchByNameFilterName, searchByNameFilterDef);
        // Any parse failure leaves _usessl false.
        try{
           _usessl = StringUtility.getBoolean(sc.getSetting(usesslConfigName,"false"));
        } catch( Exception se ){
        }

        // Comma-separated list, lower-cased to match how search() compares objectclass values;
        // "inetOrgPerson,Person" gives ["inetorgperson","person"].
        String vals = sc.getSetting(userClassName, userClassDef);
        StringTokenizer st = new StringTokenizer(vals, ",");
        while( st.hasMoreTokens() )
            userClass.add(st.nextToken().toLowerCase());

        vals = sc.getSetting(groupClassName, groupClassDef);
        st = new StringTokenizer(vals, ",");
        while( st.hasMoreTokens() )
            groupClass.add(st.nextToken().toLowerCase());

        // Shared index for filling the three attribute arrays; reset to 0 before each fill.
        int ix=0;
        userDisplayAttr = sc.getSetting(userDisplayAttrName, userDisplayAttrDef);
        // The display, uid and mail attributes are added to the user set because createUser reads
        // them.
        userAttributeSet.add(userDisplayAttr);
        userUIDAttr = sc.getSetting(userUIDAttrName, userUIDAttrDef);
        userAttributeSet.add(userUIDAttr);
        userMailAttr = sc.getSetting(userMailAttrName, userMailAttrDef);
        userAttributeSet.add(userMailAttr);
        // The password attribute name is not added to the set, so it is only requested when listed
        // in iim_ldap.user.attributes or when the array is null.
        userPasswordAttr = sc.getSetting(userPasswordAttrName, userPasswordAttrDef);
        vals = sc.getSetting(userAttributesName, "");
        st = new StringTokenizer(vals, ",");
        while( st.hasMoreTokens() )
            userAttributeSet.add(st.nextToken().toLowerCase());
        
        // With prop store 1 the array stays null, so user lookups return every attribute,
        // including the objectclass values that checkRequiredClass reads.
        if (NMS.getPropStore() != 1) {
            userAttributeArray = new String[userAttributeSet.size()];
            for(Iterator i = userAttributeSet.iterator(); i.hasNext(); ){
                userAttributeArray[ix++] = (String)(i.next());
            }
        }
        

        // Member, display and memberURL names are requested for group reads because createGroup
        // and expandGroup read them.
        groupMemberAttr = sc.getSetting(groupMemberAttrName, groupMemberAttrDef);
        groupAttributeSet.add(groupMemberAttr);
        groupDisplayAttr = sc.getSetting(groupDisplayAttrName, groupDisplayAttrDef);
        groupAttributeSet.add(groupDisplayAttr);
        groupMemberURLAttr = sc.getSetting(groupMemberURLAttrName, groupMemberURLAttrDef);
        groupAttributeSet.add(groupMemberURLAttr);
        // The role filter, role DN and managed role class names are not added to
        // groupAttributeSet; createGroup sees those attributes only when they are among the
        // attributes requested.
        roleFilterAttr = sc.getSetting(roleFilterAttrName, roleFilterAttrDef);
        roleDNAttr = sc.getSetting(roleDNAttrName, roleDNAttrDef);
        managedRoleObjectClass = sc.getSetting(managedRoleObjectClassName, managedRoleObjectClassDef);
        vals = sc.getSetting(groupAttributesName, "");
        st = new StringTokenizer(vals, ",");
        while( st.hasMoreTokens() )
            groupAttributeSet.add(st.nextToken().toLowerCase());

        // Built from groupAttributeSet before the merge below, so getGroup and expandGroup request
        // only group attributes.
        groupAttributeArray = new String[groupAttributeSet.size()];
        ix=0;
        for(Iterator i = groupAttributeSet.iterator(); i.hasNext(); ){
           groupAttributeArray[ix++] = (String)(i.next());
        }

        // userAttributeArray was already built, so this merge affects only userGroupAttributeArray
        // and the set later passed to SSO.verify.
        userAttributeSet.addAll(groupAttributeSet);
        userAttributeSet.add("objectclass");
        userGroupAttributeArray = new String[userAttributeSet.size()];
        ix=0;
        for(Iterator i = userAttributeSet.iterator(); i.hasNext(); ){
           userGroupAttributeArray[ix++] = (String)(i.next());
        }

     
        String tsearchLimit;
        // An absent or empty setting keeps the default of 40.
        tsearchLimit = sc.getSetting(searchLimitName);
        if( tsearchLimit != null && tsearchLimit.length() != 0 )
            searchLimit = Integer.parseInt(tsearchLimit);

        // Only the text "true", in any case, enables wildcards; any other value leaves them off.
        String t = sc.getSetting(allowWildCardInIdName, "false");
        if( t.equalsIgnoreCase("true") )
            allowWildCardInId = true;

        // org tree depth
        vals = sc.getSetting(orgDepthName);
        if (vals != null && vals.length() > 0)
            _orgDepth = Integer.parseInt(vals);
        
        // Read with a default of false.
        _ignoreDomains = StringUtility.getBoolean(sc.getSetting(ignoreDomainsName,"false"),false);
        
        // self-registration 
        _regisEnabled = StringUtility.getBoolean(sc.getSetting(regisEnableName, "false"));
        // Registration needs a base DN, a domain and template attributes. Any missing or invalid
        // part turns _regisEnabled back off instead of failing construction.
        if (_regisEnabled) {
            try {
                // get registration base
                vals = sc.getSetting(regisBaseName, null);
                // The DN is parsed with the directory's own name parser, using a pooled context
                // that is returned in the finally block.
                if (vals != null && vals.length() > 0) {
                    DirContext rdc = ldap.getContext();
                    try {
                        NameParser parser = rdc.getNameParser(root);
                        _regisBase = parser.parse(vals);
                    } finally {
                        ldap.recycleContext(rdc);
                    }
                } else {
                    Log.error("[LDAP] cannot initialize registration - missing registration base (" + regisBaseName + ")");
                    _regisEnabled = false;
                }
                
            
                // get registration domain ( default domain if not defined)
                _regisDomain = sc.getSetting(regisDomainName, NMS.getName());
                if ((_regisDomain != null) && "".equals(_regisDomain)) {
                }

                // get registration attributes:
                _regisAttributes = new BasicAttributes(true);
                // If registration.ldif exists it is used and the properties file is not read.
                String filename = NMS.getConfigDir() + File.separator + REGISTRATION_LDIF;
                File f = new File(filename);
                if (f.exists()) {
                    FileInputStream is = new FileInputStream(filename);
                    try {
                        RenegadeLDIF ldif = new RenegadeLDIF(is);
                        _regisAttributes = ldif.attributes();
                    } finally {
                        is.close();
                    }
                } else {
                    Properties props = new Properties();
                    // When neither file exists, this open throws FileNotFoundException, which the
                    // catch below turns into disabled registration.
                    FileInputStream is = new FileInputStream(NMS.getConfigDir() + File.separator + REGISTRATION_PROPERTIES);
                    props.load(is);
                    is.close();
                    // Each property becomes one attribute whose value is split on commas and
                    // trimmed; "objectclass=top, person" gives objectclass with the values top and
                    // person.
                    for (Iterator propIterator = props.entrySet().iterator(); propIterator.hasNext();) {
                        Map.Entry entry = (Map.Entry) propIterator.next();
                        Attribute attribute = new BasicAttribute((String) entry.getKey());
                        st = new StringTokenizer((String) entry.getValue(), ",");
                        while (st.hasMoreTokens()) {
                            attribute.add(st.nextToken().trim());
                        }
                        _regisAttributes.put(attribute);
                    }
                }
                
                // validate if registration parameters are correct
                if (!regisBaseValid()) {
                    Log.error("[LDAP] registration parameter invalid, disable self registration");
                    _regisEnabled = false;
                }
            } catch (Exception e) {
                Log.debug("[LDAP] failed to initialize registration: " + e.getMessage());
                Log.printStackTrace(e);
                _regisEnabled = false;
            }
        }
    }

    /**
     * Closes the shared pool; the realm's lookups use this pool afterwards.
     */
    public void stop()
    {
	ldap.close();
    }

    /**
     * Reads the member attribute of the group's DN and resolves each member DN with getPrincipal.
     * Members that getPrincipal cannot find stay as null slots in the array. A group with no
     * members returns null. Failures are not retried: they are logged and thrown as
     * RealmException.
     */
    public CollaborationPrincipal[] expandGroup(CollaborationPrincipal principal, CollaborationGroup nlg) throws RealmException
    {
        int retry=0;
        String uid = ((NMSGroup) nlg).getDistinguishedName();
	// Collapses ", " so the DN matches the form the realm stores.
	uid = removeSpaces(uid);
        String errorMessage = null;
        CollaborationPrincipal[] res = null;
        DirContext dc = null;
        try {
            dc = ldap.getContext();
	    Attributes attrs = dc.getAttributes(uid, groupAttributeArray);
	    LinkedList v = new LinkedList();

	    if( attrs != null ){
                Attribute attr = attrs.get(groupMemberAttr);
		if( attr != null ){
		    for(NamingEnumeration e= attr.getAll(); e!=null && e.hasMore(); ) {
		        Object s = e.next();
		        v.add(removeSpaces(s.toString()));
		    }
                }
            }

	    // res is created only when there are members; with none, the loop below does nothing and
	    // null is returned.
	    if( v.size() > 0 )
	        res = new IMPrincipal[v.size()];

	    int n=0;
	    for(Iterator i = v.iterator(); i.hasNext(); ){
                // Member values are DNs containing '=', so getPrincipal reads each entry directly
                // instead of searching.
                CollaborationPrincipal u = getPrincipal(principal, (String)(i.next()));
		res[n++] = u;
	    }
            return res;
        } catch (CommunicationException e) {
            Log.printStackTrace(e);
            errorMessage = "[LDAP] expandGroup(" + uid + "):" + e.toString();
            try {
                dc.close();
            } catch (Exception ce) {
            }
            dc = null;
        } catch (Exception e) {
            Log.printStackTrace(e);
            errorMessage = "[LDAP] expandGroup(" + uid + "):" + e.toString();
        } finally {
            ldap.recycleContext(dc);
        }

        Log.error(errorMessage);
        throw new RealmException(errorMessage);
    }

    /**
     * A group is dynamic when a filter can be found, checked in this order: memberURL, then the
     * role filter attribute, then the managed role object class. The first source that yields a
     * filter wins; with none, the group is static.
     */
    private NMSGroup createGroup(Attributes attrs, String name, String domain)throws NamingException, RealmException
    {
        // get the display name
        String displayname = name;
        Attribute attr = attrs.get(groupDisplayAttr);
        if( attr != null )
            displayname = attr.get().toString();
        else
            Log.info("[LDAP] " + name + " has no value for " + groupDisplayAttr);

        // try memberUrl
        String filter = null;
        // Default scope for a dynamic group; an ldap: memberURL can replace it below.
        String scope = getSearchBase(domain);

        attr = attrs.get(groupMemberURLAttr);
        if( attr != null ){
            filter = attr.get().toString();
            // an ldap: URL is split into search base and filter

            if( filter.startsWith("ldap:") ){
                try{
                    String[] s = parseLDAPURL( filter, root );
                    scope = s[0];
                    filter = s[1];
                } catch( Exception e) {
                    Log.printStackTrace(e);
                    filter = null;
                }
            }
        }

        if (filter == null) {
            // Dynamic group search mechanism searches for all users based disregarding on their class type
            attr = attrs.get(roleFilterAttr);
            if (attr != null) {     // filtered role
                // The role filter value is wrapped in parentheses before use.
                filter = "(" + attr.get().toString() + ")";
            }
        }

        if (filter == null) {
            attr = attrs.get("objectclass");
            // A managed role selects users whose role DN attribute equals this group's DN, for
            // example "(nsRoleDN=cn=Admins,dc=x)".
            if (attr != null && attr.contains(managedRoleObjectClass)) {
                filter = "(" + roleDNAttr + "=" + name + ")";
            }
        }

        NMSGroup g = null;
        if (filter != null) { // dynamic group: restrict the filter to user entries
    
            // A bare expression is wrapped first; "dept=7" becomes "(dept=7)". An empty filter is
            // left as is.
            if (filter.length() > 0 && !filter.startsWith("(")) {
                filter = "(" + filter + ")";
            }
            // ANDs in the user filter so only user entries match; with the defaults this gives
            // "(&(dept=7)(objectclass=inetorgperson))".
            filter = "(&" + filter + userSearchFilter + ")";
            Log.debug("[LDAP] Found dynamic group: " + displayname + " <" + name + "> " + filter);
            g = new NMSGroup(name, domain, displayname, filter, scope);
        } else {
            Log.debug("[LDAP] Found static group: " + displayname + " <" + name + ">");
            g = new NMSGroup(name, domain, displayname);
        }

	setAttributes(g, attrs);
	return g;
    }

    /**
     * defaultUid is the entry's DN. It becomes the uid only when the entry has no uid attribute,
     * and it is always stored as the distinguished name and the "dn" attribute. Only the first
     * value of the uid, display and mail attributes is used.
     */
    private LocalUser createUser(Attributes attrs, String defaultUid, String domain)throws NamingException
    {
        String uid = defaultUid;
        String displayName;
        Attribute attr = attrs.get(userUIDAttr);
        String mail;

        if (attr != null)
           uid = attr.get().toString();

        // uid is null only when the DN passed in was null and the entry had no uid attribute.
        if (uid == null) {
            Log.error("[LDAP] Cannot find a UID attribute for user " + uid);
            return null;
        }

        displayName = null;
        attr = attrs.get(userDisplayAttr);
        if (attr != null)
            displayName = attr.get().toString().trim();
        mail = null;
        attr = attrs.get(userMailAttr);
        if (attr != null)
            mail = attr.get().toString().trim();

        // Special characters in the uid are quoted. getPrincipal unquotes them again before
        // building a login filter.
        LocalUser u = new LocalUser(StringUtility.quoteSpecialCharacters(uid), domain, displayName, mail);
        u.setDistinguishedName(defaultUid);
        u.setAttribute("dn", defaultUid);

        // Copies every returned attribute onto the user under its original and lower-cased name.
        setAttributes(u, attrs);
        return u;
    }

    /**
     * Resolves the search base from the principal, which depends on _orgDepth, and delegates.
     */
    public CollaborationGroup getGroup(CollaborationPrincipal principal, String dn)throws RealmException
    {
        return getGroup(getSearchBase( principal ), dn);
    }

    /**
     * Reads the group entry at dn directly. A CommunicationException closes the context, waits 500
     * ms and tries once more. Any other error, a null result or two communication failures return
     * null.
     */
    CollaborationGroup getGroup(String searchBase, String dn) throws RealmException{

        int retry=0;
        while( retry < 2 ){
                Log.debug("[LDAP] searching group : " + dn);
                DirContext dc = null;
                try{
                        dc = ldap.getContext();

                        Attributes attrs = dc.getAttributes(dn, groupAttributeArray  );

                        if( attrs == null )
                                return null;
    
                        // The domain comes from getDomainName, which here ignores the base it is
                        // given.
                        return createGroup(attrs,dn,getDomainName(searchBase));
                } catch (CommunicationException e){
                        Log.error("[LDAP] group get attributes failed: " + dn + " " + e);
                        try{
                                dc.close();
                        } catch ( Exception ce ){
                        }
                        dc = null;
                        retry++;
                        try{
                                Thread.sleep(500);
                        }catch( Exception se ) {
                        }
                } catch (Exception e) {
                        Log.error("[LDAP] group get attributes failed: " + dn + " " + e);
                        Log.printStackTrace(e);
                        return null;
                } finally{
                        ldap.recycleContext(dc);
                }
        }
        return null;
    }

    /**
     * Resolves the search base from the principal, which depends on _orgDepth, and delegates.
     */
    public CollaborationPrincipal getPrincipal(CollaborationPrincipal principal, String uid) throws RealmException
    {
        return getPrincipal(getSearchBase( principal ), uid);
    }

    /**
     * A uid without '=' is treated as a user id or an address and found with the login filter; a
     * uid with '=' is treated as a DN and read directly. Either path makes two attempts on
     * communication failure and returns null when not found or on any other error.
     */
    public CollaborationPrincipal getPrincipal(String searchBase, String uid) throws RealmException
    {
        int retry=0;
      
        // convert email address to UID
        int i = uid.indexOf('=');
      
        if( i == -1 ){
            String domain = StringUtility.getDomainFromAddress(uid, null);

            if (domain != null && domain.equalsIgnoreCase(getDomainName(searchBase))) {
                uid = StringUtility.getLocalPartFromAddress(uid);
            }

            // Quoting added by createUser is removed first and filter characters are then escaped,
            // so "a*b" searches uid=a\2ab and never acts as a wildcard.
            String searchfor = StringUtility.replaceString("{0}",escapeFilterValue(StringUtility.unquoteSpecialCharacters(uid)),loginFilter);
            while( retry < 2 ){
                DirContext dc = null;
                SearchControls con = new SearchControls();
                con.setSearchScope(SearchControls.SUBTREE_SCOPE);

                con.setReturningAttributes(userAttributeArray);

                try{
                   dc = ldap.getContext();
                   Log.debug("[LDAP] Searching for user by uid: filter="+searchfor+" base="+root);
                   NamingEnumeration e = dc.search(searchBase, searchfor, con);


                   // Only the first match is used; any further entries are ignored.
                   if( e == null || !e.hasMore() )
                      return null;

                   SearchResult si = (SearchResult) e.next();

                   Attributes attrs = si.getAttributes();
                   if( attrs == null )
                      return null;

                   Log.debug("[LDAP] User found, uid="+uid);

                   // The absolute DN is rebuilt from the result's name and the base, because
                   // search results may hold names relative to the base.
                   return createUser(attrs,getAbsoluteName(si, searchBase),getDomainName(searchBase));
                } catch (CommunicationException e){
                    Log.error("[LDAP] UID search failed: " + uid + " " + e);
                    try{
                       dc.close();
                    } catch ( Exception ce ){
                    }
                    dc = null;
                    retry++;
                    try{
                       Thread.sleep(500);
                    }catch( Exception se ) {
                    }
                } catch (Exception e) {
                    Log.error("UID search failed: " + uid + " " + e);
                    Log.printStackTrace(e);
                    return null;
                } finally{
                    ldap.recycleContext(dc);
                }
            }

        } else {
          while( retry < 2 ){
                DirContext dc = null;
                Log.debug("[LDAP] Getting displayname for user : "+uid);

		try{
		   dc = ldap.getContext();
		   Attributes attrs = dc.getAttributes(uid, userAttributeArray);

		   if( attrs == null )
  		      return null;
		   return createUser(attrs, uid, getDomainName(searchBase));
		} catch (CommunicationException e){
		    Log.error("[LDAP] UID get attributes failed: " + uid + " " + e);
		    try{
                       dc.close();
		    } catch ( Exception ce ){
		    }

		    dc = null;
                    retry++;
                    try{
                       Thread.sleep(500);
                    }catch( Exception se ) {
                    }
		} catch (Exception e) {
		    Log.error("[LDAP] UID get attributes failed: " + uid + " " + e);
		    Log.printStackTrace(e);
		    return null;
		} finally{
		   ldap.recycleContext(dc);
		}
          }
	}

	return null;
    }

    /**
     * Resolves the search base from the principal and delegates.
     */
    public RealmSearchResults search( CollaborationPrincipal principal, String pattern, int attributeType, String filter) throws RealmException
    {
        String base = getSearchBase(principal);
        return search(base, pattern, attributeType, filter);
    }

    /**
     * Builds the LDAP filter for a user-facing search and runs it. attributeType 2 uses the ID
     * filter, 4 the mail filter, and any other value the name filter. An extra caller filter is
     * ANDed in unescaped, so it must already be valid filter syntax.
     */
    public RealmSearchResults search( String base, String pattern, int attributeType, String filter)
    {
        if( searchLimit == -1 )
            return new SearchReply(4,null);

        String searchfor;

        switch( attributeType ){
        case 2:
                // For ID and mail searches '*' is removed unless wildcards are allowed, so "jo*"
                // searches for "jo" exactly; name searches keep '*'.
                if( !allowWildCardInId )
                        pattern = StringUtility.replaceString("*","",pattern);
                searchfor = StringUtility.replaceString("{0}",escapeFilterPattern(pattern),searchByIDFilter);
                break;
        case 4:
                if( !allowWildCardInId )
                        pattern = StringUtility.replaceString("*","",pattern);
                searchfor = StringUtility.replaceString("{0}",escapeFilterPattern(pattern),searchByMailFilter);
                break;
        default:
                searchfor = StringUtility.replaceString("{0}",escapeFilterPattern(pattern),searchByNameFilter);
                break;
        }

        if (filter != null && filter.length() > 0) {
            // Example: a group filter F and pattern "bob" give "(&F(|...uid=bob...))".
            searchfor = "(&" + filter + searchfor + ")";
        }

        return search(searchfor, base);

    }

    /**
     * Runs the filter under baseDN, or root when it is null, and converts each hit into a user or
     * a group. Status codes: 2 for a full result, 1 with the partial list when the count limit is
     * hit, 3 for a bad filter, and 5 for other failures or two communication failures.
     */
    public RealmSearchResults search( String searchFilter, String baseDN ) {
        String base = baseDN;
        if (base == null)
            base = root;

        int retry=0;
        while( retry < 2 ){
                DirContext dc = null;
                // Created inside the loop so a retry starts with an empty list.
                Vector v = new Vector();
                try{
                   dc = ldap.getContext();
                   SearchControls con = new SearchControls();
                   con.setSearchScope(SearchControls.SUBTREE_SCOPE);
                   con.setReturningAttributes(userGroupAttributeArray);
                   if( searchLimit > 0 )
                        con.setCountLimit(searchLimit);

                   Log.debug("[LDAP] Search: filter="+searchFilter+" base="+baseDN);
                   NamingEnumeration e = dc.search(base, searchFilter, con);

                   while(e.hasMore()){

                      boolean userentry=false;
                      boolean groupentry=false;

                      SearchResult si = (SearchResult) e.next();
                      Attributes attrs = si.getAttributes();

                       // classify the entry by its first user or group object class
                       Attribute objectclass = attrs.get("objectclass");
                       for(NamingEnumeration values = objectclass.getAll();
                            values != null && values.hasMore(); ){
                          String attrvalue = (values.next()).toString().toLowerCase();
                          if ( userClass.contains(attrvalue) ) {
                             userentry=true;
                             break;
                          }
                          else if ( groupClass.contains(attrvalue) ) {
                             groupentry=true;
                             break;
                          }
                        }

                      if( userentry )
                          v.add(createUser(attrs, getAbsoluteName( si,base ),getDomainName(base)));
                      else if( groupentry ) {
                          String uid = getAbsoluteName(si, base);
                          v.add(createGroup( attrs, uid, getDomainName(base)));
                      }
                    }

                } catch (InvalidSearchFilterException e) {
                    return new SearchReply(3,null);
                } catch (LimitExceededException e){
                    // Returns the entries collected before the limit was reached.
                    IMPrincipal[] prinicipals = new IMPrincipal[v.size()];
                    v.copyInto(prinicipals);
                    return new SearchReply(1,prinicipals);
                } catch (CommunicationException e){
                    Log.error("[LDAP] search failed: " + searchFilter + " " + e);
                    try{
                       dc.close();
                    } catch ( Exception ce ){
                    }
                    dc = null;
                    retry++;
                    // Unlike the other lookups, the retry happens at once without a pause; the
                    // finally block still runs before the loop continues.
                    continue;
                }  catch (Exception e) {
                      Log.warning("[LDAP] search failed: " + searchFilter + " " + e);
                      return new SearchReply(5,null);
                } finally{
                      ldap.recycleContext(dc);
                }

                IMPrincipal[] prinicipals = new IMPrincipal[v.size()];
                v.copyInto(prinicipals);

                return new SearchReply(2,prinicipals);
        }

        return new SearchReply(5, null);
    }

    /**
     * Search results may name entries relative to the base. Example: "uid=bob" under
     * "ou=People,dc=x" gives "uid=bob,ou=People,dc=x". A non-relative name is only stripped of ",
     * " spaces.
     */
    private String getAbsoluteName( SearchResult si ,String searchBase ) {
        if (searchBase == null)
            searchBase = root;

        if( si.isRelative() ){
                String relativeName = removeSpaces(si.getName());
                // keep a trailing quote at the end of the full name
                if( relativeName.endsWith("\"")) {
                   return relativeName.substring(0, relativeName.length()-1)+","+searchBase+"\"";
                }
                else {
                    return relativeName +","+searchBase;
                }
        } else {
                return removeSpaces(si.getName());
        }
    }

    /**
     * Finds the DN of the first entry under root that matches the login filter for uid. It makes
     * two attempts on communication failure and returns null when nothing is found or another
     * error occurs.
     */
    private String getDN(String uid)throws RealmException
    {
        String searchfor = StringUtility.replaceString("{0}",escapeFilterValue(StringUtility.unquoteSpecialCharacters(uid)),loginFilter);
        int retry=0;

        while( retry < 2 ){
                DirContext dc = null;
                SearchControls con = new SearchControls();
                con.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // null asks JNDI to return every attribute, although only the entry name is used.
                con.setReturningAttributes(null);
                try{
                   dc = ldap.getContext();
                   Log.debug("[LDAP] getDN: filter="+searchfor+" base="+root);
                   NamingEnumeration e = dc.search(root, searchfor, con);

                   if( e == null || !e.hasMore() )
                           return null;

                   SearchResult si = (SearchResult) e.next();

                   return getAbsoluteName( si,root );
                } catch (CommunicationException e){
                    Log.error("[LDAP] UID search failed: " + uid + " " + e);
                    try{
                       dc.close();
                    } catch ( Exception ce ){
                    }
                    dc = null;
                    retry++;
                    try{
                       Thread.sleep(500);
                    }catch( Exception se ) {
                    }
                }catch (Exception e) {
                    Log.error("[LDAP] UID search failed: " + uid + " " + e);
                    Log.printStackTrace(e);
                    return null;
                } finally{
                    ldap.recycleContext(dc);
                }
        }

        return null;
    }

    // escapes characters with a special meaning in LDAP search filters
    private static String escapeFilterValue(String value) {
        if (value == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // escapes filter special characters but keeps '*' as a wildcard
    private static String escapeFilterPattern(String value) {
        if (value == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '*')
                sb.append(c);
            else
                sb.append(escapeFilterValue(String.valueOf(c)));
        }
        return sb.toString();
    }

    /**
     * Verifies a password by opening a fresh directory context outside the pool, bound as dn with
     * the given password. Success means the context opened. It makes at most two attempts, 100 ms
     * apart, and any exception counts as a failed attempt, including rejected credentials.
     */
    private boolean LDAPSimpleBindAuth(String dn, String possiblePass){

        Hashtable env = new Hashtable();

        if( _usessl ){
           // The ldaps scheme and the ssl protocol are used when iim_ldap.usessl is true.
           env.put(Context.PROVIDER_URL, "ldaps://" + server);
           env.put(Context.SECURITY_PROTOCOL, "ssl");
        }else{
           env.put(Context.PROVIDER_URL, "ldap://" + server);
        }

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_PRINCIPAL, dn);
        env.put(Context.SECURITY_CREDENTIALS, possiblePass);

        int retry=0;
        DirContext ctx = null;
        boolean ret = false;
        while( retry < 2 ){
          try{
             ctx = new InitialDirContext(env);
             Log.debug("[LDAP] Success Authenticating user " + dn);
             ret = true;
             try {
                ctx.close();
             } catch (NamingException ce) {
             }
             break;
          } catch (CommunicationException e) {
             Log.error("[LDAP] Error Authenticating " + dn +" - CommunicationException - "+e.getMessage());
          } catch (Exception e) {
             Log.error("[LDAP] Error Authenticating " + dn +" - " +e.getMessage());
          }
          retry++;
          try{
             Thread.sleep(100);
          } catch( Exception e ){
          }
        }

        return ret;
    }

    /**
     * Both lower-case object class names must be in the set exactly as written.
     */
    boolean checkRequiredClass(LocalUser u, String uid)
    {
        Set objectClasses = ((IMPrincipal)u).getAttributeValues("objectclass");

        if (objectClasses.contains("sunimuser") && objectClasses.contains("sunpresenceuser"))
            return true;

        Log.info("[LDAP] " + uid + " does not have required objectclass for storing to ldap");
        return false;
    }

    /**
     * Tries SSO first; its exceptions are swallowed and treated as no result. If SSO gives nothing
     * and SSO mode is not -1, the user is looked up under root and checked with a simple bind.
     * With mode -1, a failed SSO returns null. An empty password or a uid containing '*' returns
     * null at once.
     */
    public CollaborationPrincipal authenticate(String uid, String possiblePass)throws RealmException
    {
        if( possiblePass == null || possiblePass.equals("") )
            return null;

        if( uid.indexOf('*') >= 0 ) {
          Log.info("[LDAP] Invalid user Id: " +uid);
          return null;
        }

        Log.debug ("[LDAP] Authenticating user "+uid);

        // Every 1000th call forces a garbage collection and finalization pass.
        authcount++;
        if( (authcount % 1000) == 0 ){
           System.gc();
           System.runFinalization();
        }

        LocalUser u = null;
        try {
            u = trySSO(uid, possiblePass);
        } catch (Exception e){}

        // The cast holds because getPrincipal builds its results with createUser.
        if (u == null && SSO.getMode() != -1) {
            u = (LocalUser)getPrincipal(root,uid);
            // An unknown user throws RealmException here, while a wrong password returns null.
            if( u == null )
                throw new RealmException("[LDAP] " + uid + " not found.");
            try{
                // Returns null when the bind fails. When prop store is 1, the user is also
                // rejected unless checkRequiredClass passes; otherwise the bound user is returned.
                return LDAPSimpleBindAuth(u.getDistinguishedName(), possiblePass) ? ((NMS.getPropStore() != 1) || (checkRequiredClass(u,uid)) ? (CollaborationPrincipal)u:null):null;
            } catch (Exception e) {
            }
            return null;
        }
        return u;
    }

    /**
     * Authenticate a user using SSO and map the verified SSO attributes to a LocalUser.
     * Returns null if SSO is disabled or verification fails.
     */

    public LocalUser trySSO(String uid, String pass)
    {
        // Mode 0 skips SSO entirely.
        if (SSO.getMode() != 0) {
            try {
                HashMap attributes = new HashMap();
                // verify fills the map with the user's attributes, limited to the names in
                // userAttributeSet.
                if (SSO.verify(uid, pass, attributes, userAttributeSet)) {
                    String domain = null;
                    String orgDN = null;
                    // IdentityRealm derives the domain from the organization DN that Auth finds
                    // from the password value; other realms use the server name.
                    if (this instanceof IdentityRealm) {
                        orgDN = Auth.getOrganizationDN(pass);
                        domain = getDomainName(orgDN);
                    } else {
                        domain = NMS.getName();
                    }

                    Object uda = attributes.get(userDisplayAttr);
                    String str_uda = null;
                    // SSO attribute values may be a Set or a String. Only the first element of a
                    // Set is used; any other type causes a ClassCastException, which makes this
                    // method return null.
                    if( uda instanceof Set ) {
                        str_uda = StringUtility.getFirstAttr(uda);
                    } else {
                        str_uda = (String) uda;
                    }
                    Object uma = attributes.get(userMailAttr);
                    String str_uma = null;
                    if( uma instanceof Set ) {
                        str_uma = StringUtility.getFirstAttr(uma);
                    } else {
                        str_uma = (String) uma;
                    }
                    LocalUser u = new LocalUser(StringUtility.quoteSpecialCharacters(uid), domain, str_uda, str_uma);
                    u.setAttributes(attributes);
                    return u;
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
                return null;
            }
        }
        return null;
    }


    /**
     * Replaces each ", " with ","; only one space after a comma is removed, so "ou=A,  dc=b"
     * becomes "ou=A, dc=b". Input without ", " is returned unchanged. The input must not be null.
     */
    public static final String removeSpaces(String in){
	int start = 0;
	int foundAt = in.indexOf(", ",start);

	if( foundAt < 0 )
	    return in;

	StringBuffer ret = new StringBuffer();
	do{
	    ret.append(in.substring(start,foundAt));
	    ret.append(",");
	    start = foundAt+2;
	    foundAt = in.indexOf(", ",start);
	} while( foundAt >= 0 );

	ret.append(in.substring(start));

	return ret.toString();
    }

    /**
     * Stores each attribute under both its ID and the lower-cased ID, so callers can use either
     * spelling. A single value is stored as a string; several values are stored as a Set of the
     * raw values. Attributes with no values are skipped, and one that throws NamingException is
     * skipped alone.
     */
    static void setAttributes( IMPrincipal p, Attributes attrs){
        for( Enumeration all = attrs.getAll(); all.hasMoreElements(); ){
          Attribute attr = (Attribute) all.nextElement();
          String name = attr.getID();
          try{
              if( attr.size() ==1 ){
                  String value = attr.get().toString();

                  if( value != null ){
                     p.setAttribute(name, value);
                     p.setAttribute(name.toLowerCase(),value);
                  }
              }else if( attr.size() > 1 ){
                  NamingEnumeration e = attr.getAll();
                  Set s = new HashSet();
                  while(e!=null && e.hasMore())
                      s.add(e.next());

                  p.setAttributeValues(name,s);
                  p.setAttributeValues(name.toLowerCase(),s);
              }

          } catch(NamingException e) {
          }
        }
    }

    static String[] parseLDAPURL( String url, String root )throws Exception{
        String[] result = new String[2];

        result[0]=root;
        result[1]="";

        int index = url.indexOf('/',7);

        if( index >= 0 ){
            int end = url.indexOf('?',index+1);

            if( end >= 0 ) {
               result[0]=url.substring(index+1,end);

               index = url.indexOf('?',end+1);
               if( index >= 0 ){
                   index = url.indexOf('?',index+1);
                   if( index >= 0 ){
                        end = url.indexOf('?',index+1);
                        if( end > 0 ){
                            result[1] = url.substring(index+1,end);
                        } else {
                            result[1] = url.substring(index+1);
                        }
                   }
                }
           }else{
                result[0]=url.substring(index+1);
                if( result[0].length() < 3 )
                   result[0]=root;
           }
       }
       return result;
    }

    /**
     * With _orgDepth 0 or a null principal the result is root. Otherwise the principal's DN loses
     * its _orgDepth leftmost components, which are the highest indexes in an LDAP Name. Example:
     * "uid=bob,ou=People,o=org,dc=x" with depth 2 gives "o=org,dc=x". A DN with no more components
     * than the depth is returned whole.
     */
    public String getSearchBase(CollaborationPrincipal u) throws RealmException
    {
        if (_orgDepth == 0 || u == null) {
            return root;
        }
        DirContext dc = null;
        try {
            dc = ldap.getContext();
            NameParser parser = dc.getNameParser(root);
            Name name = parser.parse(((IMPrincipal)u).getDistinguishedName());
            int nComponents = name.size();
            if (nComponents > _orgDepth) {
                for (int i = 1; i <= _orgDepth; i++) {
                    name.remove(nComponents - i);
                }
            }
            return name.toString();
        } catch (Exception e) {
            Log.printStackTrace(e);
            throw new RealmException(e.toString());
        } finally {
            ldap.recycleContext(dc);
        }
    }

    /**
     * Returns root for every domain name.
     */
    public String getSearchBase(String domainName) throws RealmException
    {
        Log.debug("LDAPRealm:getSearchBase(String): " + root);
        return root;
    }

    /**
     * For a dynamic group it runs an ID search for the principal's local part within the group's
     * scope, ANDed with the group's filter; any hit means membership. For a static group it
     * expands the members and compares each with equals. Any error in the static path gives false.
     */
    public synchronized boolean isMemberOfGroup(CollaborationPrincipal p, CollaborationGroup g) throws RealmException
    {
        NMSGroup nlg = (NMSGroup)g;
        Log.debug ("searching for " + p.getUID() + " in " + nlg.getUID());
        if (nlg.isDynamic()) {
            String uid = StringUtility.getLocalPartFromAddress(p.getUID());
            RealmSearchResults reply = search(nlg.getScope(), uid, 2, nlg.getFilter());
            return reply.get() != null && reply.get().length > 0;
        } else {
            try {
                CollaborationPrincipal[] pa = expandGroup(p, g);
                if (pa == null)
                    return false;
                for (int i = 0; i < pa.length; i++)
                    if (((Object)p).equals(pa[i]))
                        return true;
                return false;
            } catch (Exception e) {
                Log.printStackTrace(e);
                return false;
            }
        }
    }

    /**
     * Returns the server's name whatever search base is passed in.
     */
    public String getDomainName(String searchBase) throws RealmException
    {
        Log.debug("[LDAP] getDomainName = " + NMS.getName());
        return NMS.getName();
    }

    /**
     * Builds a new entry under the registration base. The template is cloned first so the shared
     * copy is not changed. Caller attributes replace template values with the same ID, and uid and
     * password are written last, so they override both. Any failure is wrapped in RealmException.
     */
    public CollaborationPrincipal createUser(String uid, String password, Map attributes) throws RealmException
    {
        if (!_regisEnabled) {
            Log.debug("[LDAP] cannot create new user - self-registration is disabled");
            return null;
        }

        try {
            // create DN by appending uid to the registration base
            Name dn = ((Name)_regisBase.clone()).add(userUIDAttr + "=" + uid);

            // put passed attributes into user attributes
            Attributes attrs = (Attributes) _regisAttributes.clone();
            for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                attrs.put((String)entry.getKey(), entry.getValue());
            }
            // put uid and password into user attributes
            attrs.put(userUIDAttr, uid);
            attrs.put(userPasswordAttr, password);
            
            // create user into LDAP
            DirContext dc = ldap.getContext();
            try {
                // Binding a null object with attributes creates the directory entry from those
                // attributes alone.
                dc.bind(dn, null, attrs);
            } finally {
                ldap.recycleContext(dc);
            }

            // The returned user is built from the attributes just written, in the registration
            // domain.
            return createUser(attrs, dn.toString(), _regisDomain);
        } catch (Exception ne) {
            Log.printStackTrace(ne);
            throw new RealmException(ne);
        }
    }

    public void removeUser(String uid) throws RealmException
    {
        if (!_regisEnabled) {
            Log.debug("[LDAP] cannot remove user - self-registration is disabled");
            return;
        }
    }

    public boolean changeUserPassword(String uid, String password) throws RealmException
    {
        if (!_regisEnabled) {
            Log.debug("[LDAP] cannot modify user - self-registration is disabled");
            return false;
        }

        return false;
    }

    public String getUserPassword(CollaborationPrincipal p) {
        return p.getProperty(userPasswordAttr);
    }

    public UserSettingsStorageProvider getUserSettingsStorageProvider() {
        return UserSettings.get();
    }

    /**
     * Each call creates a new storage provider instance.
     */
    public ConferenceStorageProvider getConferenceStorageProvider() {
        return new FileGroupChatStorage();
    }

    public NewsStorageProvider getNewsStorageProvider() {
        return new FileNewsStorage();
    }

    /**
     * Static and created on first use, so every realm instance shares one policy provider.
     */
    private static PolicyProvider _policyProvider = null;

    public PolicyProvider getPolicyProvider() {
        if (_policyProvider == null)
            _policyProvider = new IMPolicy(false);
        return _policyProvider;
    }

    public boolean ignoreDomains() {
        return _ignoreDomains;
    }

    /**
     * Registration is valid only when root is a prefix of the registration base, compared one
     * component at a time without regard to case, and the base entry exists. Index 0 of an LDAP
     * Name is its rightmost component, so root "dc=x,dc=com" matches base "ou=People,dc=x,dc=com".
     * A base with fewer components than root fails.
     */
    protected boolean regisBaseValid() {
        if (_regisBase == null)
            return false;

        boolean valid = true;

        // verify if registration base is in the patch of searchbase (iim_ldap.searchbase)
        // i.e. searchbase:  dc=siroe,dc=com
        //      valid regisBase: ou=People, dc=siroe,dc=com
        //                       uid=userregs, ou=People, dc=siroe,dc=com
        //      invalid regisBase: o=something
        DirContext dc = null;
        try {
            dc = ldap.getContext();
            NameParser parser = dc.getNameParser(root);
            Name rootBase = parser.parse(root);
            int nRootComp = rootBase.size();
            int nRegisComp = _regisBase.size();
            if (nRegisComp >= nRootComp) {
                for (int i = 0; i < nRootComp; i++) {
                    String s1 = rootBase.get(i);
                    String s2 = _regisBase.get(i);
                    if (!s1.equalsIgnoreCase(s2)) {
                        valid = false;
                        break;
                    }
                }
            } else {
                valid = false;
            }
            if (!valid) {
                Log.error("[LDAP] cannot initialize registration - registration base (" + regisBaseName + ": " + _regisBase + ") not include in " + rootConfigName + " (" + root + ")");
                return false;
            }

            // verify if registration base exist as a DN in LDAP
            try {
                // Reading the entry's attributes serves as an existence check; any exception means
                // the node is missing.
                dc.getAttributes(_regisBase);
            } catch (Exception e) {
                Log.error("[LDAP] cannot initialize registration - registration base (" + regisBaseName + ": " + _regisBase + ") does not exist as a node in LDAP");
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            ldap.recycleContext(dc);
        }

        return true;
    }
}
