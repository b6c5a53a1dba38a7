/*
 * Shows a PersonalGroup as a node whose children are ContactTreeNode leaves for the
 * PersonalContact members returned by expand(). The constructor runs reload once, and each later
 * call rebuilds the children from a fresh expand.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.Manager;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGroup;

import java.util.Iterator;

/**
 * A server group in the contact list; its members are loaded from the server.
 */
public class LDAPGroupTreeNode extends BaseTreeNode
{
    private PersonalGroup _group;

    public LDAPGroupTreeNode(PersonalGroup group) {
        _group = group;
        setUserObject(group.getDisplayName() != null ? group.getDisplayName() : group.getEntryId());
        reload();
    }

    public void reload()
    {
        removeAllChildren();
        try {
            for (Iterator i = _group.expand().iterator(); i.hasNext(); ) {
                Object o = i.next();
                if (o instanceof PersonalContact)
                    add(new ContactTreeNode((PersonalContact) o));
            }
        } catch (Exception e) {
            // A failure is logged, and the members added before it stay as children.
            Manager.Out("LDAPGroupTreeNode.reload: " + e);
        }
    }

    public void accept(TreeNodeVisitor visitor)
    {
        visitor.visit(this);
    }
}
