/*
 * Base visitor with an empty visit overload for each tree node type; subclasses override only the
 * types they handle.
 */
package com.meltatra.im.client.swing.communicator;

public class TreeNodeVisitor
{
    public void visit(BaseTreeNode n)           {}
    public void visit(ContactTreeNode n)        {}
    public void visit(ContactFolderTreeNode n)  {}
    public void visit(LDAPGroupTreeNode n)      {}
    public void visit(ServicesFolderTreeNode n) {}
    public void visit(GatewayTreeNode n)        {}
}
