/*
 * Tests three Swing helpers. EventModifiers must read legacy and extended InputEvent masks as
 * equal and split key bits from mouse-button bits. Grid must give the components of a line the
 * widest minimum width and keep track of glue. PlaceholderTextField must paint its placeholder
 * only while empty, which is measured by counting pixels of a rendered image.
 */
package de.selsaren.lib.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

class GuiPartsTest {

	@Test
	void eventModifiersReadLegacyAndExtendedMasksAlike() {
		EventModifiers legacy = new EventModifiers(InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK);
		EventModifiers extended = new EventModifiers(InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK);
		assertEquals(legacy, extended);
		assertTrue(legacy.isShiftDown() && legacy.isCtrlDown() && legacy.isLeftMouseButtonDown());
		// the legacy right button shares its bit with meta
		EventModifiers right = new EventModifiers(InputEvent.BUTTON3_MASK);
		assertTrue(right.isRightMouseButtonDown());
		assertFalse(right.isMetaDown());
		// keyModifiers() keeps shift and ctrl and drops the mouse button, so it equals a builder
		// with just those two set.
		assertEquals(EventModifiers.builder().shiftDown(true).ctrlDown(true).build(), legacy.keyModifiers());
		assertTrue(legacy.mouseButtonModifiers().isLeftMouseButtonDown() && !legacy.mouseButtonModifiers().isShiftDown());
		// The static keyModifiers drops BUTTON1_DOWN_MASK, and asSwingModifiers then gives both
		// the legacy and the extended bit of the remaining key: CTRL_MASK | CTRL_DOWN_MASK.
		int both = EventModifiers.keyModifiers(InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK).asSwingModifiers();
		assertEquals(InputEvent.CTRL_MASK | InputEvent.CTRL_DOWN_MASK, both);
	}

	@Test
	void gridLinesShareTheWidestMinimum() {
		Grid grid = new Grid();
		JButton wide = new JButton("a much wider button");
		JLabel narrow = new JLabel("x");
		grid.addLine(new java.awt.Component[] { narrow, wide });
		// The narrow label's preferred width must equal the wide button's minimum width, so the
		// lines of one grid share the widest minimum.
		assertEquals(wide.getMinimumSize().width, narrow.getPreferredSize().width);
		assertTrue(grid.needGlue());
		grid.addGlue();
		assertFalse(grid.needGlue());
		assertEquals(1.0, grid.getTotalWeight());
		// filled anew after removeAll, it needs and gets glue again
		grid.removeAll();
		grid.addLine(new java.awt.Component[] { narrow });
		assertTrue(grid.needGlue());
		grid.addGlue();
		assertEquals(3, grid.getComponentCount());
	}

	@Test
	void placeholderShowsOnlyInAnEmptyField() {
		// Setting this key to red lets red() count placeholder pixels; the finally block puts null
		// back, which removes the key for later tests.
		UIManager.put("FilteredTextField.textColor", Color.RED);
		try {
			PlaceholderTextField field = new PlaceholderTextField().setPlaceholder("MMMM");
			field.setSize(100, 30);
			assertTrue(red(field) > 0);
			field.setText("x");
			assertEquals(0, red(field));
			field.setText("");
			// With empty text but no placeholder, nothing red is painted either.
			field.setPlaceholder(null);
			assertEquals(0, red(field));
		} finally {
			UIManager.put("FilteredTextField.textColor", null);
		}
		// unset keys leave the look and feel's colours
		PlaceholderTextField field = new PlaceholderTextField();
		field.setSize(100, 30);
		assertEquals(UIManager.getColor("TextField.background"), field.getBackground());
		int line = disabledText(field);
		// Without the key, setting a placeholder must raise the count of disabled-text-coloured
		// pixels above that of the bare field.
		assertTrue(disabledText(field.setPlaceholder("MMMM")) > line);
		assertEquals(UIManager.getColor("TextPane.background"), new RichTextView().getTextArea().getBackground());
	}

	static int disabledText(PlaceholderTextField field) {
		return count(field, c -> c.equals(field.getDisabledTextColor()));
	}

	static int red(PlaceholderTextField field) {
		// Any pixel with red above 150 and green below 100 counts, so shades of red are included
		// as well as pure red.
		return count(field, c -> c.getRed() > 150 && c.getGreen() < 100);
	}

	static int count(PlaceholderTextField field, java.util.function.Predicate<Color> test) {
		// The image has the field's 100x30 size, so every painted pixel is tested once;
		// TYPE_INT_RGB has no alpha, so each colour read is opaque.
		BufferedImage img = new BufferedImage(100, 30, BufferedImage.TYPE_INT_RGB);
		field.paint(img.getGraphics());
		int count = 0;
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 30; y++) {
				count += test.test(new Color(img.getRGB(x, y))) ? 1 : 0;
			}
		}
		return count;
	}
}
