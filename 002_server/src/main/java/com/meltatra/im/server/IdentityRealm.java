/*
 * Connects the instant messaging server to an identity store and uses it for user data, roles and
 * permission policy, on top of the LDAP realm it extends. The constructor gets an admin token from
 * the realm's LDAP bind credentials and opens a store connection. It then caches, mostly in static
 * fields, the attribute names of the IM and presence service schemas, the DNs of six named roles,
 * and default permission values read from one policy. Authentication tries SSO first. If that
 * yields no user, it falls back to a password login: it resolves the user's domain to an
 * organization DN, gets a user token, and loads service attributes, policy decisions and legacy
 * values into one map, which becomes a LocalUser. The other methods map between domains and
 * organization DNs through a cache, look up users and roles at runtime, and create, delete or
 * re-password users. Most of them first call ensureAdminConnection, which renews the admin token
 * when it has stopped being valid.
 */
package com.meltatra.im.server;

import com.meltatra.am.sdk.AMException;
import com.meltatra.am.sdk.AMOrganization;
import com.meltatra.am.sdk.AMPeopleContainer;
import com.meltatra.am.sdk.AMRole;
import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.policy.ActionDecision;
import com.sun.identity.policy.Policy;
import com.sun.identity.policy.PolicyDecision;
import com.sun.identity.policy.PolicyEvaluator;
import com.sun.identity.policy.PolicyException;
import com.sun.identity.policy.PolicyManager;
import com.sun.identity.policy.ProtectedResource;
import com.sun.identity.policy.Rule;
import com.sun.identity.policy.SubjectTypeManager;
import com.sun.identity.policy.interfaces.Subject;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;
import com.sun.im.identity.util.Auth;
import com.sun.im.provider.PolicyProvider;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.RealmSearchResults;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

/**
 * Every constructor call rewrites the static caches below, so all instances share whatever the
 * most recent construction loaded.
 */
public class IdentityRealm extends LDAPRealm {

    /** IDS user services */
    public static final String USER_SERVICE = "iPlanetAMUserService";

    /** IDS user presence service */
    public static final String IM_SERVICE = "SunIM";
    public static final String PRESENCE_SERVICE = "SunPresence";
    public static final String SERVICE_VERSION = "1.0";

    /**
     * Older service whose dynamic attributes are read only if its schema can be loaded; the loader
     * maps two of them onto newer keys.
     */
    public static final String IM_51_SERVICE = "SunIMService";

    /**
     * Action names read from the default policy rules to fill the matching default fields, and the
     * presence one also names a policy action.
     */
    public static final String TOPICS_ATTR = "sunIMAllowNewsManage";
    public static final String ROOMS_ATTR = "sunIMAllowForumManage";
    public static final String SENDALERTS_ATTR = "sunIMAllowAlertsSend";
    public static final String WATCH_ATTR = "sunPresenceAllowAccess";
    public static final String SAVEUSERSETTINGS_ATTR = "sunIMAllowUserSettings";

    /**
     * The constructor reads DEFAULT_POLICY and takes the two rules named below from it.
     */
    public static final String DEFAULT_POLICY = "Default instant messaging and presence access";
    public static final String ADMIN_POLICY = "Ability to administer Instant Messaging and Presence Service";
    public static final String TOPICS_POLICY = "Ability to manage instant messaging news channels";
    public static final String ROOMS_POLICY = "Ability to manage instant messaging conference rooms";
    public static final String SENDALERTS_POLICY = "Ability to send instant messaging alerts";
    public static final String WATCH_POLICY = "Ability to watch changes on other instant messaging users";
    public static final String SAVEUSERSETTINGS_POLICY = "Ability to change own instant messaging user settings";

    /**
     * The IM rule supplies the topics, rooms, alerts and user-settings defaults; the presence rule
     * supplies the watch default.
     */
    public static final String IM_DEFAULT_RULE = "IMDefaultRule";
    public static final String PRESENCE_DEFAULT_RULE = "PresenceDefaultRule";

    /**
     * Role names searched in the configured organization by the constructor; the first DN found
     * for each is kept in the matching _IM*RoleDN field.
     */
    public static final String ADMIN_ROLE = "IM Administrator";
    public static final String TOPICS_ROLE = "IM News Administrator";
    public static final String ROOMS_ROLE = "IM Conference Rooms Administrator";
    public static final String SENDALERTS_ROLE = "IM Allow Send Alerts Role";
    public static final String WATCH_ROLE = "IM Allow Watch Changes Role";
    public static final String SAVEUSERSETTINGS_ROLE = "IM Allow User Settings Role";

    /**
     * Attribute-name caches filled from the service schemas at construction and read by the
     * attribute loaders for every login; _userAttributeNames later also gains lower-case copies.
     */
    public static Set _userAttributeNames = null;
    public static Set _imPolicyAttributeNames = null;
    public static Set _presencePolicyAttributeNames = null;
    public static Set _oldIMServiceAttributeNames = null;
    public static Set _dynamicAttributeNames = null;

    /**
     * Each stays null when its role is not found, and the matching get*Users method then returns
     * null.
     */
    public static String _IMAdminRoleDN = null;
    public static String _IMTopicsRoleDN = null;
    public static String _IMRoomsRoleDN = null;
    public static String _IMSendAlertsRoleDN = null;
    public static String _IMWatchRoleDN = null;
    public static String _IMSaveUserSettingsRoleDN = null;

    // can we move this state to the policy ? 
    public static Set _IMAdminUsers = null;

    /**
     * First value of the matching action in the default policy rules; null when the rule has no
     * action values or construction failed before reaching them.
     */
    private static String _topicsDefault = null;
    private static String _roomsDefault = null;
    private static String _sendAlertsDefault = null;
    private static String _watchDefault = null;
    private static String _saveUserSettingsDefault = null;

    /**
     * The attribute name doubles as the configuration key and its default, so with no such setting
     * userDomainAttr is simply "sunPreferredDomain".
     */
    private static String userDomainAttrDef = "sunPreferredDomain";
    private static String aliasDomainAttrDef = "associatedDomain";

