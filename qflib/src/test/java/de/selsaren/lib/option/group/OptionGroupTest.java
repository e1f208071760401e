/*
 * Tests that build options panels from group descriptions and run them against the four options
 * from set(). Each test first loads its description text through resources and only then calls
 * OptionGroup.makeGroup, which reads the keys under "option.group.<name>". The tests then check
 * the Swing components that come back, the value checks that block a move to another tab, page or
 * node, the reading and updating of values, and the descriptions that give no group at all. Where
 * buttons must exist before a call, getComponent is called first.
 */
package de.selsaren.lib.option.group;

import static de.selsaren.lib.option.edit.OptionEditTest.resources;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsaren.lib.option.BooleanOption;
import de.selsaren.lib.option.ChoiceOption;
import de.selsaren.lib.option.NestedOption;
import de.selsaren.lib.option.OptionSet;
import de.selsaren.lib.option.StringOption;
import de.selsaren.lib.option.TogglingOption;
import de.selsaren.lib.option.edit.BooleanOptionEdit;
import de.selsaren.lib.option.edit.ChoiceOptionEdit;
import de.selsaren.lib.option.edit.SimpleOptionEdit;

import java.awt.Container;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

/**
 * Options panels built from resource-described groups: tabs with a radio group, wizard, tree,
 * nested and custom groups, the checks that refuse bad values, and the errors of the description.
 */
class OptionGroupTest {

	/**
	 * Builds a new set on each call, so no test sees values that another test changed.
	 */
	static OptionSet set() {
		OptionSet set = new OptionSet("g");
		set.add(new StringOption("g.name", "ann", false));
		set.add(new BooleanOption("g.verbose", true));
		// The value is numbered from 1 against the radio buttons: value 2 selects the button at
		// index 1, and selecting the button at index 2 reads back as 3.
		set.add(new ChoiceOption("g.mode", 2, true, 3));
		set.add(new StringOption("g.host", "localhost", false));
		return set;
	}

	@Test
	void tabsWithARadioGroupShowReadBackAndRefuseABadValue() throws Exception {
		// The two tabs each name a subgroup. General lists two options and the radio group through
		// its "group." prefix. Network's members come from "sameas.tabs.other", which is why the
		// g.host edit is found below.
		resources("""
				option.group.tabs.type=tab
				option.group.tabs.numtabs=2
				option.group.tabs.tab1.group=tabs.general
				option.group.tabs.tab1.title=General
				option.group.tabs.tab2.group=tabs.net
				option.group.tabs.tab2.title=Network
				option.group.tabs.general.type=plain
				option.group.tabs.general.members=g.name g.verbose group.tabs.mode
				option.group.tabs.mode.type=radio
				option.group.tabs.mode.option=g.mode
				option.group.tabs.mode.numchoices=3
				option.group.tabs.mode.choice1.label=Fast
				option.group.tabs.mode.choice2.label=Safe
				option.group.tabs.mode.choice3.label=Off
				option.group.tabs.net.type=plain
				option.group.tabs.net.members=sameas.tabs.other
				option.group.tabs.other.members=g.host
				""");
		OptionSet set = set();
		OptionGroup tabs = OptionGroup.makeGroup("tabs", set);
		JTabbedPane pane = (JTabbedPane) tabs.getComponent();
		assertEquals(2, pane.getTabCount());
		assertEquals("Network", pane.getTitleAt(1));
		// Nested groups are found by their full dotted name, not by the last part alone.
		RadioOptionGroup mode = (RadioOptionGroup) tabs.findGroup("tabs.mode");
		assertTrue(((JRadioButton) mode.getButtons().get(1)).isSelected());
		assertSame(set.getOption("g.host"), tabs.findEdit("g.host").getOption());
		// A panel that has just been built passes its checks and counts as unmodified.
		assertTrue(tabs.checkValues());
		assertFalse(tabs.isModified());

		((JRadioButton) mode.getButtons().get(2)).setSelected(true);
		((SimpleOptionEdit) tabs.findEdit("g.name")).setText("bob");
		assertTrue(tabs.isModified());
		// readValues writes the edits back into the set, so the button at index 2 gives 3 and the
		// text gives "bob".
		tabs.readValues();
		assertEquals(3, set.getOption("g.mode").getValue());
		assertEquals("bob", set.getOption("g.name").getValue());

		// an empty name is refused: no check passes, no switch to another tab
		((SimpleOptionEdit) tabs.findEdit("g.name")).setText("");
		// While a check fails, the tabbed pane refuses the change of tab, so the selection stays
		// on tab 0.
		assertFalse(tabs.checkValues());
		pane.setSelectedIndex(1);
		assertEquals(0, pane.getSelectedIndex());
		((SimpleOptionEdit) tabs.findEdit("g.name")).setText("eve");
		pane.setSelectedIndex(1);
		assertEquals(1, pane.getSelectedIndex());

		// update shows the set's values again
		set.getOption("g.mode").setValue(1);
		// update loads the edits from the set again. The name shows "bob", the value that
		// readValues stored, not "eve", which was typed but never read back.
		tabs.update(set);
		assertTrue(((JRadioButton) mode.getButtons().get(0)).isSelected());
		assertEquals("bob", ((SimpleOptionEdit) tabs.findEdit("g.name")).getText());

		// the older tabbed group without tabs (no numtabs) still gives its pane
		assertEquals(0, ((JTabbedPane) new de.selsaren.lib.option.TabbedOptionGroup("tabs.none", set).getComponent()).getTabCount());
	}

