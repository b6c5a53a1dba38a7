package com.meltatra.im.server;

import com.sun.im.service.CollaborationGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A group of the realm. Its id (the group name, or the entry DN in LDAP) is kept as the
 * distinguished name, so the group's JID is "domain/id" with no node. A dynamic group has an
 * LDAP filter and search base instead of a fixed member list.
 */
public class NMSGroup extends IMPrincipal implements CollaborationGroup {
    private ArrayList _members = new ArrayList();
    private String _filter;
    private String _scope;

    public NMSGroup(String uid, String domain, String displayName) {
        super(null, domain, uid, displayName);
    }

    public NMSGroup(String name, String domain, String displayName, String filter, String scope) {
        this(name, domain, displayName);
        _filter = filter;
        _scope = scope;
    }

    /**
     * The group id; the JID has no node to take it from.
     */
    public String getName() {
        return getDistinguishedName();
    }

    public synchronized IMPrincipal[] getMembers() {
        return (IMPrincipal[]) _members.toArray(new IMPrincipal[_members.size()]);
    }

    /**
     * Replaces the member list; null empties it.
     */
    public synchronized void update(IMPrincipal[] members) {
        _members.clear();
        if (members != null) {
            for (int i = 0; i < members.length; i++) {
                if (members[i] != null) _members.add(members[i]);
            }
        }
    }

    public synchronized void addMember(LocalUser u) {
        if (!_members.contains(u)) _members.add(u);
    }

    public synchronized boolean hasMember(LocalUser u) {
        return _members.contains(u);
    }

    /**
     * Removes the member with this uid, given as a local name or a full address.
     */
    public synchronized void removeMember(String uid) {
        for (Iterator i = _members.iterator(); i.hasNext();) {
            IMPrincipal p = (IMPrincipal) i.next();
            if (uid.equals(p.getName()) || uid.equals(p.getUID())) i.remove();
        }
    }

    public boolean isDynamic() {
        return _filter != null;
    }

    public String getFilter() {
        return _filter;
    }

    public String getScope() {
        return _scope;
    }
}
