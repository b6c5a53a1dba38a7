/*
 * Describes a principal as an address plus named values. The domain, display name, server and
 * distinguished name each have a setter and a getter. Attributes and properties are reached by
 * name, as sets of values, or as a whole map.
 */
package com.sun.im.service;

import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

/**
 * A user (or, as CollaborationGroup, a group) known to the collaboration service.
 */
public interface CollaborationPrincipal {

    /** The full address, local@domain. */
    public String getUID();

    public String getEmailAddress();

    /** The local part of the address. */
    public String getName();

    public void setDomainName(String name);

    public String getDomainName();

    public void setDisplayName(String name);

    public String getDisplayName();

    public String getServer();

    public void setServer(String serverID);

    public void setAttribute(String name, Object value);

    public void setAttributes(Map attrs);

    public Map getAttributes();

    public Enumeration propertyNames();

    public Enumeration getAttributeNames();

    public void setDistinguishedName(String dn);

    public String getDistinguishedName();

    public Object getValue(String attributeName);

    /**
     * Properties take and return String while attributes take any Object; nothing here says
     * whether the two share storage.
     */
    public void setProperty(String propertyName, String value);

    public String getProperty(String propertyName);

    public Set getAttributeValues(String propertyName);

    public void setAttributeValues(String attribute, Set values);
}