	@Test
	void aWizardGoesOnOnlyWithValidValuesAndReadsEachPage() throws Exception {
		// Two wizard panes, each a plain subgroup with one option.
		resources("""
				option.group.wiz.type=wizard
				option.group.wiz.numpanes=2
				option.group.wiz.pane1.group=wiz.one
				option.group.wiz.pane2.group=wiz.two
				option.group.wiz.one.type=plain
				option.group.wiz.one.members=g.name
				option.group.wiz.two.type=plain
				option.group.wiz.two.members=g.host
				""");
		OptionSet set = set();
		WizardOptionGroup wizard = (WizardOptionGroup) OptionGroup.makeGroup("wiz", set);
		// Builds the panes before any navigation.
		wizard.getComponent();
		assertTrue(wizard.isFirst());
		((SimpleOptionEdit) wizard.findEdit("g.name")).setText("");
		// A failing check on the current pane makes nextPane return false and keeps the wizard on
		// the first pane.
		assertFalse(wizard.nextPane());
		assertTrue(wizard.isFirst());

		((SimpleOptionEdit) wizard.findEdit("g.name")).setText("bob");
		// Moving on reads the page into the set, which is why g.name is already "bob" afterwards.
		assertTrue(wizard.nextPane());
		assertTrue(wizard.isLast());
		assertEquals("bob", set.getOption("g.name").getValue());
		assertTrue(wizard.previousPane());
		// On the first pane there is no previous pane, so the call returns false.
		assertFalse(wizard.previousPane());
	}

