/*
 * Sets key options from their stored text "key code,key char,modifiers" and checks the KeyStroke
 * and display text made from it, along with the round trip through a Configuration and what bad or
 * empty text does. It also covers the flags of the default Data values and shortcut lookups
 * through option resources.
 */
package de.selsaren.lib.option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsaren.lib.config.Configuration;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

/**
 * Shortcut options: the config form, the KeyStroke and text forms, the defaults and the lookup by
 * resource name.
 */
class KeyOptionTest {

	@Test
	void parsedFromItsConfigFormAndShownAsText() {
		OptionSet keys = new OptionSet("keys");
		keys.add(new KeyOption(KeyOption.OPT_KEYSTROKE_ISEARCH, KeyOption.DEFVAL_KEYSTROKE_ISEARCH_CLASSIC));
		Configuration config = new Configuration();
		config.registerAs(keys, "keys");
		KeyOption isearch = (KeyOption) keys.getOption(KeyOption.OPT_KEYSTROKE_ISEARCH);
		// 114 is VK_F3 and 65535 is KeyEvent.CHAR_UNDEFINED, so with SHIFT_MASK this reads as
		// Shift-F3, a stroke without a typed character.
		isearch.setConfigurableValue("114,65535," + KeyEvent.SHIFT_MASK);
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_MASK), isearch.getKeyStroke());
		// The text form is the modifier text, a '-', then the key text.
		assertEquals(KeyEvent.getKeyModifiersText(KeyEvent.SHIFT_MASK) + "-" + KeyEvent.getKeyText(KeyEvent.VK_F3),
				isearch.getKeyStrokeAsString());
		// Unregistering with false leaves the value stored in the configuration, where the fresh
		// set below picks it up when it registers under the same name.
		config.unregisterAs(keys, "keys", false);

		OptionSet fresh = new OptionSet("keys");
		fresh.add(new KeyOption(KeyOption.OPT_KEYSTROKE_ISEARCH, KeyOption.DEFVAL_KEYSTROKE_ISEARCH_CLASSIC));
		config.registerAs(fresh, "keys");
		KeyOption restored = (KeyOption) fresh.getOption(KeyOption.OPT_KEYSTROKE_ISEARCH);
		// SHIFT_MASK is 1, so the stored form reads "114,65535,1"; the restored option equals the
		// first one although it is a separate object.
		assertEquals("114,65535,1", restored.getConfigurableValue());
		assertEquals(isearch, restored);
		// With no modifiers the text is the key name alone, without a '-'.
		assertEquals("F3", KeyOption.getKeyStrokeAsString(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0)));
	}

	@Test
	void badConfigFormsKeepTheValueAndEmptyClearsIt() {
		KeyOption key = new KeyOption("k", KeyEvent.VK_A, 'a', 0);
		String before = key.getConfigurableValue();
		// Two fields, non-numbers and a bare word are each ignored and leave the old value.
		key.setConfigurableValue("1,2");
		key.setConfigurableValue("x,y,z");
		key.setConfigurableValue("UNUSED");
		assertEquals(before, key.getConfigurableValue());
		// Empty text instead clears the value, and every form of it then reads as null or empty.
		key.setConfigurableValue("");
		assertNull(key.getValue());
		assertNull(key.getKeyStroke());
		assertEquals("", key.getKeyStrokeAsString());
		assertEquals("", key.getConfigurableValue());
		// A string is no Data value and is refused.
		assertThrows(IllegalArgumentException.class, () -> key.setValue("ctrl F"));
	}

	@Test
	void defaultsOfSelectingShortcutsHaveShift() {
		KeyOption.Data select = KeyOption.DEFVAL_KEYSTROKE_SELECT_DOCUMENT_HOME_CLASSIC;
		assertNotEquals(KeyOption.DEFVAL_KEYSTROKE_DOCUMENT_HOME_CLASSIC, select);
		assertTrue((select.modifiers & KeyEvent.SHIFT_MASK) != 0);
		// Key code 0 with CHAR_UNDEFINED counts as undefined; the same code with the character 'a'
		// does not.
		assertTrue(new KeyOption.Data(0, KeyEvent.CHAR_UNDEFINED, 0).isUndefined());
		assertFalse(new KeyOption.Data(0, 'a', 0).isUndefined());
	}

	@Test
	void lookedUpByResourceName() {
		// The resource "option.isearch" gives Ctrl-F, and an unknown name gives null rather than
		// an error.
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK), KeyOption.getKeyStrokeForResource("option.isearch"));
		assertNull(KeyOption.getKeyStrokeForResource("option.unknown"));
		// The lookup goes through two resources: "option.test" plus ".keystrokeoption" names the
		// resource "KeyStrokeTest", whose Data becomes Alt-F2.
		Option.getResources().addResource("option.test.keystrokeoption", "KeyStrokeTest");
		Option.getResources().addResource("KeyStrokeTest", new KeyOption.Data(KeyEvent.VK_F2, KeyEvent.ALT_MASK));
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_F2, KeyEvent.ALT_MASK), KeyOption.getKeyStrokeForResource("option.test"));
	}
}
