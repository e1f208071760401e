/*
 * Drives the incremental search of a JTextArea through its popup on the event thread, polls from
 * the test thread until the selection moves, and then reads the hit marks back from the area's
 * highlighter. The search options are static, so a test that switches them resets them in finally.
 * A last test checks that the regex escaper turns only the selected text into a literal pattern,
 * or the whole text when nothing is selected.
 */
package de.selsaren.lib.option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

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
		try {
			// Case is ignored, so "TWO" finds each "two": at 4 in line one, at 8+6=14 in "three
			// two" and at 18+5=23 in "four two"; the first hit becomes the selection.
			assertEquals(Set.of(4, 14, 23), search(frame, area, "TWO", 0, 0, false, false));
			assertEquals("two", area.getSelectedText());
			assertEquals(4, area.getSelectionStart());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void searchInASelectionAndANewBackwardsSearchFromTheCaret() throws Exception {
		JTextArea area = new JTextArea("alpha beta gamma\nthe Beta test (v1.2) costs $5\nbeta again; BETA last");
		JFrame frame = new JFrame();
		try {
			// the third line selected: hits and their marks lie in it, in document offsets
			assertEquals(Set.of(47, 59), search(frame, area, "beta", 47, 68, true, false));
			// Line three starts at 17+30=47, so the selection 47..68 covers it, and "BETA" follows
			// "beta again; " at 47+12=59.
			assertEquals("beta", area.getSelectedText());
			assertEquals(47, area.getSelectionStart());
			// backwards from just after the first hit: the hit before the caret
			search(frame, area, "beta", 12, 12, false, true);
			// Caret 12 lies past "beta" at 6..10 in line one, so searching back selects from 6.
			assertEquals(6, area.getSelectionStart());
		} finally {
			// Resets "isearch.more", which the helper set, because the options are static and
			// outlive this test.
			IncrementalSearch.staticOptions.getOption("isearch.more").setValue(false);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void aNewSearchAbortsTheOneStillRunning() throws Exception {
		// 600,000 characters, so that the first search is meant to still be running when the
		// second call comes.
		JTextArea area = new JTextArea("ab ".repeat(200_000));
		IncrementalSearch search = new IncrementalSearch(area);
		SwingUtilities.invokeAndWait(() -> {
			search.showIsearchPopup(null, false);
			search.searchField.setText("ab");
			search.runNewSearch(false);
		});
		// Read outside the event thread, after the first invokeAndWait has returned.
		Thread first = search.searchThread;
		SwingUtilities.invokeAndWait(() -> search.runNewSearch(false));
		assertSame(first, search.searchThread, "no second search runs beside the first");
		// Stops the delay timer, then gives the first thread up to 5 seconds to end.
		search.delayTimer.stop();
		first.join(5000);
		assertFalse(first.isAlive(), "the first search is aborted");
	}

	/** Searches query (ignoring case) from the selection start..end and returns the starts of the hit marks. */
	static Set<Integer> search(JFrame frame, JTextArea area, String query, int start, int end, boolean inSelection,
			boolean reverse)
			throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The frame is set up only on the first call, so a second call in one test reuses the
			// shown area and keeps its text.
			if (!frame.isVisible()) {
				frame.add(new JScrollPane(area));
				frame.setSize(300, 200);
				frame.setVisible(true);
			}
			area.select(start, end);
			IncrementalSearch search = new IncrementalSearch(area);
			// Both "more" and "reverse" follow the reverse flag; being static, they hold for every
			// IncrementalSearch made afterwards.
			IncrementalSearch.staticOptions.getOption("isearch.more").setValue(reverse);
			IncrementalSearch.staticOptions.getOption("isearch.reverse").setValue(reverse);
			search.showIsearchPopup(area, inSelection);
			// Setting the query in the popup field starts the search, whose result arrives later;
			// hence the polling below.
			search.searchField.setText(query);
		});
		long until = System.currentTimeMillis() + 5000;
		// Polls every 50 ms for up to 5 seconds until the selection differs from start..end; if
		// nothing is found, the loop just ends at the deadline and the caller's asserts see the
		// old selection.
		while (area.getSelectionStart() == start && area.getSelectionEnd() == end && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		Set<Integer> marks = new TreeSet<>();
		SwingUtilities.invokeAndWait(() -> {
			// Only start offsets are kept; the TreeSet sorts them and merges marks that start at
			// the same offset.
			for (Highlighter.Highlight h : area.getHighlighter().getHighlights()) {
				marks.add(h.getStartOffset());
			}
		});
		return marks;
	}

	@Test
	void escapingASelectionKeepsTheRestOfTheText() {
		JTextArea area = new JTextArea("a.b (c.d)");
		RegexEscaper escaper = new RegexEscaper(null, area);
		area.select(4, 9);
		// Only the selection "(c.d)" at 4..9 changes: "(", "." and ")" each get a backslash.
		escaper.escapeRegex(area);
		assertEquals("a.b \\(c\\.d\\)", area.getText());
		area.select(0, 0);
		// With an empty selection the whole text is escaped, so each backslash from before is
		// doubled and followed by the escape of its own character: "\(" becomes "\\\(", while
		// "a.b" becomes "a\.b".
		escaper.escapeRegex(area);
		assertEquals("a\\.b \\\\\\(c\\\\\\.d\\\\\\)", area.getText());
	}
}
