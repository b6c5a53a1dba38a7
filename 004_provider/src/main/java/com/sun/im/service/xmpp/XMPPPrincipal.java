/*
 * Represents a user by an address string and keeps everything else in one map from attribute name
 * to a set of values. The constructor stores the address's part before '@' as the "uid" property.
 * setProperty and setAttribute replace an attribute with a one-element set, while setAttributes
 * and setAttributeValues store whatever they are given. Reads go through getAttributeValues, which
 * wraps a non-set value, so getProperty works for either kind.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationPrincipal;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A user as the client sees it: its address "node@domain" is the uid, and principals with the
 * same uid are equal. Attributes hold sets of values; a property is an attribute's first value.
 */
public class XMPPPrincipal implements CollaborationPrincipal {

    protected String _uid;
    protected String _displayName;
    private String _server;
    /**
     * Returned as is by getAttributes, so callers that change that map change the principal.
     */
    private Map _attributes = new HashMap();

    public XMPPPrincipal(String uid, String displayName) {
        _uid = uid;
        _displayName = displayName;
        int at = uid.indexOf('@');
        setProperty("uid", at >= 0 ? uid.substring(0, at) : uid);
    }

    public String getUID() {
        return _uid;
    }

    public String getEmailAddress() {
        return getProperty("mail");
    }

    public String getName() {
        int at = _uid.indexOf('@');
        return at >= 0 ? _uid.substring(0, at) : _uid;
    }

    public void setDomainName(String name) {
        _uid = getName() + "@" + name;
    }

    public String getDomainName() {
        int at = _uid.indexOf('@');
        int slash = _uid.indexOf('/');
        if (at >= 0) return slash > at ? _uid.substring(at + 1, slash) : _uid.substring(at + 1);
        return slash >= 0 ? _uid.substring(0, slash) : _uid;
    }

    public void setDisplayName(String name) {
        _displayName = name;
    }

    public String getDisplayName() {
        return (_displayName != null && _displayName.length() > 0) ? _displayName : getName();
    }

    public String getServer() {
        return _server != null ? _server : getDomainName();
    }

    public void setServer(String serverID) {
        _server = serverID;
    }

    public void setAttribute(String name, Object value) {
        Set s = new HashSet();
        s.add(value);
        _attributes.put(name, s);
    }

    public void setAttributes(Map attrs) {
        _attributes.putAll(attrs);
    }

    public Map getAttributes() {
        return _attributes;
    }

    public Enumeration propertyNames() {
        return Collections.enumeration(_attributes.keySet());
    }

    public Enumeration getAttributeNames() {
        return propertyNames();
    }

    public void setDistinguishedName(String dn) {
        setProperty("dn", dn);
    }

    public String getDistinguishedName() {
        return getProperty("dn");
    }

    public Object getValue(String attributeName) {
        return getProperty(attributeName);
    }

    public void setProperty(String propertyName, String value) {
        setAttribute(propertyName, value);
    }

    public String getProperty(String propertyName) {
        Set s = getAttributeValues(propertyName);
        // With several values in a HashSet, which one comes first is unspecified; a non-string
        // value is turned into text by String.valueOf.
        return (s == null || s.isEmpty()) ? null : String.valueOf(s.iterator().next());
    }

    public Set getAttributeValues(String propertyName) {
        Object o = _attributes.get(propertyName);
        if (o == null || o instanceof Set) return (Set)o;
        return Collections.singleton(o);
    }

    public void setAttributeValues(String attribute, Set values) {
        _attributes.put(attribute, values);
    }

    public boolean equals(Object o) {
        // Compares case-insensitively with any CollaborationPrincipal's uid; hashCode lowercases
        // to match, so equal principals hash alike.
        return (o instanceof CollaborationPrincipal) && _uid.equalsIgnoreCase(((CollaborationPrincipal)o).getUID());
    }

    public int hashCode() {
        return _uid.toLowerCase().hashCode();
    }

    public String toString() {
        return getDisplayName();
    }
}