    /** The attribute name storing NMS user's domain name. */
    private static String userDomainAttrName = userDomainAttrDef;
    /** The attribute name storing NMS user's alias domain names. */
    private static String aliasDomainAttrName = aliasDomainAttrDef;

    /** The attribute name storing NMS user's domain name. */
    private static String userDomainAttr;
    /** The attribute name storing NMS user's alias domain names. */
    private static String aliasDomainAttr;

    /** 
     * Maps an LDAP org DN to a Jabber domain name.
     * A jabber domain name is obtained from an organization's preferredDomain attribute.
     */
    private HashMap _orgToDomainMap = new HashMap();

    /**
     * Replaced together by ensureAdminConnection when the token is no longer valid; getSearchBase,
     * getDomainName and the user-management methods read _adminConnection without renewing it
     * first.
     */
    private AMStoreConnection _adminConnection = null;
    private SSOToken _adminToken = null;


    /**
     * SSO, schema, store and policy exceptions raised in the body are caught and logged, so
     * construction still succeeds with whatever was cached before the failure; for example, a
     * failing policy lookup leaves all five defaults null.
     */
    public IdentityRealm()
    throws RealmException, FileNotFoundException, IOException,
		SSOException, SMSException, AMException {
      
        super();

        // Empty sets are installed first so the loaders meet empty sets, not null, if a schema
        // lookup below fails; _oldIMServiceAttributeNames is not reset here and stays null unless
        // the old schema is found.
        _userAttributeNames = new HashSet();
        _imPolicyAttributeNames = new HashSet();
        _presencePolicyAttributeNames = new HashSet();
        _dynamicAttributeNames = new HashSet();

	try {
	    ServerConfig sc = ServerConfig.getServerConfig();

	    // Get domain alias attribute names from configuration
	    userDomainAttr = sc.getSetting(userDomainAttrName, userDomainAttrDef);
	    aliasDomainAttr = sc.getSetting(aliasDomainAttrName, aliasDomainAttrDef);

	    // The admin token uses the parent realm's LDAP bind credentials; the store connection
	    // built on it serves every later admin lookup.
	    _adminToken = Auth.getAdminSSOToken(ldap.getBindDN(), ldap.getBindPassword());
	    _adminConnection = new AMStoreConnection(_adminToken);

            Log.debug("[Identity] open called, getting user attributes names.");

	    // cache IM user service attributes
 	    ServiceSchemaManager imSsm = new ServiceSchemaManager(_adminToken, IM_SERVICE, SERVICE_VERSION);
	    // _userAttributeNames is replaced by the returned USER schema names, and the presence user
	    // names are added to that same set further down.
	    ServiceSchema imSs = imSsm.getSchema(SchemaType.USER);
	    _userAttributeNames = imSs.getAttributeSchemaNames();

            Log.debug("[Identity] sunIM user service attributes: " + _userAttributeNames);

	    // cache IM dynamic service attributes
            ServiceSchema imDss = imSsm.getSchema(SchemaType.DYNAMIC);
            // Dynamic names are kept apart from user names because the loader reads them in a
            // separate call, so a failure there is isolated.
            _dynamicAttributeNames = imDss.getAttributeSchemaNames();

            Log.debug("[Identity] sunIM dynamic service attributes: " + _dynamicAttributeNames);

	    // cache IM policy attributes
	    _imPolicyAttributeNames = imSsm.getServiceAttributeNames(SchemaType.POLICY);

            Log.debug("[Identity] sunIM policy attributes: " + _imPolicyAttributeNames);

            // cache presence user service attributes
 	    ServiceSchemaManager presenceSsm = new ServiceSchemaManager(_adminToken, PRESENCE_SERVICE, SERVICE_VERSION);
	    // Presence user and dynamic names are merged into the IM sets, while its policy names stay
	    // in their own set because each service's policy is evaluated separately.
	    ServiceSchema presenceSs = presenceSsm.getSchema(SchemaType.USER);
	    Set presenceUserAttributeNames = presenceSs.getAttributeSchemaNames();

            Log.debug("[Identity] sunPresence user service attributes: " + presenceUserAttributeNames);

	    // cache presence user service attributes
	    _userAttributeNames.addAll(presenceUserAttributeNames);

	    // cache presence dynamic service attributes
            ServiceSchema presenceDss = presenceSsm.getSchema(SchemaType.DYNAMIC);
            Set presenceDynamicAttributeNames = presenceDss.getAttributeSchemaNames();

            Log.debug("[Identity] sunPresence dynamic service attributes: " + presenceDynamicAttributeNames);

	    // cache dynamic service attributes
	    _dynamicAttributeNames.addAll(presenceDynamicAttributeNames);

	    // cache presence policy attributes
	    _presencePolicyAttributeNames = presenceSsm.getServiceAttributeNames(SchemaType.POLICY);

            Log.debug("[Identity] sunPresence policy attributes: " + _presencePolicyAttributeNames);

	    // Any exception while reading the older service is logged at info level and leaves
	    // _oldIMServiceAttributeNames null, which makes the loader skip the legacy mapping.
	    try {
        	// cache upgraded IM service attributes
 		ServiceSchemaManager oldIMSsm = new ServiceSchemaManager(_adminToken, IM_51_SERVICE, SERVICE_VERSION);
	    	_oldIMServiceAttributeNames = oldIMSsm.getServiceAttributeNames(SchemaType.DYNAMIC);

		Log.debug("[Identity] old sunIMService dynamic attributes: " + _oldIMServiceAttributeNames);

	    } catch (Exception oe) {
    		Log.info("[Identity] no old sunIMService attributes: " + oe.getMessage());
	    }

	    // get users and roles
    	    String orgDN = LDAPRealm.removeSpaces(sc.getSetting("iim_ldap.searchbase", ""));
	    AMOrganization org = _adminConnection.getOrganization(orgDN);

	    // When several roles match, only the first from the set's iterator is kept, so with
	    // duplicate role names the chosen DN depends on set order; the same pattern repeats for
	    // each role below.
	    Set _IMAdminRoleDNs = org.searchRoles(ADMIN_ROLE, 1);
	    if (_IMAdminRoleDNs != null && _IMAdminRoleDNs.size() > 0) {
	    	_IMAdminRoleDN = (String)_IMAdminRoleDNs.iterator().next();
	    }

            Log.debug("[Identity] admin role DNs: " + _IMAdminRoleDNs);
            Log.debug("[Identity] admin role DN:  " + _IMAdminRoleDN);

	    // get admin users
            if (_IMAdminRoleDN != null) {

		// Admin members are read once here into the static set; getIMAdminUsers does not use this
		// snapshot and queries the role again on each call.
		AMRole role = _adminConnection.getRole(_IMAdminRoleDN);
		_IMAdminUsers = role.getUserDNs();

                Log.debug("[Identity] admin user DNs: " + _IMAdminUsers);
            } 

	    // get all roles
	    Set _IMTopicsRoleDNs = org.searchRoles(TOPICS_ROLE, 1);
	    if (_IMTopicsRoleDNs != null && _IMTopicsRoleDNs.size() > 0) {
	    	_IMTopicsRoleDN = (String)_IMTopicsRoleDNs.iterator().next();
	    }

	    Log.debug("[Identity] topics role DN:  " + _IMTopicsRoleDN);

	    Set _IMRoomsRoleDNs = org.searchRoles(ROOMS_ROLE, 1);
	    if (_IMRoomsRoleDNs != null && _IMRoomsRoleDNs.size() > 0) {
	    	_IMRoomsRoleDN = (String)_IMRoomsRoleDNs.iterator().next();
	    }

	    Log.debug("[Identity] rooms role DN:  " + _IMRoomsRoleDN);

	    Set _IMSendAlertsRoleDNs = org.searchRoles(SENDALERTS_ROLE, 1);
	    if (_IMSendAlertsRoleDNs != null && _IMSendAlertsRoleDNs.size() > 0) {
	    	_IMSendAlertsRoleDN = (String)_IMSendAlertsRoleDNs.iterator().next();
	    }

	    Log.debug("[Identity] send alerts role DN:  " + _IMSendAlertsRoleDN);

	    Set _IMWatchRoleDNs = org.searchRoles(WATCH_ROLE, 1);
	    if (_IMWatchRoleDNs != null && _IMWatchRoleDNs.size() > 0) {
	    	_IMWatchRoleDN = (String)_IMWatchRoleDNs.iterator().next();
	    }

	    Log.debug("[Identity] watch role DN:  " + _IMWatchRoleDN);

	    Set _IMSaveUserSettingsRoleDNs = org.searchRoles(SAVEUSERSETTINGS_ROLE, 1);
	    if (_IMSaveUserSettingsRoleDNs != null && _IMSaveUserSettingsRoleDNs.size() > 0) {
	    	_IMSaveUserSettingsRoleDN = (String)_IMSaveUserSettingsRoleDNs.iterator().next();
	    }

	    Log.debug("[Identity] save user settings role DN:  " + _IMSaveUserSettingsRoleDN);

	    // get defaults from policy 
            PolicyManager pm = new PolicyManager(_adminToken);
            // Both rules come from the one default policy; each action maps to a value set that
            // StringUtility.getFirstAttr reduces to one string.
            Policy p = pm.getPolicy(DEFAULT_POLICY);
            Rule r = p.getRule(IM_DEFAULT_RULE);

            // cache IM: topics, rooms, send alerts, save user settings
            Map actVals = r.getActionValues();
            // When the rule has no action values, the four defaults keep their earlier values,
            // which are null on the first construction.
            if (actVals != null) {
            	_topicsDefault = StringUtility.getFirstAttr(actVals.get(TOPICS_ATTR)); 
            	_roomsDefault = StringUtility.getFirstAttr(actVals.get(ROOMS_ATTR)); 
            	_sendAlertsDefault = StringUtility.getFirstAttr(actVals.get(SENDALERTS_ATTR)); 
            	_saveUserSettingsDefault = StringUtility.getFirstAttr(actVals.get(SAVEUSERSETTINGS_ATTR)); 
	    }

            // cache Presence: watch 
            Rule pr = p.getRule(PRESENCE_DEFAULT_RULE);
            Map actionValues = pr.getActionValues();
            if (actionValues != null) {
            	_watchDefault = StringUtility.getFirstAttr(actionValues.get(WATCH_ATTR)); 
	    }

	    Log.debug("[Identity] _topicsDefault: " + _topicsDefault);
	    Log.debug("[Identity] _roomsDefault: " + _roomsDefault);
	    Log.debug("[Identity] _sendAlertsDefault: " + _sendAlertsDefault);
	    Log.debug("[Identity] _saveUserSettingsDefault: " + _saveUserSettingsDefault);
	    Log.debug("[Identity] _watchDefault: " + _watchDefault);

	} catch (SSOException se) {
    	    Log.info("[Identity] SSOException: " + se.getMessage());
	} catch (SMSException sme) {
    	    Log.info("[Identity] SMSException: " + sme.getMessage());
	} catch (AMException ae) {
    	    Log.info("[Identity] AMException: " + ae.getMessage());
	} catch (PolicyException pe) {
    	    Log.info("[Identity] PolicyException: " + pe.getMessage());
	}
    }

