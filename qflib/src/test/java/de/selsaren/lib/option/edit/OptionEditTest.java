/*
 * Creates edits through OptionEdit.makeEdit, whose choice of class, labels and extra features come
 * from option resources added with the resources helper, and then drives their Swing components
 * directly. Most tests follow a round trip: the option's value is shown, a change is made in the
 * component, and readValue writes it back to the option. Others check undo, highlighting, search
 * marks or the context menu. Resources go into the shared store and the tests never remove them,
 * so each test uses its own option names.
 */
package de.selsaren.lib.option.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsaren.lib.gui.PopupManager;
import de.selsaren.lib.option.BooleanOption;
import de.selsaren.lib.option.ButtonOption;
import de.selsaren.lib.option.ChoiceOption;
import de.selsaren.lib.option.KeyOption;
import de.selsaren.lib.option.LabelOption;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;
import de.selsaren.lib.option.StringOption;
import de.selsaren.lib.option.TextOption;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.undo.UndoManager;

import org.junit.jupiter.api.Test;

/**
 * The editors made for options: their values shown and read back, undo, highlighting, the context
 * menu of text fields, and the ways makeEdit gives no edit.
 */
public class OptionEditTest {

	/** Adds option resources given as the text of a properties file. */
	public static void resources(String text) throws Exception {
		// Properties parsing turns the escape "\n" in the text into a real line break, which the
		// label check below relies on.
		Properties p = new Properties();
		p.load(new StringReader(text));
		Option.getResources().addResources(p);
	}

