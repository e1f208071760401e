/*
 * Static helpers that navigate, copy and walk trees whose structure is reached only through a
 * TreeAdapter, so any node type can be used. Parent links drive the root lookup, path building,
 * ancestry test and common-ancestor search. Child and sibling links give pre-order stepping
 * forward and back. Copying and visiting pick how to reach children from the adapter: by index, by
 * sibling link, or by enumeration. Traversals and visits stop early when a callback or visitor
 * throws ReturnFromTraversalException, whose result is then returned; otherwise they return null.
 */
package de.selsaren.lib.tree;

import de.selsaren.lib.log.Logger;
import de.selsaren.lib.util.Visitor;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

public class TreeUtil {
	
	/**
	 * Shared by every method: level 3 reports self-parented or null nodes, level 7 traces calls,
	 * and argument values are added to traces only at level 8 or above.
	 */
	private static final Logger logger = new Logger("de.selsaren.lib.tree.TreeUtil");
	
	/**
	 * Recurses once per ancestor, so for a chain A <- B <- C, getRoot(C) makes three parent
	 * lookups and returns A.
	 */
	public static Object getRoot(TreeAdapter adapter, Object node) {
		Object parent = adapter.getParentNode(node);
		if(parent == null) { return node; }
		else { return getRoot(adapter, parent); }
	}
	
	/**
	 * Uses two passes: it first counts depth by climbing parents, then fills the array from the
	 * end so index 0 holds the root and the last index holds node; for C under B under A, depth is
	 * 3 and the result is [A, B, C].
	 */
	public static Object[] getPath(TreeAdapter adapter, Object node) {
		Object n = node;
		int depth = 1;

		while(adapter.getParentNode(n) != null) {
			// A node reported as its own parent is logged and ends the count there.
			if(adapter.getParentNode(n) != n) {
				n = adapter.getParentNode(n);
				depth++;
				continue;
			} else {
				if(logger.level >= 3) {
					logger.log(3, "getPath(TreeAdapter,Object)", "Node refers to itself:"+n);
				}
				break;
			}			
		}
		// The second pass restarts at node and takes exactly depth entries walking upward.
		n = node;
		Object[] ret = new Object[depth];
		for(int i = depth-1; i >= 0; i--) {
			ret[i] = n;
			n = adapter.getParentNode(n);
		}
		return ret;
	}

	/**
	 * Gives the path from ancestor down to node, both included, or null when ancestor is not on
	 * node's parent chain. For A <- B <- C with ancestor A, depth reaches 3 and the result is [A,
	 * B, C]. When node equals ancestor, the result is [node].
	 */
	public static Object[] getPath(TreeAdapter adapter, Object node, Object ancestor) {
		Object n = node;
		int depth = 1;

		while(n != null && n != ancestor) {
			if(adapter.getParentNode(n) != n) {
				n = adapter.getParentNode(n);
				depth++;
				continue;
			} else {
				if(logger.level >= 3) {
					logger.log(3, "getPath(TreeAdapter,Object)", "Node refers to itself:"+n);
				}
				break;
			}			
		}
		// Climbing past the top without meeting ancestor leaves n null.
		if(n == null) { return null; }
		
		n = node;
		Object[] ret = new Object[depth];
		for(int i = depth-1; i >= 0; i--) {
			ret[i] = n;
			n = adapter.getParentNode(n);
		}
		return ret;
	}	
	
	/**
	 * Gives the pre-order successor: the first child if there is one, otherwise the next sibling
	 * of node or of its nearest ancestor that has one. For A with children B(C) and D, the
	 * successor of C is D. Returns null after the last node.
	 */
	public static Object getFollowingNode(TreeAdapter adapter, Object node) {
		if(logger.level >= 7) {
			logger.log(7, "getFollowingNode(TreeAdapter,Object)", logger.level < 8 ? "" : "adapter: "+adapter+", "+"node: "+node);
		}

		if(adapter.getChildCount(node) > 0) {
			return adapter.getFirstChildNode(node);
		}
		
		Object n = node;
		while(n != null) {
			Object sibling = adapter.getNextSibling(n);
			if(sibling != null) { return sibling; }
			n = adapter.getParentNode(n);
		}
		
		return null;
	}
	
