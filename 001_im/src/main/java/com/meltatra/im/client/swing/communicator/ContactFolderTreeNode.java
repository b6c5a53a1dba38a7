/*
 * Builds one folder of the contact tree from the personal store. reload asks the store session for
 * "contact" and "group" entries and keeps those whose groups name this folder. Groups become
 * LDAPGroupTreeNode and other contacts become ContactTreeNode, and then the members of a server
 * group named by the folder itself are added. The nodes are sorted with StringUtility.sort and
 * only then attached.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.Manager;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.util.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A group of the contact list. Its children are the contacts (and server groups) filed in it;
 * entries filed nowhere go into the dummy folder.
 */
public class ContactFolderTreeNode extends BaseTreeNode
{
    /**
     * Folder name and user object; it is compared with each group's entry id and display name.
     */
    private String _name;

    public ContactFolderTreeNode(String groupName) {
        _name = groupName;
        setUserObject(groupName);
        reload();
    }

    public String getName() {
        return _name;
    }

    public void reload()
    {
        // Clearing first lets reload rebuild the folder instead of appending duplicates.
        removeAllChildren();
        ArrayList nodes = new ArrayList();
        boolean dummy = _name.equals(BuddyListManager.getDummyFolderName());
        String[] types = { "contact", "group" };
        for (int t = 0; t < types.length; t++) {
            // Each type has its own try, so a failure listing contacts still lets groups be read,
            // and the reverse.
            try {
                Collection c = Manager._personalStoreSession.getEntries(types[t]);
                for (Iterator i = c.iterator(); i.hasNext(); ) {
                    PersonalStoreEntry e = (PersonalStoreEntry) i.next();
                    // Non-PersonalContact entries are skipped, so a group entry gets a node only
                    // if it is also a PersonalContact.
                    if (!(e instanceof PersonalContact) || !isFiledHere((PersonalContact) e, dummy))
                        continue;
                    if (e instanceof PersonalGroup)
                        nodes.add(new LDAPGroupTreeNode((PersonalGroup) e));
                    else
                        nodes.add(new ContactTreeNode((PersonalContact) e));
                }
            } catch (Exception ex) {
                Manager.Out("ContactFolderTreeNode.reload: " + ex);
            }
        }
        addServerGroupMembers(nodes);
        BaseTreeNode[] sorted = (BaseTreeNode[]) nodes.toArray(new BaseTreeNode[nodes.size()]);
        StringUtility.sort(sorted);
        for (int i = 0; i < sorted.length; i++)
            add(sorted[i]);
    }

    /**
     * A folder named domain/DN is a server group: its members are listed too.
     */
    private void addServerGroupMembers(ArrayList nodes) {
        // "example.com/cn=staff" gives 11 and continues, while "staff" (-1) or "/cn=staff" (0)
        // return at once.
        if (_name.indexOf('/') <= 0)
            return;
        try {
            PersonalGroup g = (PersonalGroup) Manager._personalStoreSession.getEntry("group", _name);
            // A null group yields a null iterator, which ends the loop at once. Expanded members
            // that are not PersonalContact are dropped.
            for (Iterator i = (g == null) ? null : g.expand().iterator(); i != null && i.hasNext(); ) {
                Object o = i.next();
                if (o instanceof PersonalContact)
                    nodes.add(new ContactTreeNode((PersonalContact) o));
            }
        } catch (Exception ex) {
            Manager.Out("ContactFolderTreeNode.reload: " + ex);
        }
    }

    private boolean isFiledHere(PersonalContact c, boolean dummy) {
        Collection groups = c.getGroups();
        // A contact with no groups belongs only to the dummy folder.
        if (groups == null || groups.isEmpty())
            return dummy;
        for (Iterator i = groups.iterator(); i.hasNext(); ) {
            PersonalGroup g = (PersonalGroup) i.next();
            if (_name.equals(g.getEntryId()) || _name.equals(g.getDisplayName()))
                return true;
        }
        return false;
    }

    public void accept(TreeNodeVisitor visitor)
    {
        visitor.visit(this);
    }
}
