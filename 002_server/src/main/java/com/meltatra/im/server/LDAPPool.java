/*
 * Builds one JNDI LDAP environment from the configuration and hands out directory contexts created
 * from it, reusing contexts that callers have returned. A caller takes a context with getContext
 * and uses it. It then passes it to recycleContext, or, when it failed, closes it and passes null.
 * The idle list is the only state changed after construction and is guarded by its own lock. save
 * turns a map of attribute values into one replace request on a borrowed context.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.StringUtility;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * A pool of JNDI contexts bound to the directory as the server's own user:
 * iim_ldap.host (host[:port]), iim_ldap.usessl, iim_ldap.binddn and iim_ldap.bindpassword.
 * Contexts are taken with getContext() and given back with recycleContext().
 */
public class LDAPPool {
    static final String BINDDN = "iim_ldap.binddn";
    static final String BINDPASSWORD = "iim_ldap.bindpassword";

    /**
     * Created lazily by getDefault under the class lock, so every caller shares one pool.
     */
    private static LDAPPool _default;

    /**
     * Filled once in the constructor and only read afterwards, so every new context uses the same
     * URL and credentials.
     */
    private Hashtable _env = new Hashtable();
    /**
     * Returned contexts wait here; taking from the front and adding at the back makes reuse
     * first-in, first-out.
     */
    private LinkedList _idle = new LinkedList();
    private String _bindDN;
    private String _bindPassword;

    public static synchronized LDAPPool getDefault() {
        if (_default == null) _default = new LDAPPool();
        return _default;
    }

    private LDAPPool() {
        ServerConfig sc = ServerConfig.getServerConfig();
        String host = sc.getSetting("iim_ldap.host", "localhost");
        boolean ssl = StringUtility.getBoolean(sc.getSetting("iim_ldap.usessl", "false"), false);
        _env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        _env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + host);
        if (ssl) _env.put(Context.SECURITY_PROTOCOL, "ssl");
        _bindDN = sc.getSetting(BINDDN, null);
        _bindPassword = sc.getSetting(BINDPASSWORD, null);
        // Without a bind DN no principal or credentials are set; with one, a missing password
        // becomes an empty string.
        if (_bindDN != null && _bindDN.length() > 0) {
            _env.put(Context.SECURITY_PRINCIPAL, _bindDN);
            _env.put(Context.SECURITY_CREDENTIALS, _bindPassword != null ? _bindPassword : "");
        }
    }

    public DirContext getContext() throws NamingException {
        synchronized (_idle) {
            // The lock is held only while taking an idle context, and a new one is created outside
            // it; nothing here limits how many contexts get created.
            if (!_idle.isEmpty()) return (DirContext) _idle.removeFirst();
        }
        Log.debug("[LDAPPool] new connection to " + _env.get(Context.PROVIDER_URL));
        return new InitialDirContext(_env);
    }

    /**
     * Null (a context that was dropped after an error) is allowed.
     */
    public void recycleContext(DirContext dc) {
        if (dc == null) return;
        synchronized (_idle) {
            _idle.addLast(dc);
        }
    }

    public void close() {
        synchronized (_idle) {
            for (Iterator i = _idle.iterator(); i.hasNext();) {
                try {
                    ((DirContext) i.next()).close();
                } catch (NamingException e) {
                }
            }
            // Contexts that are lent out at this point are not in the list and are not closed
            // here.
            _idle.clear();
        }
    }

    public String getBindDN() {
        return _bindDN;
    }

    public String getBindPassword() {
        return _bindPassword;
    }

    /**
     * Replaces the given attributes of an entry. A value is a String or a Set of values; an empty
     * Set removes the attribute.
     */
    public void save(String dn, HashMap attrs) throws Exception {
        BasicAttributes a = new BasicAttributes(true);
        for (Iterator i = attrs.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Attribute attr = new BasicAttribute((String) e.getKey());
            // A Set becomes a multi-valued attribute, and an empty Set or a null value becomes an
            // attribute with no values, which REPLACE_ATTRIBUTE removes from the entry.
            if (e.getValue() instanceof Set) {
                for (Iterator v = ((Set) e.getValue()).iterator(); v.hasNext();) attr.add(v.next());
            } else if (e.getValue() != null) {
                attr.add(e.getValue());
            }
            a.put(attr);
        }
        DirContext dc = getContext();
        try {
            dc.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, a);
        } catch (NamingException ne) {
            // The failed context is closed and nulled, so recycleContext(null) in the finally
            // block does nothing and the context never goes back to the pool.
            dc.close();
            dc = null;
            throw ne;
        } finally {
            recycleContext(dc);
        }
    }
}
