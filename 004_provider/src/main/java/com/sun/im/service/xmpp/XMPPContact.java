/*
 * Holds one roster entry as a contact whose single uid serves as its entry id and as every address
 * type. Its groups are kept as group entry ids in _groups and looked up through the store when
 * read. Each change to group membership is saved at once through the store, and removal goes
 * through the same saveContact call with true as its second argument.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A roster item: its entry id and every address is the contact's uid; its groups are the
 * roster groups it is in.
 */
class XMPPContact extends XMPPPrincipal implements PersonalContact {

    private final XMPPPersonalStoreService _store;
    final List _groups = new ArrayList();
    String _subscription;

    XMPPContact(XMPPPersonalStoreService store, String uid, String name) {
        super(uid, name);
        _store = store;
    }

    public String getEntryId() {
        return _uid;
    }

    public String getAddress(String type) {
        return _uid;
    }

    public void setAddress(String type, String address) throws CollaborationException {
        // Every type replaces the uid, so the entry id and all addresses change together.
        _uid = address;
    }

    public Collection getGroups() {
        List l = new ArrayList();
        // Each call builds a new list by looking up each stored id in the store.
        for (Iterator i = _groups.iterator(); i.hasNext(); ) l.add(_store.group((String)i.next()));
        return l;
    }

    public void addToGroup(PersonalGroup group) throws CollaborationException {
        // The duplicate check keeps each group id at most once.
        if (!_groups.contains(group.getEntryId())) _groups.add(group.getEntryId());
        save();
    }

    public void removeFromGroup(PersonalGroup group) throws CollaborationException {
        _groups.remove(group.getEntryId());
        save();
    }

    public void save() throws CollaborationException {
        _store.saveContact(this, false);
    }

    public void remove() throws CollaborationException {
        _store.saveContact(this, true);
    }
}
