package com.meltatra.im.server;

import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.xmpp.JIDUtil;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.jabberstudio.jso.JID;

public class IMPrincipal implements CollaborationPrincipal {
    private String               uid;

    JID                    _jid;

    String        emailAddress   = null;
    Random               _random        = new Random(
                                            new Random().nextLong());

    private String               domain;

    private String               displayName;

    private String               server;

    private Properties    attributes     = new Properties();

    private static final String PROP_DN         = "dn";

    /**
     * constructor
     * 
     * @param userHandle
     * @param domainName
     */
    public IMPrincipal(String userHandle, String domainName) {
        this(userHandle, domainName, null,
                null, null);
    }

    /**
     * constructor
     * 
     * @param userHandle
     * @param domainName
     * @param displayName
     */
    public IMPrincipal(String userHandle, String domainName,
            String displayName) {
        this(userHandle, domainName, null, displayName,
                null);
    }

    /**
     * constructor
     * 
     * @param uid
     * @param domainName
     * @param dn
     * @param displayName
     */
    public IMPrincipal(String uid, String domainName, String dn,
            String displayName) {
        this(uid, domainName, dn, displayName, null);
    }

    /**
     * constructor
     * 
     * @param uid
     * @param domainName
     * @param dn
     * @param displayName
     * @param emailAddress
     */
    public IMPrincipal(String uid, String domainName, String dn,
            String displayName, String emailAddress) {
        this.emailAddress = emailAddress;
        this.domain = (domainName != null && domainName.length() > 0) ? domainName
                : NMS.getName();
        this.displayName = displayName;
        String handle = (uid != null) ? StringUtility
                .getLocalPartFromAddress(uid) : null;
        this._jid = JIDUtil.encodedJID(handle, this.domain, dn);
        this.uid = JIDUtil.decodedJID(_jid);
        if (dn != null)
            setDistinguishedName(dn);
        Log.debug("[IMPrincipal] created " + this.uid);
    }

    /**
     * @return the uid
     */
    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public String getEmailAddress() {
        return this.emailAddress;
    }

    /**
     * @return the name
     */
    @Override
    public String getName() {
        return JIDUtil.decodedNode(_jid);
    }

    /**
     * set domain name
     * 
     * @param domain
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * set domain name
     * 
     * @param name
     */
    @Override
    public void setDomainName(String name) {
        this.domain = name;
    }

    /**
     * get domain name
     * 
     * @return domain name
     */
    @Override
    public String getDomainName() {
        return this.domain;
    }

    /**
     * Sets the display name of this principal.
     * 
     * @param name
     */
    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    /**
     * Returns the display name of this principal.
     * 
     * @return the display name of this principal
     */
    @Override
    public String getDisplayName() {
        return displayName != null ? displayName : getName();
    }

    /**
     * Returns identifier of the server, this principal is hosted on The server
     * must be also known by an appropriate service.
     * 
     * @return the server identifier
     */
    @Override
    public String getServer() {
        return server;
    }

    /**
     * Sets the server, this principal is currently hosted on
     * 
     * @param serverID -
     *            a String value containing the server identifier. The server
     *            must be also known by an appropriate service.
     */
    @Override
    public void setServer(String serverID) {
        this.server = serverID;
    }

    /**
     * Sets a particular attribute of this principal. An attribute has a name
     * and a value
     * 
     * @param name
     *            the name of the attribute
     * @param value
     *            the value of the attribute
     */
    @Override
    public void setAttribute(String name, Object value) {
        if (attributes == null) {
            attributes = new Properties();
        }
        attributes.put(name, value);
    }

    /**
     * Set this user's attributes
     * 
     * @param attrs
     *            - Map containing this user's attributes
     */
    @Override
    public void setAttributes(Map attrs) {
        if (attrs instanceof Properties) {
            // No need to copy
            attributes = (Properties) attrs;
            return;
        }
        if (attributes == null) {
            attributes = new Properties();
        }
        attributes.putAll(attrs);
    }

    /**
     * Returns attributes that are associated with this principal,
     * implementation should be registered.
     * 
     * @return the registered attributes
     */
    @Override
    public Map getAttributes() {
        return attributes;
    }

    /**
     * return collection of attribute names that have been set on the receiver.
     * 
     * @return collection of attributes
     */
    @Override
    public Enumeration propertyNames() {
        return getAttributeNames();
    }

    /**
     * return collection of attribute names that have been set.
     * 
     * @return collection of attributes
     */
    @Override
    public Enumeration getAttributeNames() {
        if (attributes == null) {
            return null;
        }
        return attributes.propertyNames();
    }

    /**
     * Set distinguished name
     * 
     * @param dn
     *            distinguished name
     */
    @Override
    public void setDistinguishedName(String dn) {
        attributes.put(PROP_DN, dn);
    }

    /**
     * Get distinguished name
     * 
     * @return distinguished name
     */
    @Override
    public String getDistinguishedName() {
        return (String) attributes.get(PROP_DN);
    }

    /**
     * test if this object is equal to other object by comparing name and domain
     * name
     * 
     * @param o
     * @return is equal
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CollaborationPrincipal) {
            CollaborationPrincipal p = (CollaborationPrincipal) o;
            return getName().equals(p.getName())
                    && getDomainName().equalsIgnoreCase(p.getDomainName());
        }
        return false;
    }

    /**
     * hash code consistent with equals, based on the name
     * 
     * @return hash code
     */
    @Override
    public int hashCode() {
        String name = getName();
        return (name != null) ? name.hashCode() : 0;
    }

    /**
     * Return an Object containing the named attribute.
     * 
     * @param attributeName
     *            the name of the attribute to be returned
     * @return the attribute or null if it does not exist
     */
    @Override
    public Object getValue(String attributeName) {
        if (attributes == null)
            return null;
        return attributes.get(attributeName);
    }

    /**
     * setProperty of the property
     * 
     * @param propertyName
     * 
     */
    @Override
    public void setProperty(String propertyName, String value) {
        attributes.put(propertyName, value);
    }

    /**
     * Return the User profile attribute
     * 
     * @param propertyName
     *            name of the attribute to be retrieved
     */
    @Override
    public String getProperty(String propertyName) {
        if (attributes == null) {
            return null;
        }
        String val = null;
        Object o = attributes.get(propertyName);
        if (o instanceof Set) {
            Set s = (Set) o;
            if (s == null || s.isEmpty())
                val = null;
            else
                val = (String) s.iterator().next();
        } else
            val = (String) o;
        return val;
    }

    /**
     * Return the set of values for an attribute
     * 
     * @param propertyName
     *            name of the attribute
     * @return Set containing the values of the attributes
     */
    @Override
    public Set getAttributeValues(String propertyName) {
        if (attributes == null) {
            return null;
        }
        Set val = null;
        Object o = attributes.get(propertyName);
        if (o instanceof String) {
            val = new HashSet();
            val.add(o);
        } else
            val = (Set) o;
        return val;
    }

    /**
     * Return the IM User JID
     * 
     */
    public JID getJID() {
        return _jid;
    }

    /**
     * Sets a particular attribute values for this principal.
     * 
     * @param attribute
     *            the name of the attribute
     * @param values
     *            the values of the attribute
     */
    @Override
    public void setAttributeValues(String attribute, Set values) {
        if (attributes == null) {
            attributes = new Properties();
        }
        attributes.put(attribute, values);
    }
}
