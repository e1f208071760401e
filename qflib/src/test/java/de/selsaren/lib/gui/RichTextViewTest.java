/*
 * Tests RichTextView. Appended styled text must keep its attributes, and clearCurrentLine must
 * remove only the text after the last line feed. Setting a limit must drop the oldest text. Wrap
 * and scroll settings must survive a round trip through Properties, and each Up or Down key sent
 * straight to the text area's listeners must scroll by one unit.
 */
package de.selsaren.lib.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

class RichTextViewTest {

	static String text(RichTextView v) {
		return v.getTextArea().getText();
	}

	@Test
	void appendClearTheCurrentLineAndLimit() throws Exception {
		RichTextView v = new RichTextView();
		v.append("run 1\n");
		v.append("progress 10%");
		v.clearCurrentLine();
		SimpleAttributeSet bold = new SimpleAttributeSet();
		StyleConstants.setBold(bold, true);
		v.append("progress 20%", bold);
		// "progress 10%" had no line feed, so clearCurrentLine removed it and the bold text took
		// its place after "run 1\n".
		assertEquals("run 1\nprogress 20%", text(v));
		assertTrue(SwingUtilities.isDescendingFrom(v.getTextArea(), v.getViewport()), "the text shows without line wrap");
		// Offset 8 lies inside "progress 20%", which starts at offset 6, so the bold attribute
		// reached the document.
		assertTrue(StyleConstants.isBold(v.getTextArea().getStyledDocument().getCharacterElement(8).getAttributes()));

		// the oldest text goes, a little later; the current line still clears
		v.setLimit(14);
		// The loop polls for at most 5 seconds, flushing the event queue on each pass with an
		// empty invokeAndWait.
		long end = System.currentTimeMillis() + 5000;
		while (text(v).length() > 14 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> { });
		}
		// The 18 characters of "run 1\nprogress 20%" are cut to 14 by dropping the leading "run ".
		assertEquals("1\nprogress 20%", text(v));
		v.clearCurrentLine();
		assertEquals("1\n", text(v));

		v.clear();
		v.append("no line feed");
		v.clearCurrentLine();
		// With no line feed in the view, the current line is the whole text.
		assertEquals("", text(v));
	}

	@Test
	void savedStateAndLineKeys() throws Exception {
		RichTextView v = new RichTextView("a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk\nl");
		Properties state = v.getConfigurableState();
		assertEquals("false", state.getProperty("wrapLines"));
		v.setScrollOnAppend(false);
		state.setProperty("wrapLines", "true");
		// "TRUE" in upper case must be read as true.
		state.setProperty("scrollOnAppend", "TRUE");
		v.setConfigurableState(state);
		assertTrue(v.getLineWrap() && v.isScrollOnAppend());
		assertEquals("true", v.getConfigurableState().getProperty("wrapLines"));

		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(v);
			frame.setSize(200, 80);
			frame.setVisible(true);
		});
		try {
			int[] y = new int[3];
			SwingUtilities.invokeAndWait(() -> {
				press(v, KeyEvent.VK_DOWN);
				press(v, KeyEvent.VK_DOWN);
				y[0] = v.getVerticalScrollBar().getValue();
				press(v, KeyEvent.VK_UP);
				y[1] = v.getVerticalScrollBar().getValue();
				y[2] = v.getVerticalScrollBar().getUnitIncrement();
			});
			// Twelve lines in an 80-pixel frame; two Downs must put the scroll bar at two unit
			// increments, and one Up then at one.
			assertEquals(2 * y[2], y[0]);
			assertEquals(y[2], y[1]);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	static void press(RichTextView v, int key) {
		// The event goes straight to each registered listener, not through focus handling, so the
		// window does not need to have the focus.
		KeyEvent e = new KeyEvent(v.getTextArea(), KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : v.getTextArea().getKeyListeners()) {
			l.keyPressed(e);
		}
	}
}
