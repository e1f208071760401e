package de.selsaren.lib.option;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter;

import org.junit.jupiter.api.Test;

/**
 * The search popup of text fields and the regex escaping of their text (under a display).
 */
class IncrementalSearchTest {

	@Test
	void theSearchSelectsTheFirstMatchAndHighlightsAll() throws Exception {
		JTextArea area = new JTextArea("one two\nthree two\nfour two");
		JFrame frame = new JFrame();
		IncrementalSearch[] search = new IncrementalSearch[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame.add(new JScrollPane(area));
				frame.setSize(300, 200);
				frame.setVisible(true);
				search[0] = new IncrementalSearch(area);
				search[0].showIsearchPopup(area, false);
				search[0].searchField.setText("TWO");
			});
			long end = System.currentTimeMillis() + 5000;
			while (area.getSelectionStart() == area.getSelectionEnd() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			SwingUtilities.invokeAndWait(() -> {
				assertEquals("two", area.getSelectedText());
				assertEquals(4, area.getSelectionStart());
				Set<Integer> matches = new TreeSet<>();
				for (Highlighter.Highlight h : area.getHighlighter().getHighlights()) {
					matches.add(h.getStartOffset());
				}
				assertEquals(Set.of(4, 14, 23), matches);
			});
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void escapingASelectionKeepsTheRestOfTheText() {
		JTextArea area = new JTextArea("a.b (c.d)");
		RegexEscaper escaper = new RegexEscaper(null, area);
		area.select(4, 9);
		escaper.escapeRegex(area);
		assertEquals("a.b \\(c\\.d\\)", area.getText());
		area.select(0, 0);
		escaper.escapeRegex(area);
		assertEquals("a\\.b \\\\\\(c\\\\\\.d\\\\\\)", area.getText());
	}
}
