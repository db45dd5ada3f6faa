/*
 * Stand-in for the WBEM Services class org.wbemservices.wbem.cimxml.NodeTreeWalker, written from
 * its callers in this library. It hands on to the JDK's DOM traversal TreeWalker.
 */
package org.wbemservices.wbem.cimxml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Walks every node of a subtree in document order, starting at its root.
 */
public class NodeTreeWalker
{
	private final TreeWalker mWalker;

	public NodeTreeWalker(Node root)
	{
		Document document = root.getNodeType() == Node.DOCUMENT_NODE ? (Document) root : root.getOwnerDocument();
		mWalker = ((DocumentTraversal) document).createTreeWalker(root, NodeFilter.SHOW_ALL, null, false);
	}

	/** The node the walk is at: the root at first. */
	public Node getCurrentNode()
	{
		return mWalker.getCurrentNode();
	}

	/** The next node in document order inside the root's subtree, or null at its end. */
	public Node nextNode()
	{
		return mWalker.nextNode();
	}
}
