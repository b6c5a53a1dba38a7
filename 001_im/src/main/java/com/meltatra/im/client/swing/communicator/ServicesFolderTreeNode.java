/*
 * Represents the services folder in the contact tree. Its children are the superclass's folder
 * contents plus one GatewayTreeNode for each gateway from BuddyListManager, sorted together.
 * RootTreeNode recognises this folder by matching a buddy-list group name against
 * NAME_SERVICES_FOLDER.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.PersonalGateway;
import com.sun.im.service.util.StringUtility;

public class ServicesFolderTreeNode extends ContactFolderTreeNode
{
	private static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.manager.manager");
	/**
	 * Read once when the class loads; a buddy-list group with exactly this name is treated as the
	 * services folder.
	 */
	public static final String NAME_SERVICES_FOLDER = bundle.getString("services_folder_name");

   /**
    * Constructor for the default services folder
    */
    public ServicesFolderTreeNode() {
            super(NAME_SERVICES_FOLDER);
    }
	
    /**
     * reload the children of this node by 
     * reloading gateways as leaf nodes under it
     */
    public void reload()
    {
        super.reload();
        PersonalGateway[] gtws = BuddyListManager.getGateways();
        if (gtws != null && gtws.length > 0) {
            int count = getChildCount();
            // For 2 existing children and 3 gateways, the array has 5 slots: the children fill
            // 0–1, and i continues so the gateways fill 2–4.
            BaseTreeNode[] nodes = new BaseTreeNode[count+gtws.length];
            int i;
            for (i=0; i<count; i++) {
                nodes[i] = (BaseTreeNode) getChildAt(i);
            }
            for (int j=0; j<gtws.length; j++) {
                nodes[i++] = new GatewayTreeNode(gtws[j]);
            }
            StringUtility.sort(nodes);
            // Children are re-added in sorted order. With no gateways, this block is skipped and
            // the superclass order stays.
            removeAllChildren();
            for (int j=0; j<nodes.length; j++) {
                add(nodes[j]);
            }
        }
    }

    /**
     * Accepts visitor
     */
    public void accept(TreeNodeVisitor visitor)
    {
        // Calls the visit(ServicesFolderTreeNode) overload, so a visitor can handle this folder
        // apart from ordinary contact folders.
        visitor.visit(this);
    }
}