	/**
	 * Gives the pre-order predecessor: the deepest last descendant of the previous sibling, or the
	 * parent when there is no previous sibling; for a root this is whatever the adapter gives as
	 * its parent.
	 */
	public static Object getPrecedingNode(TreeAdapter adapter, Object node) {
		if(logger.level >= 7) {
			logger.log(7, "getPrecedingNode(TreeAdapter,Object)", logger.level < 8 ? "" : "adapter: "+adapter+", "+"node: "+node);
		}
	
		Object n = adapter.getPreviousSibling(node);
		
		if(n == null) { return adapter.getParentNode(node); }
		else { return getLastDescendant(adapter, n); }
	}		
	
	/**
	 * Climbing stops at root, so nothing outside root's subtree is returned; null once that
	 * subtree is exhausted, including when root itself is a leaf.
	 */
	public static Object getFollowingNode(TreeAdapter adapter, Object node, Object root) {
		if(logger.level >= 7) {
			logger.log(7, "getFollowingNode(TreeAdapter,Object)", logger.level < 8 ? "" : "adapter: "+adapter+", "+"node: "+node);
		}

		if(adapter.getChildCount(node) > 0) {
			return adapter.getFirstChildNode(node);
		}
		
		Object n = node;
		while(n != null && n != root) {
			Object sibling = adapter.getNextSibling(n);
			if(sibling != null) { return sibling; }
			n = adapter.getParentNode(n);
		}
		
		return null;
	}
	
	public static Object getPrecedingNode(TreeAdapter adapter, Object node, Object root) {
		if(logger.level >= 7) {
			logger.log(7, "getPrecedingNode(TreeAdapter,Object)", logger.level < 8 ? "" : "adapter: "+adapter+", "+"node: "+node);
		}
		
		// Stops at the bound so root's parent is never returned.
		if(node == root) { return null; }
		
		Object n = adapter.getPreviousSibling(node);
		
		if(n == null) { return adapter.getParentNode(node); }
		else { return getLastDescendant(adapter, n); }
	}	
	
	/**
	 * Follows last-child links down until a node has none; a leaf returns itself.
	 */
	public static Object getLastDescendant(TreeAdapter adapter, Object node) {
		if(logger.level >= 7) {
			logger.log(7, "getLastDescendant(TreeAdapter,Object)", logger.level < 8 ? "" : "adapter: "+adapter+", "+"node: "+node);
		}

		Object lastChild = adapter.getLastChildNode(node);
		if(lastChild == null) { return node; }

		return getLastDescendant(adapter, lastChild);
	}	

	/**
	 * The check starts at node itself, so a node counts as descending from itself.
	 */
	public static boolean isDescendingFrom(TreeAdapter adapter, Object node, Object root) {
		if(logger.level >= 7) {
			logger.log(7, "isDescendingFrom(TreeAdapter,Object,Object)", logger.level < 8 ? "" : "adapter: "+adapter+", "+"node: "+node+", "+"root: "+root);
		}
		
		Object n = node;
		while(n != null) {
			if(n == root) { return true; }
			n = adapter.getParentNode(n);
		}
		
		return false;
	}
	
	/**
	 * Compares both root-to-node paths from index 0 while entries are identical; the last match is
	 * the deepest shared ancestor. Paths [A, B, C] and [A, B, D] match at 0 and 1, so l stops at 2
	 * and B is returned. Nodes in different trees give l == 0 and null; if one node is an ancestor
	 * of the other, that node is returned.
	 */
	public static Object getCommonAncestor(TreeAdapter adapter, Object left, Object right) {
		if(logger.level >= 7) {
			Logger.Builder b = logger.build("getCommonAncestor(TreeAdapter,Object,Object)");
			// Arguments are appended to the message only at level 8.
			b = logger.level < 8 ? b : b.add("adapter: ").add(adapter).add(", left: ").add(left).add(", right: ").add(right);
			b.log(7);
		}
		
		Object[] leftPath = getPath(adapter, left);
		Object[] rightPath = getPath(adapter, right);		
		
		int l;
		for(l = 0; l < leftPath.length && l < rightPath.length; l++) {
			if(leftPath[l] != rightPath[l]) { break; }
		}
		
		if(l == 0) { return null; }
		else { return leftPath[l-1]; }
	}
	
