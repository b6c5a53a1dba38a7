/*
 * Wraps one PersonalGateway as a leaf, labelled with its display name or, failing that, its
 * address; reload does nothing because it has no children to rebuild.
 */
package com.meltatra.im.client.swing.communicator;

import com.sun.im.service.PersonalGateway;

/**
 * A gateway service of the server, a leaf of the services folder.
 */
public class GatewayTreeNode extends BaseTreeNode
{
    private PersonalGateway _gateway;

    public GatewayTreeNode(PersonalGateway gateway) {
        _gateway = gateway;
        setUserObject(gateway.getDisplayName() != null ? gateway.getDisplayName() : gateway.getAddress());
        setAllowsChildren(false);
    }

    public PersonalGateway getGateway() {
        return _gateway;
    }

    public void reload() {
    }

    public void accept(TreeNodeVisitor visitor)
    {
        visitor.visit(this);
    }
}