	static Component find(Container c, String name) {
		// Searches depth-first by component name; the first match wins, and null means none was
		// found.
		for (Component child : c.getComponents()) {
			if (name.equals(child.getName())) {
				return child;
			}
			Component found = child instanceof Container ? find((Container) child, name) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void eachOptionTypeGetsItsEditThatShowsTheValueAndReadsBackAnEditedOne() throws Exception {
		resources("""
				option.ed.string.label=Name
				option.ed.choice.numchoices=3
				option.ed.choice.choice1.label=low
				option.ed.choice.choice2.label=mid
				option.ed.choice.choice3.label=high
				option.ed.named.choice1.label=red
				option.ed.named.choice2.label=blue
				option.ed.label.label=Line 1\\nLine 2
				option.ed.editor.edit.class=de.selsaren.lib.option.edit.EditorOptionEdit
				""");
		StringOption string = new StringOption("ed.string", "ann");
		// A StringOption gets a StringOptionEdit, and its label comes from "option.<name>.label".
		StringOptionEdit se = (StringOptionEdit) OptionEdit.makeEdit(string);
		assertEquals("ann", se.getText());
		assertEquals("Name", se.getLabelText());
		// The edit counts as modified only once the text differs from the value; readValue then
		// writes the text into the option.
		assertFalse(se.isModified());
		se.setText("bob");
		assertTrue(se.isModified());
		se.readValue();
		assertEquals("bob", string.getValue());

		TextOption text = new TextOption("ed.text", "a\nb");
		TextOptionEdit te = (TextOptionEdit) OptionEdit.makeEdit(text);
		assertEquals("a\nb", te.getText());
		te.setText("a\nb\nc");
		te.readValue();
		assertEquals("a\nb\nc", text.getValue());

		BooleanOption bool = new BooleanOption("ed.bool", true);
		BooleanOptionEdit be = (BooleanOptionEdit) OptionEdit.makeEdit(bool);
		assertTrue(be.getCheckBox().isSelected());
		be.getCheckBox().doClick();
		assertTrue(be.isModified());
		be.readValue();
		assertEquals(false, bool.getValue());

		ChoiceOption choice = new ChoiceOption("ed.choice", 2, true, 0);
		// The value 2 shows the second label "mid", and selecting index 2 stores 3, so values
		// count from 1 while indexes count from 0.
		ChoiceOptionEdit ce = (ChoiceOptionEdit) OptionEdit.makeEdit(choice);
		assertEquals("mid", ce.getComboBox().getSelectedItem());
		ce.getComboBox().setSelectedIndex(2);
		ce.readValue();
		assertEquals(3, choice.getValue());

		ChoiceOption named = new ChoiceOption("ed.named", "blue", false, 2);
		ChoiceOptionEdit ne = (ChoiceOptionEdit) OptionEdit.makeEdit(named);
		// Here the value is the choice's text itself: "blue" shows as "blue", and picking "red"
		// stores "red".
		assertEquals("blue", ne.getComboBox().getSelectedItem());
		ne.getComboBox().setSelectedItem("red");
		ne.readValue();
		assertEquals("red", named.getValue());

		KeyOption key = new KeyOption("ed.key", new KeyOption.Data(KeyEvent.VK_F5, 0));
		KeyOptionEdit ke = (KeyOptionEdit) OptionEdit.makeEdit(key);
		// The key edit's label is named "Key-" plus the option name and shows the current stroke
		// as text.
		JLabel keyLabel = (JLabel) find(ke, "Key-ed.key");
		assertEquals("F5", keyLabel.getText());
		// A key press with Ctrl replaces the stroke, and the stored Data also keeps the typed
		// character 'k'.
		ke.keyPressed(new KeyEvent(keyLabel, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_MASK, KeyEvent.VK_K, 'k'));
		assertEquals(KeyEvent.getKeyModifiersText(KeyEvent.CTRL_MASK) + "-K", keyLabel.getText());
		assertTrue(ke.checkValue());
		ke.readValue();
		assertEquals(new KeyOption.Data(KeyEvent.VK_K, 'k', KeyEvent.CTRL_MASK), key.getValue());

		LabelOptionEdit le = (LabelOptionEdit) OptionEdit.makeEdit(new LabelOption("ed.label"));
		// The label resource holds a line break and each line gets its own JLabel, so the second
		// line is component 1.
		assertEquals("Line 2", ((JLabel) le.getComponent(1)).getText());

		List<String> clicks = new ArrayList<>();
		ButtonOptionEdit bte = (ButtonOptionEdit) OptionEdit.makeEdit(new ButtonOption("ed.button", () -> clicks.add("run")));
		// Clicking runs the option's action once.
		bte.button.doClick();
		assertEquals(List.of("run"), clicks);

		// The "edit.class" resource overrides the class that the option type would otherwise get.
		OptionEdit ee = OptionEdit.makeEdit(new StringOption("ed.editor", "<b>x</b>"));
		assertInstanceOf(EditorOptionEdit.class, ee);
		assertEquals("<b>x</b>", ((SimpleOptionEdit) ee).getText());
	}

	@Test
	void aBooleanAsksBeforeItIsSwitchedOnAndStaysOffWhenCancelled() throws Exception {
		resources("option.ask.bool.activate.message=Really?\n");
		BooleanOptionEdit be = (BooleanOptionEdit) OptionEdit.makeEdit(new BooleanOption("ask.bool", false));
		// The click runs on the event thread while this thread looks for the dialog it opens.
		SwingUtilities.invokeLater(be.getCheckBox()::doClick);
		JDialog dialog = null;
		// Polls every 50 ms, for up to 5 seconds, for any showing JDialog.
		for (long end = System.currentTimeMillis() + 5000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				dialog = w instanceof JDialog && w.isShowing() ? (JDialog) w : dialog;
			}
		}
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		assertEquals("Really?", pane.getMessage());
		// Cancelling must leave the box unticked; the empty invokeAndWait lets the events queued
		// by closing the dialog run first.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.CANCEL_OPTION));
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(be.getCheckBox().isSelected());
	}

	@Test
	void noEditWhenFilteredOutNamedClassFailsOrNoClassFits() throws Exception {
		// A class named in "edit.class" that cannot be loaded gives no edit instead of an error.
		resources("option.none.bad.edit.class=no.such.Edit\n");
		assertNull(OptionEdit.makeEdit(new StringOption("none.bad", "x")));
		// the class found for a plain Option is the abstract OptionEdit
		assertNull(OptionEdit.makeEdit(new Option("none.plain", "x")));
		// The filter gets the full resource name, "option." plus the option name; an answer of
		// false means no edit.
		OptionEditCallbacks.makeOptionEditFilter = name -> !name.equals("option.none.filtered");
		try {
			assertNull(OptionEdit.makeEdit(new StringOption("none.filtered", "x")));
			assertInstanceOf(StringOptionEdit.class, OptionEdit.makeEdit(new StringOption("none.kept", "x")));
		} finally {
			OptionEditCallbacks.makeOptionEditFilter = null;
		}
	}

	@Test
	void textAndSelectionChangesAreUndoneAndRedone() throws Exception {
		StringOptionEdit se = (StringOptionEdit) OptionEdit.makeEdit(new StringOption("undo.string", "ann"));
		BooleanOptionEdit be = (BooleanOptionEdit) OptionEdit.makeEdit(new BooleanOption("undo.bool", false));
		UndoManager undo = new UndoManager();
		// Both edits report to one UndoManager, which undoes the newest change first: the tick,
		// then the typed "x".
		se.addUndoableEditListener(undo);
		be.addUndoableEditListener(undo);
		// The caret is at 0, so "x" goes before "ann".
		se.getTextComponent().replaceSelection("x");
		be.getCheckBox().doClick();
		assertTrue(be.getCheckBox().isSelected());

		undo.undo();
		assertFalse(be.getCheckBox().isSelected());
		undo.undo();
		assertEquals("ann", se.getText());
		undo.redo();
		assertEquals("xann", se.getText());
	}

	@Test
	void aRefusedValueIsMarkedOnUpdateAndTheMarkGoesWhenMended() throws Exception {
		OptionSet set = new OptionSet("mark");
		// A null value that the option refuses: checkValue fails, and update marks the field by
		// changing its background.
		StringOption string = new StringOption("mark.string", null, false);
		set.add(string);
		StringOptionEdit se = (StringOptionEdit) OptionEdit.makeEdit(string);
		Color plain = se.getTextComponent().getBackground();
		assertFalse(se.checkValue());
		se.update(set);
		assertNotEquals(plain, se.getTextComponent().getBackground());

		// Once the option holds a valid value, the next update restores the plain background.
		string.setValue("bob");
		se.update(set);
		assertEquals(plain, se.getTextComponent().getBackground());
	}

	@Test
	void editsThatKnowOnlyTheUntypedHighlightStillShowAnError() throws Exception {
		// An editable choice has a text field, ce.text, which gets the error colour in its
		// non-transparent form.
		resources("option.hl.choice.editable=true\noption.hl.choice.numchoices=1\noption.hl.choice.choice1.label=a\n");
		ChoiceOptionEdit ce = (ChoiceOptionEdit) OptionEdit.makeEdit(new ChoiceOption("hl.choice", "a", false, 0));
		Color plain = ce.text.getBackground();
		ce.highlight(OptionEdit.ERROR_HIGHLIGHT, 0, 0);
		assertEquals(ce.getHighlightingColorNonTransparent(), ce.text.getBackground());
		ce.dehighlight();
		assertEquals(plain, ce.text.getBackground());
	}

	@Test
	void searchMatchesLabelAliasesAndValueAndMarksTheEdit() throws Exception {
		// The filter is tried against the label, each alias split at ',', and the value with its
		// HTML tags stripped, so a trimmed "ann" matches.
		resources("option.find.string.label=User name\noption.find.string.aliases=login,account\n");
		StringOptionEdit se = (StringOptionEdit) OptionEdit.makeEdit(new StringOption("find.string", "<html><b>ann</b></html>"));
		assertTrue(se.matchesFilterText(s -> s.contains("User")));
		assertTrue(se.matchesFilterText(s -> s.equals("account")));
		assertTrue(se.matchesFilterText(s -> s.trim().equals("ann")));
		assertFalse(se.matchesFilterText(s -> s.contains("bob")));

		// The highlighting border is set up first; a hit then shows a LineBorder in the default
		// search colour, and clearing the hit takes it away.
		se.setupHighlightingBorder();
		se.markSearchHit(true);
		assertTrue(se.isMarked());
		assertEquals(OptionEdit.DEFAULT_SEARCH_MARK_COLOR, ((LineBorder) se.getBorder()).getLineColor());
		se.markSearchHit(false);
		assertFalse(se.getBorder() instanceof LineBorder);
	}

	@Test
	void textFieldsGetAContextMenuAndTheGutterCanBeHidden() throws Exception {
		// "numbers" and "canescaperegex" add the regex item and the line-number check box after
		// the standard items and both search entries.
		resources("option.menu.text.numbers=true\noption.menu.text.canescaperegex=true\n");
		TextOptionEdit te = (TextOptionEdit) OptionEdit.makeEdit(new TextOption("menu.text", "one\ntwo"));
		JPopupMenu menu = PopupManager.instance().showPopup(te.getTextComponent(), 0, 0, false);
		List<String> items = new ArrayList<>();
		JCheckBoxMenuItem numbers = null;
		// The loop keeps the last check box item, which is "Line numbers" in this menu.
		for (Component c : menu.getComponents()) {
			if (c instanceof JMenuItem) {
				items.add(((JMenuItem) c).getText());
			}
			if (c instanceof JCheckBoxMenuItem) {
				numbers = (JCheckBoxMenuItem) c;
			}
		}
		assertEquals(List.of("Cut", "Copy", "Paste", "Select all", "Incremental search",
				"Incremental search in selection", "Escape regular expression", "Line numbers"), items);

		Gutter gutter = findGutter(te);
		assertTrue(numbers.isSelected());
		// Turned off, the gutter is hidden with width 0; unhideGutter gives it width again.
		numbers.doClick();
		assertTrue(gutter.isHidden());
		assertEquals(0, gutter.getPreferredSize().width);
		te.unhideGutter();
		assertTrue(gutter.getPreferredSize().width > 0);
	}

	static Gutter findGutter(Container c) {
		for (Component child : c.getComponents()) {
			// Searches depth-first: a Gutter child is taken as it is, and other containers are
			// searched inside.
			Gutter g = child instanceof Gutter ? (Gutter) child : child instanceof Container ? findGutter((Container) child) : null;
			if (g != null) {
				return g;
			}
		}
		return null;
	}

	@Test
	void aTextEditWithoutScrollPaneLaysOutAndPaintsItsBorderBesideTheWhitespaceMarks() throws Exception {
		// Without a scroll pane the text field's look-and-feel border is used, so a 2-pixel red
		// one is put in to show up in the painted image.
		resources("option.plain.text.scroll=false\noption.plain.text.showwhitespaces=true\n");
		Object old = UIManager.get("TextField.border");
		UIManager.put("TextField.border", BorderFactory.createLineBorder(Color.RED, 2));
		try {
			TextOptionEdit te = (TextOptionEdit) OptionEdit.makeEdit(new TextOption("plain.text", "a\tb\nc"));
			assertTrue(te.getPreferredSize().height > 0);
			JTextArea area = (JTextArea) te.getTextComponent();
			area.setSize(100, 60);
			BufferedImage image = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
			area.paint(image.getGraphics());
			// Pixel (0,30) lies on the left edge halfway down, so red there shows that the border
			// was painted along with the whitespace marks.
			assertEquals(Color.RED.getRGB(), image.getRGB(0, 30));

			// the same for the older text edit of the option package
			resources("option.plain.old.showwhitespaces=true\noption.plain.old.edit.class=de.selsaren.lib.option.TextOptionEdit\n");
			area = (JTextArea) ((de.selsaren.lib.option.SimpleOptionEdit) OptionEdit.makeEdit(new TextOption("plain.old", "a\tb\nc"))).getTextComponent();
			// This edit's border is set directly rather than through UIManager.
			area.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
			area.setSize(100, 60);
			image = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
			area.paint(image.getGraphics());
			assertEquals(Color.RED.getRGB(), image.getRGB(0, 30));
		} finally {
			// UIManager settings are global, so the old border is put back.
			UIManager.put("TextField.border", old);
		}
	}

	@Test
	void anOlderTextEditStillPassesOnItsUndoAfterASecondListenerGoes() throws Exception {
		// With the older edit, removing the second UndoManager must not stop edits from reaching
		// the first.
		resources("option.older.text.edit.class=de.selsaren.lib.option.TextOptionEdit\n");
		de.selsaren.lib.option.SimpleOptionEdit te = (de.selsaren.lib.option.SimpleOptionEdit) OptionEdit.makeEdit(new TextOption("older.text", "a"));
		UndoManager undo = new UndoManager(), other = new UndoManager();
		te.addUndoableEditListener(undo);
		te.addUndoableEditListener(other);
		te.removeUndoableEditListener(other);
		te.getTextComponent().replaceSelection("x");
		assertTrue(undo.canUndo());
		assertFalse(other.canUndo());
	}
}
