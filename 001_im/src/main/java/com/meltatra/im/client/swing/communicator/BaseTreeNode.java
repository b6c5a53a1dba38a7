package com.meltatra.im.client.swing.communicator;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the contact tree. It sorts and shows by its name (the user object).
 */
public abstract class BaseTreeNode extends DefaultMutableTreeNode
{
    public BaseTreeNode() {
    }

    /**
     * Rebuilds the children from the stored data.
     */
    public abstract void reload();

    public void accept(TreeNodeVisitor visitor)
    {
        visitor.visit(this);
    }
}
