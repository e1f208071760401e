/*
 * Tests TreeUtil on the fixed tree a(b(c, d), e(f)) through NodeAdapter: paths, common ancestors,
 * pre-order neighbours, copying in each form of access, traversals and visitors. A traversal or
 * visitor ends early when a callback throws ReturnFromTraversalException, and the exception's
 * value becomes the result of the call. JUnit makes a new instance for each test, so each test
 * gets its own tree.
 */
package de.selsaren.lib.tree;

import static de.selsaren.lib.tree.NodeAdapter.node;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

class TreeUtilTest {

	// a(b(c, d), e(f))
	final DefaultMutableTreeNode c = node("c"), d = node("d"), b = node("b", c, d), f = node("f"), e = node("e", f),
			a = node("a", b, e);
	/**
	 * Index-based access, used wherever a test does not loop over the forms of access.
	 */
	final NodeAdapter adapter = new NodeAdapter(false);

	@Test
	void pathsAndCommonAncestor() {
		// Without a stop node the path runs from the root. With b as the stop node it starts at b,
		// and with e, which is not an ancestor of d, the result is null.
		assertArrayEquals(new Object[] { a, b, d }, TreeUtil.getPath(adapter, d));
		assertArrayEquals(new Object[] { b, d }, TreeUtil.getPath(adapter, d, b));
		assertNull(TreeUtil.getPath(adapter, d, e));
		assertSame(b, TreeUtil.getCommonAncestor(adapter, c, d));
		assertSame(a, TreeUtil.getCommonAncestor(adapter, d, f));
		// Nodes in different trees have no common ancestor.
		assertNull(TreeUtil.getCommonAncestor(adapter, d, node("other")));
	}

	@Test
	void preOrderNeighbours() {
		assertSame(e, TreeUtil.getFollowingNode(adapter, d));
		// In pre-order, e comes after d. Within b's subtree, d is the last node, so nothing
		// follows it there.
		assertNull(TreeUtil.getFollowingNode(adapter, d, b));
		assertSame(d, TreeUtil.getPrecedingNode(adapter, e));
		// b is the first node of its own subtree, so nothing precedes it within that subtree.
		assertNull(TreeUtil.getPrecedingNode(adapter, b, b));
	}

	@Test
	void copyKeepsTheWholeSubtreeInEveryAccessForm() {
		for (boolean linkBased : new boolean[] { false, true }) {
			DefaultMutableTreeNode copy = (DefaultMutableTreeNode) TreeUtil.copyTree(new NodeAdapter(linkBased), a);
			assertEquals("a(b(c d) e(f))", dump(copy));
		}
		// Reports neither index nor link access, so copyTree has to use the adapter's enumeration
		// of children.
		NodeAdapter enumerating = new NodeAdapter(false) {
			@Override
			public boolean isIndexBased() { return false; }
		};
		assertEquals("a(b(c d) e(f))", dump((DefaultMutableTreeNode) TreeUtil.copyTree(enumerating, a)));
	}

	@Test
	void traversalsEndWithTheThrownResult() {
		List<Object> seen = new ArrayList<>();
		// Returning false at b skips its children, so c and d are never entered. Throwing at f
		// ends the walk, and the message becomes the result of traverse.
		TraversalCallback record = new TraversalCallback() {
			public boolean nodeEntered(Traversal t) {
				seen.add(t.getNode());
				if (t.getNode() == f) {
					throw new ReturnFromTraversalException("found " + t.getNode());
				}
				return t.getNode() != b;
			}

			public void nodeExited(Traversal t) {
				seen.add("/" + t.getNode());
			}
		};
		assertEquals("found f", TreeUtil.traverse(adapter, a, record));
		// The walk ends inside f, so neither f, e nor a is reported as exited.
		assertEquals("[a, b, /b, e, f]", seen.toString());
		seen.clear();
		assertEquals("found f", TreeUtil.traverseFrom(adapter, a, d, record));
		// Starting at d inside a, the walk leaves d and then b, then goes on in pre-order to e and
		// f.
		assertEquals("[d, /d, /b, e, f]", seen.toString());
		// With b as the root and f as the start, no callback throws, so the call gives null.
		assertNull(TreeUtil.traverseFrom(adapter, b, f, record));
	}

	/**
	 * A visitor that collects user objects in visiting order and throws with the collected list
	 * when it reaches "e".
	 */
	public static class Collector {
		final List<Object> names = new ArrayList<>();

		public void visit(DefaultMutableTreeNode n) {
			names.add(n.getUserObject());
			if (n.getUserObject().equals("e")) {
				throw new ReturnFromTraversalException(names);
			}
		}
	}

	@Test
	void visitorSeesNodesUntilOneEndsTheWalk() {
		for (boolean linkBased : new boolean[] { false, true }) {
			assertEquals(List.of("a", "b", "c", "d", "e"), TreeUtil.visitTree(new NodeAdapter(linkBased), new Collector(), a));
		}
		// b's subtree has no "e", so the walk finishes without a thrown result and gives null.
		assertNull(TreeUtil.visitTree(adapter, new Collector(), b));
	}

	/**
	 * Writes a tree as "name(child child)", for example "a(b(c d) e(f))"; a leaf is written as its
	 * name alone.
	 */
	private static String dump(DefaultMutableTreeNode n) {
		StringBuilder s = new StringBuilder(String.valueOf(n.getUserObject()));
		for (int i = 0; i < n.getChildCount(); i++) {
			s.append(i == 0 ? "(" : " ").append(dump((DefaultMutableTreeNode) n.getChildAt(i)));
		}
		return n.getChildCount() == 0 ? s.toString() : s.append(')').toString();
	}
}