	/**
	 * Clones node through the adapter, then recursively copies each child in source order and
	 * attaches the copy. The way children are read is chosen by isIndexBased first, then
	 * isLinkBased, else enumeration. Recursion depth equals the height of the subtree.
	 */
	public static Object copyTree(MutableTreeAdapter adapter, Object node) {
		Object clone = adapter.cloneNode(node);
		
		if(adapter.isIndexBased()) {
			int childCount = adapter.getChildCount(node);
			for(int i = 0; i < childCount; i++) {
				Object child = copyTree(adapter, adapter.getChildNode(node, i));
				// Both calls are made so the clone's child list and the copy's parent link each
				// point into the new tree, not the source.
				adapter.addNode(clone, child);
				adapter.setParentNode(child, clone);
			}
		} else if(adapter.isLinkBased()) {
			for(Object child = adapter.getFirstChildNode(node); child != null; child = adapter.getNextSibling(child)) {
				Object copy = copyTree(adapter, child);
				adapter.addNode(clone, copy);
				adapter.setParentNode(copy, clone);
			}			
		} else {
			for(Enumeration e = adapter.enumerateChildren(node); e.hasMoreElements(); ) {
				Object child = copyTree(adapter, e.nextElement());
				adapter.addNode(clone, child);
				adapter.setParentNode(child, clone);
			}
		}		

		return clone;	
	}

	/**
	 * Walks node's subtree with an IndexTraversal; returns null if the walk completes, or the
	 * result the callback carried in a ReturnFromTraversalException.
	 */
	public static Object traverse(TreeAdapter adapter, Object node, TraversalCallback callback) {
		if(logger.level >= 7) {
			logger.log(7, "traverse(TreeAdapter,Object,Callback)", logger.level < 8 ? "" : "adapter: "+adapter+", "+"node: "+node+", "+"callback: "+callback);
		}	
		
		try {
			new IndexTraversal(adapter, node).traverse(callback);		
			return null;
		} catch(ReturnFromTraversalException e) {
			return e.getResult();
		}
	}

	public static Object traverseFrom(TreeAdapter adapter, Object node, Object start, TraversalCallback callback) {
		if(logger.level >= 7) {
			logger.log(7, "traverseFrom(TreeAdapter,Object,Object,Callback)", logger.level < 8 ? "" : "adapter: "+adapter+", "+"node: "+node+", "+"start: "+start+", "+"callback: "+callback);
		}	
		
		// Builds the path from node down to start; if start is not under node, nothing is
		// traversed.
		Object[] path = TreeUtil.getPath(adapter, start, node);
		if(path == null) { return null; }
		
		try {
			new IndexTraversal(adapter, node).traverseFrom(callback, path);		
			return null;
		} catch(ReturnFromTraversalException e) {
			return e.getResult();
		}
	}
	
	/**
	 * Runs a pre-order visit from start, reaching children the same way copyTree chooses; each
	 * node is handed to the visitor through Visitor.visit.
	 */
	public static Object visitTree(TreeAdapter adapter, Object visitor, Object start) {
		if(logger.level >= 7) {
			logger.log(7, "visitTree(TreeAdapter,Object,Object)", logger.level < 8 ? "" : "adapter: "+adapter+", "+"visitor: "+visitor+", "+"node: "+start);
		}
		
		try {
			if(adapter.isIndexBased()) { visitByIndex(adapter, visitor, start); }
			else if(adapter.isLinkBased()) { visitByLink(adapter, visitor, start); }
			else { visitByEnumeration(adapter, visitor, start); }
			return null;
		} catch(ReturnFromTraversalException e) {
			return e.getResult();
		}
	}
	
