package de.selsaren.lib.option.group;

import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

/**
 * Shows its member groups one at a time: a tree on the left lists them by their titles
 * (<code>option.group.&lt;member&gt;.title</code>), the right side shows the one selected. As with
 * tabs, another group can't be selected while the shown one fails its check.
 */
public class TreeOptionGroup extends OptionGroup {

	protected JSplitPane pane;
	protected JTree tree;
	protected JPanel cards;
	/** The index of the member shown. */
	protected int current;

	public TreeOptionGroup(String name, OptionSet options) {
		super(name, options);
		createMembers();
	}

	@Override
	public Component getComponent() {
		if (pane == null) {
			makePane();
		}
		return pane;
	}

	protected void makePane() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(name);
		CardLayout layout = new CardLayout();
		cards = new JPanel(layout);
		for (int i = 0; i < members.size(); i++) {
			OptionGroup group = (OptionGroup) members.get(i);
			root.add(new DefaultMutableTreeNode(
					Option.getResources().getString(group.getResourceName() + ".title", group.getName())));
			cards.add(group.getComponent(), String.valueOf(i));
		}
		tree = new JTree(root);
		tree.setName("Tree-" + name);
		tree.setRootVisible(false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setSelectionRow(0);
		tree.addTreeSelectionListener(e -> {
			int index = tree.getMinSelectionRow();
			if (index < 0 || index == current) {
				return;
			}
			if (!((OptionGroup) members.get(current)).checkValues()) {
				tree.setSelectionRow(current);
				return;
			}
			current = index;
			layout.show(cards, String.valueOf(index));
		});
		pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), cards);
		pane.setName("OptionGroup-" + name + "-" + options.getConfigurableName());
		if (disabled) {
			setEnabled(false);
		}
		makeBorder(pane);
	}
}