	@Test
	void treeNestedAndCustomGroups() throws Exception {
		// The tree's nodes show a subgroup's title when it has one ("First") and its name
		// otherwise ("tree.b"). The custom type creates the class named under "class". The nested
		// group is described here but built only after g.inner is added to the set.
		resources("""
				option.group.tree.type=tree
				option.group.tree.members=group.tree.a group.tree.b
				option.group.tree.a.type=plain
				option.group.tree.a.title=First
				option.group.tree.a.members=g.name
				option.group.tree.b.type=custom
				option.group.tree.b.class=de.selsaren.lib.option.group.TrailingOptionGroup
				option.group.tree.b.members=g.host
				option.group.nest.type=nested
				option.group.nest.option=g.inner
				option.group.nest.members=inner.port
				""");
		OptionSet set = set();
		OptionGroup tree = OptionGroup.makeGroup("tree", set);
		JSplitPane split = (JSplitPane) tree.getComponent();
		// The left side of the split pane is a scroll pane around the JTree.
		JTree nodes = (JTree) ((JScrollPane) split.getLeftComponent()).getViewport().getView();
		assertEquals("First", nodes.getPathForRow(0).getLastPathComponent().toString());
		assertEquals("tree.b", nodes.getPathForRow(1).getLastPathComponent().toString());
		assertInstanceOf(TrailingOptionGroup.class, tree.findGroup("tree.b"));

		((SimpleOptionEdit) tree.findEdit("g.name")).setText("");
		// Selecting another node is refused while the shown page fails its check, so row 0 stays
		// selected.
		nodes.setSelectionRow(1);
		assertEquals(0, nodes.getMinSelectionRow());
		((SimpleOptionEdit) tree.findEdit("g.name")).setText("bob");
		nodes.setSelectionRow(1);
		assertEquals(1, nodes.getMinSelectionRow());

		OptionSet inner = new OptionSet("inner");
		inner.add(new StringOption("inner.port", "80"));
		set.add(new NestedOption("g.inner", inner));
		OptionGroup nested = OptionGroup.makeGroup("nest", set);
		// The nested group looks up its members in the inner set, so the edit holds the inner
		// set's option object.
		assertSame(inner.getOption("inner.port"), nested.findEdit("inner.port").getOption());
	}

	@Test
	void togglingAndDynamicChoiceShowOnlyTheEditsOfTheCurrentState() throws Exception {
		// enabledoptions lists the edits that are shown only while g.tog is on. Each choiceoptions
		// line lists the edits shown for one choice of g.kind: g.kind starts at value 1, which is
		// choice1, so g.verbose is shown and g.host is hidden.
		resources("""
				option.group.dyn.type=plain
				option.group.dyn.members=g.tog g.name g.kind g.verbose g.host g.mode
				option.g.tog.enabledoptions=g.name
				option.g.kind.edit.class=de.selsaren.lib.option.edit.DynamicChoiceOptionEdit
				option.g.kind.numchoices=2
				option.g.kind.choice1.label=local
				option.g.kind.choice2.label=remote
				option.g.kind.choice1.choiceoptions=g.verbose
				option.g.kind.choice2.choiceoptions=g.host
				""");
		OptionSet set = set();
		set.add(new TogglingOption("g.tog", true));
		set.add(new ChoiceOption("g.kind", 1, true, 0));
		OptionGroup group = OptionGroup.makeGroup("dyn", set);
		assertTrue(group.findEdit("g.name").isVisible());
		assertTrue(group.findEdit("g.verbose").isVisible());
		assertFalse(group.findEdit("g.host").isVisible());

		((BooleanOptionEdit) group.findEdit("g.tog")).getCheckBox().doClick();
		// The click turns g.tog off, which hides g.name.
		assertFalse(group.findEdit("g.name").isVisible());
		((ChoiceOptionEdit) group.findEdit("g.kind")).getComboBox().setSelectedIndex(1);
		// Combo index 1 is choice2, so g.host is shown and g.verbose is hidden.
		assertFalse(group.findEdit("g.verbose").isVisible());
		assertTrue(group.findEdit("g.host").isVisible());

		// the edit that is switched may be the last member
		resources("""
				option.group.last.type=plain
				option.group.last.members=g.live g.host
				option.g.live.enabledoptions=g.host
				""");
		// g.live starts off, so g.host is hidden until the click.
		set.add(new TogglingOption("g.live", false));
		OptionGroup last = OptionGroup.makeGroup("last", set);
		assertFalse(last.findEdit("g.host").isVisible());
		((BooleanOptionEdit) last.findEdit("g.live")).getCheckBox().doClick();
		assertTrue(last.findEdit("g.host").isVisible());
	}

