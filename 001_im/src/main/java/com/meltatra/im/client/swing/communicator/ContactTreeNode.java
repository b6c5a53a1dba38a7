/*
 * Wraps one PersonalContact as a leaf, labelled with its display name or, when that is null, with
 * getUID.
 */
package com.meltatra.im.client.swing.communicator;

import com.sun.im.service.PersonalContact;

/**
 * One contact of the list, a leaf.
 */
public class ContactTreeNode extends BaseTreeNode
{
    private PersonalContact _contact;

    public ContactTreeNode(PersonalContact contact) {
        _contact = contact;
        setUserObject(contact.getDisplayName() != null ? contact.getDisplayName() : getUID());
        setAllowsChildren(false);
    }

    public PersonalContact getContact() {
        return _contact;
    }

    /**
     * The contact's im address, or its entry id.
     */
    public String getUID() {
        String uid = _contact.getAddress("im");
        // Falls back to the entry id when there is no "im" address, so the result is null only if
        // both are.
        return (uid != null) ? uid : _contact.getEntryId();
    }

    public void reload() {
    }

    public void accept(TreeNodeVisitor visitor)
    {
        visitor.visit(this);
    }
}