    /**
     * Nothing is released; the admin token and connection are left as they are.
     */
    public void stop() {
    }

    /**
     * Returns a map keyed by "subjectType:subjectName" with each subject's value set, e.g. a
     * subject named admins of type Role gives key "Role:admins". Any failure is logged at debug
     * level and the entries gathered so far are returned, so the result is never null.
     */
    public Map getPolicyUsers(String policy) {

	Map policyUsers = new HashMap();

	try {
	    ensureAdminConnection();

            PolicyManager pm = new PolicyManager(_adminToken);
            SubjectTypeManager stm = pm.getSubjectTypeManager();

            Policy p = pm.getPolicy(policy);
            Set subjects = p.getSubjectNames();

            for (Iterator i = subjects.iterator(); i.hasNext(); ) {
	    
		String subjectName = (String)i.next();

            	Subject subject = p.getSubject(subjectName);
            	String subjectType = stm.getSubjectTypeName(subject);

            	Log.debug("getPolicyUsers - TypeName: " + subjectType);

            	Set subjectValues = subject.getValues();

            	Log.debug("getPolicyUsers: " + subjectValues);

		policyUsers.put(subjectType + ":" + subjectName, subjectValues);
	    }

	} catch (Exception e) {
	    Log.debug("getPolicyUsers exception: " + e.getMessage());
	}

	return (policyUsers);
    }

