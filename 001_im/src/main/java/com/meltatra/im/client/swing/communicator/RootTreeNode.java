package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.BuddyListManager;
import com.sun.im.service.PersonalGateway;
import com.sun.im.service.util.StringUtility;

import java.util.ArrayList;

import javax.swing.JTree;

/**
 * Root of the contact tree. Its children are the buddy list groups, sorted by name.
 */
public class RootTreeNode extends BaseTreeNode
{
    private boolean _onlyContacts = false;

    /**
     * Constructor
     */
    public RootTreeNode(JTree tree) {
        this(tree, false);
    }

    /**
     * Constructor
     */
    public RootTreeNode(JTree tree, boolean onlyContacts) {
        _onlyContacts = onlyContacts;
        reload();
    }

    /**
     * Rebuilds all children from the current buddy list groups. The dummy folder is shown only
     * when it has members.
     */
    public void reload()
    {
        removeAllChildren();
        String[] buddyListGroups = BuddyListManager.getBuddyListGroups();
        ArrayList nodes = new ArrayList();
        boolean createServiceFolder = false;
        for (int i=0; i<buddyListGroups.length; i++) {
            boolean showFolder = true;
            // Only show dummy folder if it has contacts
            if (BuddyListManager.getDummyFolderName().equals(buddyListGroups[i])) {
                if (BuddyListManager.getGroupMemberCount(buddyListGroups[i]) == 0) {
                    showFolder = false;
                }
            }

            if (showFolder) {
                // The services group is added after the loop, as a ServicesFolderTreeNode. With
                // onlyContacts set, a group of that name is instead added as a plain contact
                // folder.
                if (!_onlyContacts && ServicesFolderTreeNode.NAME_SERVICES_FOLDER.equals(buddyListGroups[i])) {
                    createServiceFolder = true;     // default services folder found, will process the folder later
                } else {
                    nodes.add(new ContactFolderTreeNode(buddyListGroups[i]));
                }
            }
        }

        // Even without a services group, any gateway makes the services folder appear.
        if (!createServiceFolder && !_onlyContacts) {
            // check to see if we need to add a default service folder
            // if we have any gateways, then we want to show the default folder
            PersonalGateway[] gtws = BuddyListManager.getGateways();
            if (gtws != null && gtws.length > 0) {
                createServiceFolder = true;
            }
        }
        if (createServiceFolder) {
            nodes.add(new ServicesFolderTreeNode());
        }

        // Sorting after combining puts the services folder among the other folders by name, not
        // last.
        BaseTreeNode[] combinedNodes = (BaseTreeNode[]) nodes.toArray(new BaseTreeNode[nodes.size()]);
        StringUtility.sort(combinedNodes);
        for (int i=0; i<combinedNodes.length; i++)
            add(combinedNodes[i]);
    }
}
