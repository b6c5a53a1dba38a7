package com.meltatra.im.server;

import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.im.provider.SSOProvider;
import com.sun.im.service.util.StringUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.naming.ldap.LdapName;

/**
 * Single sign-on through the access manager: the "password" a client gives is the id of its
 * access manager session. The session must be valid and belong to the user; the user's
 * attributes are then read with the user's own session.
 */
public class DSAMESSOProvider implements SSOProvider {
    private SSOTokenManager _manager;
    /** verified tokens by lower-case uid */
    private Map _tokens = new HashMap();

    public void open() throws Exception {
        _manager = SSOTokenManager.getInstance();
        Log.info("[SSO] using the access manager sessions");
    }

    public boolean verify(String uid, String token, Map attrs, Set attributeNames) {
        try {
            SSOToken t = _manager.createSSOToken(token);
            if (!_manager.isValidToken(t)) {
                Log.info("[SSO] invalid session for " + uid);
                return false;
            }
            String dn = t.getPrincipal().getName();
            if (!owns(dn, uid)) {
                Log.warning("[SSO] session of " + dn + " offered for " + uid);
                return false;
            }
            if (attributeNames != null && !attributeNames.isEmpty()) {
                attrs.putAll(new AMStoreConnection(t).getUser(dn).getAttributes(attributeNames));
            }
            attrs.put("dn", dn);
            synchronized (_tokens) {
                _tokens.put(uid.toLowerCase(), t);
            }
            return true;
        } catch (Exception e) {
            Log.warning("[SSO] cannot verify the session of " + uid + ": " + e);
            return false;
        }
    }

    /**
     * Validating the session keeps it alive; false when it has ended.
     */
    public boolean refresh(String bareJid) {
        SSOToken t;
        synchronized (_tokens) {
            t = (SSOToken) _tokens.get(bareJid.toLowerCase());
            if (t == null) t = (SSOToken) _tokens.get(StringUtility.getLocalPartFromAddress(bareJid).toLowerCase());
        }
        if (t == null) return false;
        return _manager.isValidToken(t);
    }

    /**
     * The principal is a DN whose first value is the uid, or the uid itself.
     */
    private static boolean owns(String principal, String uid) throws Exception {
        String local = StringUtility.getLocalPartFromAddress(uid);
        if (principal.equalsIgnoreCase(uid) || principal.equalsIgnoreCase(local)) return true;
        if (principal.indexOf('=') < 0) return false;
        LdapName n = new LdapName(principal);
        return local.equalsIgnoreCase(n.getRdn(n.size() - 1).getValue().toString());
    }
}