    /**
     * Renews the token and connection only when the token manager reports the current token
     * invalid. It is called by the lookup methods and the authentication fallback, but not by
     * getSearchBase, getDomainName, createUser, removeUser or changeUserPassword.
     */
    private void ensureAdminConnection() throws Exception {

        if (!SSOTokenManager.getInstance().isValidToken(_adminToken)) {

	    _adminToken = Auth.getAdminSSOToken(ldap.getBindDN(), ldap.getBindPassword());
	    _adminConnection = new AMStoreConnection(_adminToken);
	}
    }

    /**
     * Returns null for a null role DN or on any failure; otherwise it reads the member DNs from
     * the store on each call, so membership changes show up without a restart.
     */
    public Set getRoleUsers(String roleDN) {

	Set roleUsers = null;

	try {
	    ensureAdminConnection();

            if (roleDN != null) {

		AMRole role = _adminConnection.getRole(roleDN);
		roleUsers = role.getUserDNs();

            	Log.debug("[Identity] " + roleDN + " user DNs: " + roleUsers);

            }
        } catch (Exception e) {
    	    Log.debug("[Identity] getRoleUsers exception: " + e.getMessage());
        }

	return (roleUsers);
    }

    /**
     * Each role pair below returns the DN cached at construction, or the live member set for that
     * DN through getRoleUsers.
     */
    public String getIMAdminUserRoleDN() {

	return (_IMAdminRoleDN);
    }

    public Set getIMAdminUsers() {

	return (getRoleUsers(_IMAdminRoleDN));
    }

    public String getIMTopicsUserRoleDN() {

	return (_IMTopicsRoleDN);
    }

    public Set getIMTopicsUsers() {

	return (getRoleUsers(_IMTopicsRoleDN));
    }

    public String getIMRoomsUserRoleDN() {

	return (_IMRoomsRoleDN);
    }

    public Set getIMRoomsUsers() {

	return (getRoleUsers(_IMRoomsRoleDN));
    }

    public String getIMSendAlertsUserRoleDN() {

	return (_IMSendAlertsRoleDN);
    }

    public Set getIMSendAlertsUsers() {

	return (getRoleUsers(_IMSendAlertsRoleDN));
    }

    public String getIMWatchUserRoleDN() {

	return (_IMWatchRoleDN);
    }

    public Set getIMWatchUsers() {

	return (getRoleUsers(_IMWatchRoleDN));
    }

    public String getIMSaveUserSettingsUserRoleDN() {

	return (_IMSaveUserSettingsRoleDN);
    }

    public Set getIMSaveUserSettingsUsers() {

	return (getRoleUsers(_IMSaveUserSettingsRoleDN));
    }

    /**
     * These defaults are the constructor's snapshot of the default policy and do not follow later
     * policy edits.
     */
    public String getTopicsDefault() {

	return (_topicsDefault);
    }

    public String getRoomsDefault() {

	return (_roomsDefault);
    }

    public String getSendAlertsDefault() {

	return (_sendAlertsDefault);
    }

    public String getWatchDefault() {

	return (_watchDefault);
    }

    public String getSaveUserSettingsDefault() {

	return (_saveUserSettingsDefault);
    }

    /**
     * Reads the entry at the given DN through the admin connection and returns its uid attribute;
     * any exception, including one for an unknown DN, yields null.
     */
    public String getUid(String userDN) {

	try {
	    ensureAdminConnection();

            AMUser u = _adminConnection.getUser(userDN);

	    return (u.getStringAttribute("uid"));

	} catch (Exception e) {
	    return null;
	}
    }

    /** This is a runtime call. */
    public String getUserAttributeString(LocalUser user, String attr) {

	// Resolves the user by its "dn" property, which createUser copies from the loaded attribute
	// map, and returns one attribute as a string; any exception yields null.
	try {
	    ensureAdminConnection();

	    String userDN = user.getProperty("dn");
            AMUser u = _adminConnection.getUser(userDN);

	    return (u.getStringAttribute(attr));

	} catch (Exception e) {
	    return null;
	}
    }