	private static void visitByIndex(TreeAdapter adapter, Object visitor, Object node) {
		if(logger.level >= 7) {
			logger.log(7, "visitByIndex(TreeAdapter,Object,Object)", logger.level < 8 ? "" : "adapter: "+adapter+", "+"visitor: "+visitor+", "+"node: "+node);
		}

		// A null node is logged and skipped, not visited.
		if(node == null) {
			if(logger.level >= 3) {
				logger.log(3, "visitByIndex(TreeAdapter,Object,Object)", "Null node");
			}
			return;
		}

		try {
			Visitor.visit(visitor, node);
		} catch(NoSuchMethodException e) {
			if(logger.level >= 1) {
				logger.log("visitByIndex(TreeAdapter,Object,Object)", e);
			}
		} catch(InvocationTargetException e) {
			// The reflective call wraps whatever the visitor throws. ReturnFromTraversalException
			// is unwrapped and rethrown so it unwinds to visitTree as an early stop; other
			// exceptions are only logged.
			if(e.getTargetException() instanceof ReturnFromTraversalException) {
				throw (ReturnFromTraversalException)e.getTargetException();
			} else {				
				if(logger.level >= 1) {
					logger.log("visitByIndex(TreeAdapter,Object,Object)", e.getTargetException());
				}
			}
		}
		
		for(Object child : adapter.getChildren(node)) {
			try {
				visitByIndex(adapter, visitor, child);
			} catch(IndexOutOfBoundsException e) {
				if(logger.level >= 3) {
					logger.log(3, "visitByIndex(TreeAdapter,Object,Object)", e);
				}
			}
		}		
	}
	
	private static void visitByLink(TreeAdapter adapter, Object visitor, Object node) {
		if(logger.level >= 7) {
			logger.log(7, "visitByLink(TreeAdapter,Object,Object)", logger.level < 8 ? "" : "adapter: "+adapter+", "+"visitor: "+visitor+", "+"node: "+node);
		}

		if(node == null) {
			if(logger.level >= 3) {
				logger.log(3, "visitByLink(TreeAdapter,Object,Object)", "Null node");
			}
			return;
		}

		try {
			Visitor.visit(visitor, node);
		} catch(NoSuchMethodException e) {
			if(logger.level >= 1) {
				logger.log("visitByLink(TreeAdapter,Object,Object)", e);
			}
		} catch(InvocationTargetException e) {
			if(e.getTargetException() instanceof ReturnFromTraversalException) {
				throw (ReturnFromTraversalException)e.getTargetException();
			} else {				
				if(logger.level >= 1) {
					logger.log("visitByLink(TreeAdapter,Object,Object)", e.getTargetException());
				}
			}
		}
		
		// Children are reached by following first-child and next-sibling links.
		Object child = adapter.getFirstChildNode(node);
		while(child != null) {
			visitByLink(adapter, visitor, child);
			child = adapter.getNextSibling(child);
		}		
	}	
	
	private static void visitByEnumeration(TreeAdapter adapter, Object visitor, Object node) {
		if(logger.level >= 7) {
			logger.log(7, "visitByEnumeration(TreeAdapter,Object,Object)", logger.level < 8 ? "" : "adapter: "+adapter+", "+"visitor: "+visitor+", "+"node: "+node);
		}

		if(node == null) {
			if(logger.level >= 3) {
				logger.log(3, "visitByEnumeration(TreeAdapter,Object,Object)", "Null node");
			}
			return;
		}

		try {
			Visitor.visit(visitor, node);
		} catch(NoSuchMethodException e) {
			if(logger.level >= 1) {
				logger.log("visitByEnumeration(TreeAdapter,Object,Object)", e);
			}
		} catch(InvocationTargetException e) {
			if(e.getTargetException() instanceof ReturnFromTraversalException) {
				throw (ReturnFromTraversalException)e.getTargetException();
			} else {				
				if(logger.level >= 1) {
					logger.log("visitByEnumeration(TreeAdapter,Object,Object)", e.getTargetException());
				}
			}
		}
		
		// Children are visited in the order the adapter's enumeration yields them.
		for(Enumeration e =  adapter.enumerateChildren(node); e.hasMoreElements(); ) {
			visitByEnumeration(adapter, visitor, e.nextElement());
		}		
	}		
}