	@Test
	void disablingAGroupReachesItsMembersAndItsRadioButtons() throws Exception {
		resources("""
				option.group.off.type=plain
				option.group.off.members=g.name group.off.mode
				option.group.off.mode.type=radio
				option.group.off.mode.option=g.mode
				option.group.off.mode.numchoices=2
				option.group.off.mode.choice1.label=a
				option.group.off.mode.choice2.label=b
				""");
		OptionGroup group = OptionGroup.makeGroup("off", set());
		// Builds the radio buttons first, so that setDisabled can reach them.
		group.getComponent();
		group.setDisabled(true);
		assertFalse(group.findEdit("g.name").isEnabled());
		List<?> buttons = ((RadioOptionGroup) group.findGroup("off.mode")).getButtons();
		assertFalse(((JRadioButton) buttons.get(0)).isEnabled());
		// A disabled group still passes its checks.
		assertTrue(group.checkValues());

		// disabled by the parent's description, before its buttons are made
		resources("option.group.off.off.mode.enabled=false");
		// The earlier description still applies and now gains the key "off.mode.enabled" under the
		// parent "off". Only the radio group is disabled, and g.name stays enabled.
		group = OptionGroup.makeGroup("off", set());
		group.getComponent();
		buttons = ((RadioOptionGroup) group.findGroup("off.mode")).getButtons();
		assertFalse(((JRadioButton) buttons.get(1)).isEnabled());
		assertTrue(group.findEdit("g.name").isEnabled());

		// the older radio group, disabled before its buttons are made
		de.selsaren.lib.option.RadioOptionGroup older = new de.selsaren.lib.option.RadioOptionGroup("off.mode", set());
		older.setEnabled(false);
		// The older group was disabled before getComponent, and its first child is still built
		// disabled.
		assertFalse(((Container) older.getComponent()).getComponent(0).isEnabled());
	}

	@Test
	void searchMarksMatchingChoices() throws Exception {
		// A framed radio group with a title and two labelled choices.
		resources("""
				option.group.find.type=radio
				option.group.find.option=g.mode
				option.group.find.numchoices=2
				option.group.find.title=Speed
				option.group.find.frame=true
				option.group.find.choice1.label=Fast
				option.group.find.choice2.label=Slow
				""");
		RadioOptionGroup radio = (RadioOptionGroup) OptionGroup.makeGroup("find", set());
		radio.getComponent();
		// The predicate is tried on the group's texts. "Slow" matches the second label, and the
		// match also sets isMarked.
		assertTrue(radio.matchesFilterText(s -> s.equals("Slow")));
		assertTrue(radio.isMarked);
		assertFalse(radio.matchesFilterText(s -> s.equals("none")));
		// markSearchHit(false) clears the mark that the earlier match set.
		radio.markSearchHit(false);
		assertFalse(radio.isMarked);
	}

	@Test
	void descriptionsWithoutTypeClassOrOptionGiveNoGroup() throws Exception {
		// Each bad description lacks one needed part. bad.none has no keys, grid is not a known
		// type, one custom group has no class, the other names a class that cannot be found, and
		// the nested group's option g.name is not a NestedOption.
		resources("""
				option.group.bad.unknown.type=grid
				option.group.bad.custom.type=custom
				option.group.bad.noclass.type=custom
				option.group.bad.noclass.class=no.such.Group
				option.group.bad.plain.type=plain
				option.group.bad.plain.members=g.name no.such.option group.bad.unknown group.bad.nest
				option.group.bad.nest.type=nested
				option.group.bad.nest.option=g.name
				""");
		OptionSet set = set();
		assertNull(OptionGroup.makeGroup("bad.none", set));
		assertNull(OptionGroup.makeGroup("bad.unknown", set));
		assertNull(OptionGroup.makeGroup("bad.custom", set));
		assertNull(OptionGroup.makeGroup("bad.noclass", set));
		assertNull(OptionGroup.makeGroup("bad.nest", set));
		OptionGroup plain = OptionGroup.makeGroup("bad.plain", set);
		// Of the four members only g.name is kept: the unknown option and the two groups that
		// could not be built are dropped.
		assertEquals(1, plain.getMemberCount());
		// tabs without numtabs: an empty pane
		resources("option.group.bad.tabs.type=tab");
		assertEquals(0, ((JTabbedPane) OptionGroup.makeGroup("bad.tabs", set).getComponent()).getTabCount());
	}
}