    /** This is a runtime call. */
    public Set getUserAttributeSet(LocalUser user, String attr) {

	// Same lookup as getUserAttributeString, but returns the attribute's whole value set.
	try {
	    ensureAdminConnection();

	    String userDN = user.getProperty("dn");
            AMUser u = _adminConnection.getUser(userDN);

	    return (u.getAttribute(attr));

	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * Role DNs are read live from the store, unlike the "roleDNs" snapshot stored at login; null
     * on any failure.
     */
    public Set getUserRoles(CollaborationPrincipal user) {

	try {
	    ensureAdminConnection();

	    String userDN = user.getProperty("dn");
            AMUser u = _adminConnection.getUser(userDN);

	    return (u.getRoleDNs());

	} catch (Exception e) {
	    return null;
	}
    }

    /* Builds a LocalUser from the loaded attributes and prints its policy attributes. */
    private LocalUser createUser(Map attrs, String domain) {

    // extract uid from the attributes 
	String uid = StringUtility.getFirstAttr(attrs.get(userUIDAttr));

	// The uid is the first value of the configured uid attribute, with special characters quoted;
	// display name, mail and dn are set one by one before the whole map is attached.
	LocalUser u = new LocalUser(StringUtility.quoteSpecialCharacters(uid), domain);

	u.setAttribute(userDisplayAttr, attrs.get(userDisplayAttr));
	u.setAttribute(userMailAttr, attrs.get(userMailAttr));
	u.setAttribute("dn", attrs.get("dn"));

        // Attaching the full map also carries the policy results and "changableAttrs" onto the
        // user, which is what IMPolicy.print then logs.
        u.setAttributes(attrs);
        Log.debug("Printing policy attributes");
        IMPolicy.print(u);

	return (u);
    }

    /**
     * Adds the entry DN under "dn" next to the requested attributes; createUser and the runtime
     * lookups later depend on that key.
     */
    private Map getBasicAttributes(AMUser user, Set attributeNames)
    throws AMException, SSOException {

	Map attrs = user.getAttributes(attributeNames);
        attrs.put("dn", user.getDN());

	return (attrs);
    }

    /**
     * Used during authentication: pulls the basic, user service, dynamic service
     * and policy attributes of the user into the given map, along with the
     * user's roles and the changeable attribute names.
     */
    protected void loadUserAttributes(SSOToken token, AMUser user, Map attributes, Set attributeNames)
    throws SSOException, AMException {

	// A failure here is only logged, so the user can still be built from service and policy
	// values, but the map then has no "dn" key.
	try {
	    Map basicAttrs = getBasicAttributes(user, attributeNames);
	    Log.debug("[Identity] getBasicAttributes for " + user.getDN());
	    attributes.putAll(basicAttrs);
	} catch (Exception e) {
	    Log.info("[Identity] Failed to get basic user attributes for " + user.getDN() + " : " + e.toString());
	}

	// Runs after the basic attributes, so service and policy values replace any basic attribute of
	// the same name.
	loadUserAttrsFromIMPresenceService(token, user, attributes, attributeNames);

	/* get user's roles */
	attributes.put("roleDNs", user.getRoleDNs());

        // Adds a lower-case copy of every name so lookups match either case. The names are copied
        // to an array first, because adding to a standard set while walking its own iterator
        // fails. The names are added to a fresh copy that then replaces the shared set, so a set
        // other threads may be reading is never changed. The set is static, so only the first
        // call grows it; later calls add nothing new.
        Object[] lcAttrs = _userAttributeNames.toArray();
        Set lcNames = new HashSet(_userAttributeNames);
        for (int i = 0; i < lcAttrs.length; i++) {
        	String s = (String)lcAttrs[i];
                String lc = s.toLowerCase();
                lcNames.add(lc);
        }
        _userAttributeNames = lcNames;

        // Holds both spellings, e.g. {sunIMAllowUserSettings} becomes {sunIMAllowUserSettings,
        // sunimallowusersettings}.
        attributes.put("changableAttrs", lcNames);

	return;
    }

    /**
     * The order of writes sets precedence: user and dynamic service values first, then IM policy
     * decisions, then presence decisions, then legacy values. A later put replaces an earlier one
     * with the same key.
     */
    private void loadUserAttrsFromIMPresenceService(SSOToken token, AMUser user, Map attributes, Set attributeNames)
    throws SSOException, AMException {

	Map userService = null;

	try {

	    // The merged IM and presence user names are read in one call; on failure the map stays
	    // null and this group is skipped.
	    userService = user.getAttributes(_userAttributeNames);
	} catch (Exception e) {
	    Log.info("[Identity] Failed to get user attributes for " + user.getDN() + ": " + e.toString());
	}

	Map dynamicService = null;

	try {

	    dynamicService = user.getAttributes(_dynamicAttributeNames);
	} catch (Exception e) {
	    Log.info("[Identity] Failed to get sunIM and sunPresence synamic attributes for " + user.getDN() + " = " + e.toString());
	}

	// Service values are stored as sets, while policy results below are stored as single strings,
	// so readers see different value types depending on the key.
	if (userService != null && !userService.isEmpty()) {

            Log.debug("[Identity] " + userService.size() + " user attributes");

	    for (Iterator i = userService.keySet().iterator(); i.hasNext(); ) {
		String attr = (String)i.next();
		Set vals = (Set)userService.get(attr);
		Log.debug("[Identity] user: " + attr + " = " + vals);
		attributes.put(attr, vals);
	    }
	}

	if (dynamicService != null && !dynamicService.isEmpty()) {

            Log.debug("[Identity] " + dynamicService.size() + " dynamic attributes");

	    for (Iterator i = dynamicService.keySet().iterator(); i.hasNext(); ) {
		String attr = (String)i.next();
		Set vals = (Set)dynamicService.get(attr);
		Log.debug("[Identity] dynamic: " + attr + " = " + vals);
		attributes.put(attr, vals);
	    }
	}

	Map oldIMService = null;

	// Attempted only when the old schema was found at construction.
	if (_oldIMServiceAttributeNames != null) {

	    try {

	    	oldIMService = user.getAttributes(_oldIMServiceAttributeNames);
	    } catch (Exception e) {
	    	Log.info("[Identity] No OLD sunIMService dynamic attributes for " + user.getDN() + " = " + e.toString());
	    }
	}

	try {

	    // Evaluated with the logging-in user's token, not the admin token, so the decisions are
	    // those that apply to that user.
	    PolicyEvaluator pe = new PolicyEvaluator(IM_SERVICE);
            // An empty map, so no environment values are given to policy conditions.
            HashMap envParams = new HashMap();

	    // Lists every protected resource of the service, ignoring conditions, and fetches a
	    // decision for each, asking only for the IM policy action names. If several resources
	    // decide the same action, the last one iterated wins.
	    Set prs = pe.getProtectedResourcesIgnoreConditions(token, "---ALL_RESOURCES---");
	    if ((prs != null) && (prs.size() >= 1)) {

            	Iterator iter = prs.iterator();
            	while (iter.hasNext()) {

	    	    ProtectedResource pr = (ProtectedResource)iter.next(); 
	    	    String resourceName = pr.getResourceName();
                    Log.debug("[Identity] resourceName: " + resourceName);

                    PolicyDecision policyDecision = pe.getPolicyDecision(token, resourceName, _imPolicyAttributeNames, envParams);
	    	    Map actionDecisions = policyDecision.getActionDecisions();
            	    if (actionDecisions != null && !actionDecisions.isEmpty()) {

		        for (Iterator i = actionDecisions.keySet().iterator(); i.hasNext(); ) {
			    ActionDecision val = (ActionDecision)actionDecisions.get(i.next());
			    Log.debug("[Identity] " + val.getActionName() + " = " + val.getValues());
			    attributes.put(val.getActionName(), StringUtility.getFirstAttr(val.getValues()));
		        }
		    }
	    	}
	    }
	} catch (Exception e) {
	    // An exception ends the loop early but keeps the decisions already put into the map.
	    Log.info("[Identity] Failed to get SunIM policy result for " + user.getDN() + " = " + e.toString());
	}

	try {

	    // Same loop for the presence service with its own policy names, in its own try so an IM
	    // failure does not stop it.
	    PolicyEvaluator pe = new PolicyEvaluator(PRESENCE_SERVICE);
            HashMap envParams = new HashMap();

	    Set prs = pe.getProtectedResourcesIgnoreConditions(token, "---ALL_RESOURCES---");
	    if ((prs != null) && (prs.size() >= 1)) {

            	Iterator iter = prs.iterator();
            	while (iter.hasNext()) {

	    	    ProtectedResource pr = (ProtectedResource)iter.next(); 
	    	    String resourceName = pr.getResourceName();
                    Log.debug("[Identity] resourceName: " + resourceName);

                    PolicyDecision policyDecision = pe.getPolicyDecision(token, resourceName, _presencePolicyAttributeNames, envParams);
	    	    Map actionDecisions = policyDecision.getActionDecisions();
            	    if (actionDecisions != null && !actionDecisions.isEmpty()) {

		        for (Iterator i = actionDecisions.keySet().iterator(); i.hasNext(); ) {
			    ActionDecision val = (ActionDecision)actionDecisions.get(i.next());
			    Log.debug("[Identity] " + val.getActionName() + " = " + val.getValues());
			    attributes.put(val.getActionName(), StringUtility.getFirstAttr(val.getValues()));
		        }
		    }
	    	}
	    }
	} catch (Exception e) {
	    Log.info("[Identity] Failed to get SunPresence policy result for " + user.getDN() + " = " + e.toString());
	}

	// Legacy values go last, so they replace earlier entries with the same key.
	if (oldIMService != null && !oldIMService.isEmpty()) {

	    for (Iterator i = oldIMService.keySet().iterator(); i.hasNext(); ) {

		String attr = (String)i.next();
		String val = StringUtility.getFirstAttr(oldIMService.get(attr));

	   	// Names are matched case-insensitively; a value that StringUtility.getBoolean treats as
	   	// true becomes "allow" under the newer key, and anything else becomes "deny".
	   	if (attr.equalsIgnoreCase("sunimallowfiletransfer")) {

		    if (StringUtility.getBoolean(val)) {

	 		attributes.put("sunIMAllowFileTransfer", "allow");
		    } else {

	 		attributes.put("sunIMAllowFileTransfer", "deny");
		    }

	   	} else if (attr.equalsIgnoreCase("sunimenablemoderator")) {

		    if (StringUtility.getBoolean(val)) {

	 		attributes.put("sunIMAllowForumModerate", "allow");
		    } else {

	 		attributes.put("sunIMAllowForumModerate", "deny");
		    }
	   	}
	 	// Every legacy attribute is also kept under its own name as its first raw value.
	 	attributes.put(attr, val);
	    }
	}

	return;
    }

    /**
     * These three lookups resolve the caller's organization first and return null without
     * searching when none is found; in single-domain mode the root is used.
     */
    public CollaborationGroup getGroup(CollaborationPrincipal principal, String dn)
    throws RealmException {

	String orgDN = getSearchBase(principal);

	return (orgDN != null ? super.getGroup(orgDN, dn) : null);
    }

    public CollaborationPrincipal getPrincipal(CollaborationPrincipal principal, String uid)
    throws RealmException {

	String orgDN = getSearchBase(principal);

	return (orgDN != null ? super.getPrincipal(orgDN, uid) : null);
    }

    public RealmSearchResults search(CollaborationPrincipal principal, String pattern,
    int attributeType, String filter)
    throws RealmException {

	String orgDN = getSearchBase(principal);

	return (orgDN != null ? super.search(orgDN, pattern, attributeType, filter) : null);
    }

    /**
     * A null or empty password returns null before any store access.
     */
    public CollaborationPrincipal authenticate(String uid, String possiblePass)
    throws RealmException {

        if ( (possiblePass == null) || possiblePass.equals("") ) {
            return (null);
        }

        Log.debug("[Identity] Authenticating user " + uid);

        /* first, try to use SSO token (have user logged in with their own password) */
        LocalUser u = null;
        try {

            // Exceptions from trySSO are swallowed, so any SSO failure falls through to the checks
            // below.
            u = trySSO(uid, possiblePass);
        } catch (Exception es) {
	}

        // The password login runs only when SSO produced no user and SSO.getMode() is not -1;
        // otherwise the else branch decides.
        if (u == null && SSO.getMode() != -1) {     //user failed to use SSO token

	    try {

	    	ensureAdminConnection();

	    	// NMS.getName() is passed as the fallback domain for the domain part of the login
	    	// name.
	    	String domainName = StringUtility.getDomainFromAddress(uid, NMS.getName());

            	Log.debug("[Identity] domain = " + domainName);

            	String orgDN = getSearchBase(domainName);
            	if (orgDN == null) {

                    Log.debug("[Identity] domain=" + domainName + " not found");

            	    return (null);
                }

            	// Caches the org-to-domain pair so getDomainName can answer later without a store
            	// lookup; the map is guarded by its own lock because logins may run concurrently.
            	synchronized (_orgToDomainMap) { _orgToDomainMap.put(orgDN, domainName); }

            	Log.debug("[Identity] domain=" + domainName + " OrgDN=" + orgDN);

	    	uid = StringUtility.getLocalPartFromAddress(uid);

	    	// The token is requested with the organization DN, the local part of the name and the
	    	// password; null means the login failed.
	    	SSOToken token = Auth.getSSOToken(orgDN, uid, possiblePass);
	    	if (token == null) {
    	    	    Log.info("[Identity] Failed to create SSO token for " + uid);

	    	    return (null);
	    	}

	    	String userId = token.getPrincipal().getName(); 

	    	// The user entry is read through the admin connection by the token's principal name,
	    	// not through the user's own token.
	    	AMUser user = _adminConnection.getUser(userId); 

            	// When NMS.getPropStore() returns 1, users without the services assigned are
            	// refused, and the built user must also pass checkRequiredClass.
            	if(NMS.getPropStore() == 1 && !Auth.isServicesAssigned(user)) {

	    	    Log.debug("[Identity] sunIM and sunPresence services not assigned to user: " + uid);

                    return (null);
            	}

            	HashMap map = new HashMap();

            	// userAttributeSet, from the parent realm, selects the basic attributes to read.
            	loadUserAttributes(token, user, map, userAttributeSet);

            	u = createUser(map, domainName);
            	if(NMS.getPropStore() == 1 && !checkRequiredClass(u, uid)) {

                    return (null);
 		}
	    } catch (Exception e) {
            	// Any exception in the fallback is logged with its stack trace and yields null,
            	// never a RealmException.
            	Log.printStackTrace(e);

		return (null);
	    }

        } else {

            // Reached when SSO produced a user or the mode is -1; a null user is returned as is.
            if (u == null) { 

                return (u);
	    }

	    if(NMS.getPropStore() == 1 && !checkRequiredClass(u, uid)) {

		return (null);
                
            }
        }

        return (u);
    }

    /**
     * In single-domain mode every principal searches the root; otherwise the principal's own
     * domain picks the organization.
     */
    public String getSearchBase(CollaborationPrincipal u)
    throws RealmException {

        if (ignoreDomains()) {

            return (root);
	}

        return (getSearchBase(u.getDomainName()));  
    }

    /**
     * Service subdomains are stripped before the organization lookup: "muc.example.org" drops 4
     * characters and "pubsub.example.org" drops 7, both giving "example.org". The result is null
     * when the admin connection was never created or the store raises AMException; an SSOException
     * becomes a RealmException.
     */
    public String getSearchBase(String domainName)
    throws RealmException {

	String searchBase = null;

    	String domain = domainName;

        if (ignoreDomains()) {
            Log.debug("[Identity] getSearchBase(" + domainName + ")=" + root + " (ignore domain separation)");
            return (root);
        }
	if (domainName.startsWith("muc.")) {
	    domain = domainName.substring(4);
	} else if (domainName.startsWith("pubsub.")) {
	    domain = domainName.substring(7);
	} 


	try {

            if (_adminConnection != null) {

	        searchBase = _adminConnection.getOrganizationDN(domain, null);
	    }
	} catch (AMException ame) {
            Log.printStackTrace(ame);

	    searchBase = null;
	} catch (SSOException ssoe) {
            Log.printStackTrace(ssoe);

	    throw (new RealmException(ssoe.toString()));
	}

        Log.debug("[Identity] getSearchBase(" + domainName + ")=" + searchBase);

	return (searchBase);
    }

    /**
     * Order: single-domain mode gives NMS.getName(); then the cache; then the organization's
     * domain attribute, lower-cased and cached, e.g. "Chat.Example.ORG" becomes
     * "chat.example.org". Without an admin connection the result is null.
     */
    public String getDomainName(String searchBase) throws RealmException {

        if (ignoreDomains()) {

            return (NMS.getName());
	}

	String domainName;
	synchronized (_orgToDomainMap) { domainName = (String)_orgToDomainMap.get(searchBase); }
	if (domainName != null) {

            Log.debug("[Identity] _orgToDomainMap(" + searchBase + ")=" + domainName);

	    return (domainName);
	}

	try {

            if (_adminConnection != null) {

		AMOrganization amOrg = _adminConnection.getOrganization(searchBase);
	
		domainName = amOrg.getStringAttribute(userDomainAttr);	

		// Only non-empty values are cached, so an organization without a domain falls back to
		// NMS.getName() and logs the warning again on every call.
		if (domainName != null && !domainName.equals("")) {
		    domainName = domainName.toLowerCase();
		    synchronized (_orgToDomainMap) { _orgToDomainMap.put(searchBase, domainName); }
		} else {

	    	    domainName = NMS.getName(); 

                    String errMsg = "Attention! The organization " + searchBase + " is not associated with any domain name. " +
                        "This will cause security issues in multi-domain deployments. "+
                        "Please set a domain name for this organization, using the Identity Server Administration Console.";
                    System.out.println("WARNING: "+errMsg);
	    	    Log.warning(errMsg);
		}
	    }
	} catch (SSOException ssoe) {
            Log.printStackTrace(ssoe);

	    throw (new RealmException(ssoe.toString()));
	} catch (AMException ame) {
            Log.printStackTrace(ame);

	    throw (new RealmException(ame.toString()));
	}

        Log.debug("[Identity] getDomainName(" + searchBase + ")=" + domainName);

	return (domainName);
    }

    /** This is a runtime call.
     * It is used in in-band registration, when server allows creation of new users.
     */
    public CollaborationPrincipal createUser(String uid, String password, Map attributes)
    throws RealmException {
	// Builds a map of attribute name to value set: caller attributes first, then every value of
	// the configured registration attributes, then uid and password. Each is added to any
	// same-named set already present.
	AMUser user = null;
	Map userAttributeMap = new HashMap();
	Iterator iter = attributes.keySet().iterator();
	while (iter.hasNext()) {
	    String key = (String)iter.next();
	   storeUserAttributes(key, (String)attributes.get(key), userAttributeMap);
	}
    	try {
	    // Errors while reading the registration attributes are swallowed, so registration
	    // continues with the values gathered so far.
	    NamingEnumeration e = _regisAttributes.getIDs();
	    while (e != null && e.hasMore()) {

	        String id = (String)e.next();
    	        Attribute attrs = _regisAttributes.get(id);
            	NamingEnumeration e1 = attrs.getAll();
            	while (e1 != null && e1.hasMore()) {

		    String attr = (String)e1.next();
	            storeUserAttributes(id, attr, userAttributeMap);
        	}
	    }
	} catch (Exception excep) {
	}

        storeUserAttributes(userUIDAttr, uid,  userAttributeMap);
	storeUserAttributes(userPasswordAttr, password, userAttributeMap);
	Map userMap = new HashMap();
	// createUsers takes a map keyed by uid, whose value is that user's attribute map.
	userMap.put(uid, userAttributeMap);
	Log.debug("REGIS_BASE " + _regisBase.toString());
    	try {
	    // The user is created in the registration people container with both services assigned.
	    AMPeopleContainer ampc = _adminConnection.getPeopleContainer(_regisBase.toString());
            Set services = new HashSet();
            services.add(IM_SERVICE);
            services.add(PRESENCE_SERVICE);
	    Set amUsers = ampc.createUsers(userMap, services);
	    String dn =  null;
	    // If no user comes back, dn stays null and the principal is built with a null "dn".
	    if (amUsers.size() >= 1) {
		user =((AMUser) amUsers.iterator().next());
		dn = user.getDN();
	    }
	    // The caller's map is changed in place and becomes the new principal's attribute map; the
	    // principal's domain is _regisDomain.
	    attributes.put("dn", dn);
	    attributes.put(userUIDAttr, uid);
	    return createUser(attributes, uid, _regisDomain);
	} catch (SSOException ssoe) {
    	    Log.printStackTrace(ssoe);

	    throw (new RealmException(ssoe.getMessage()));
        } catch (AMException ame) { 
    	    Log.printStackTrace(ame);

	    throw (new RealmException(ame.getMessage()));
        } catch (NamingException ne) {
    	    Log.printStackTrace(ne);

	    throw (new RealmException(ne.getMessage()));
        }
    }

    /** This is a runtime call.
     * It is used to delete a user. 
     */
    public void removeUser(String uid)
    throws RealmException {
	// A user unknown to RealmManager, or with no store entry, is logged and the method returns
	// without error; any exception from the store becomes a RealmException carrying its message.
	LocalUser user = RealmManager.getUser(uid);
	AMUser  amUser = null;
    	try {

            if (user == null) { 
		Log.info("User " + uid + " not found");
		return;
	    }
	    amUser = _adminConnection.getUser(user.getDistinguishedName()); 
	    if (amUser != null) {
            	amUser.delete(false);
	    } else {
		Log.info("AMUser " + uid + " not found");
		return;
	    }
	} catch (SSOException ssoe) {
    	    Log.printStackTrace(ssoe);

	    throw (new RealmException(ssoe.getMessage()));
	} catch (Exception ex) {
    	    Log.printStackTrace(ex);

	    throw (new RealmException(ex.getMessage()));
        }
    }

    /** This is a runtime call.
     * It is used to change user password 
     */
    public boolean changeUserPassword(String uid, String password) 
    throws RealmException {
	// The new password is wrapped in a one-value set; true is returned only after setAttributes
	// and store both complete.
	Map modifyMap = new HashMap();
	storeUserAttributes(userPasswordAttr, password,  modifyMap);
    	try {

	    LocalUser user = RealmManager.getUser(uid);
	    AMUser amUser = null;
            if (user != null) {
	    	amUser = _adminConnection.getUser(user.getDistinguishedName()); 
	    } else {
		Log.info("User " + uid + " not found");
	    }
	    // A missing user is logged and the method returns false, as it does on an exception.
	    if (amUser != null) {
                amUser.setAttributes(modifyMap);
                amUser.store();
	    } else {
		Log.info("AMUser " + uid + " not found");
		return (false);
	    }
	} catch (Exception ex) {
    	    Log.printStackTrace(ex);

	    return (false);
        }
       return (true);
    }

    /**
     * Adds value to the set under attribute, creating the set on first use; duplicates collapse,
     * e.g. storing "a" twice under cn leaves {a}, and a null value is added as an element.
     */
    private void storeUserAttributes(String attribute, String value, Map userMap) {
	Set userSet = (Set)userMap.get(attribute);
	if (userSet == null) {
	    userSet = new HashSet();
	    userSet.add(value);
	    userMap.put(attribute, userSet);
	} else {
	    userSet.add(value);
	    userMap.put(attribute, userSet);
	}
    }

    // the most recently created policy provider; a new one is created on each call
    private static PolicyProvider _policyProvider = null;
    /**
     * Each call builds a fresh IMPolicy(true); the static field keeps only the most recent one.
     */
    public PolicyProvider getPolicyProvider() {
    	_policyProvider = new IMPolicy(true);
        return _policyProvider;
    }


    /** 
     * this is for basic user creation
     */

    private LocalUser createUser(Map attrs, String defaultUid, String domain)
    throws NamingException {

	// A uid in the map wins over defaultUid, and with neither the error is logged and null
	// returned; the values here are read as single strings, not sets.
	String uid = defaultUid;

	String attr = (String)attrs.get(userUIDAttr);
	if (attr!=null) {
	    uid = attr;
	}

	if (uid == null) {

            Log.error("[Identity] Cannot find a UID attribute for user " + uid);

	    return (null);
	}

	String displayName = null;
	attr = (String)attrs.get(userDisplayAttr);
	if (attr != null) {
	    displayName = attr;
	}

	String mail = null;
	attr = (String)attrs.get(userMailAttr);
	if (attr != null) {

	    mail = attr.trim();
	}

	LocalUser u = new LocalUser(StringUtility.quoteSpecialCharacters(uid), domain, displayName, mail);
	u.setAttributes(attrs);

	return (u);
    }

    /** If this is TRUE, then the server operates in single-domain mode. LDAP_BASE and NAME properties
     *  always define the same domain. If it's FALSE, then the server operates in multiple-domain mode.
     */
    public boolean ignoreDomains() {
	// The flag is inherited from the parent realm and checked by getSearchBase and getDomainName
	// before any store lookup.
	return (_ignoreDomains);
    }

    /** Checks the validity of Registration attrs & basedn
     */
    protected boolean regisBaseValid() {
	// Reads the registration base's attributes only to prove the node exists; any exception logs
	// an error and returns false, and the finally block hands the context back in both outcomes.
	DirContext dc = null;
	try {
	    dc = ldap.getContext();
	    dc.getAttributes(_regisBase);
	} catch (Exception e) {
	    Log.error("[Identity] cannot initialize registration - registration base (iim_ldap.register.basedn: "+ _regisBase + ") does not exist as a node in LDAP");
	    return false;
	} finally {
	    ldap.recycleContext(dc);
	}
	return true;
    }

}
