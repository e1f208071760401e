/*
 * A Swing option editor that shows a label above a text component and maps between the text shown
 * and the option's value, with empty text standing for a null value. init() builds the label and
 * reads flags from the option's settings, and maybeCommonPostInitSteps() adjusts the text
 * component once it has been assigned. Many methods use the text field without a null check, so it
 * must be set before they run. isModified, isSuspect, checkValue and readValue compare, check and
 * store the text, while update pushes a new option value into it. Highlighting and scrolling share
 * the scrolledToVisible flag and the saved background color, and document undo edits are rewrapped
 * and passed on to this editor's own listeners.
 */
package de.selsaren.lib.option;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.edit.FocusingUndoableEdit;
import de.selsaren.lib.option.edit.OptionEdit;
import de.selsaren.lib.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * This implementation provides a label at the top of the OptionEdit and a JTextComponent below it.
 */
public class SimpleOptionEdit extends OptionEdit implements FocusListener, MouseListener, UndoableEditListener {
	private static final QFLogger logger = new QFLogger(SimpleOptionEdit.class.getName());

	protected JLabel label;
	protected JTextComponent text;
	/**
	 * Set from the "select" setting; when true, a permanent focus gain selects the whole text.
	 */
	protected boolean selectOnFocus;
	/**
	 * Lets select-on-focus happen only once per permanent focus gain; focusLost sets it back to
	 * true after a permanent loss.
	 */
	protected boolean canFocus = true;
	protected boolean canPopup;
	/**
	 * When true, maybeCommonPostInitSteps passes the text component to ignoreDefaultShortcuts.
	 */
	protected boolean suppressOutdatedKeyboardShortcuts = true;
	/**
	 * Set when scrollToVisible schedules a scroll; with onlyOnce, later calls are skipped until
	 * scrollToVisibleReset clears it, which dehighlight does.
	 */
	protected boolean scrolledToVisible;
	protected boolean canIsearch;
	protected boolean canEscapeRegex;
	/**
	 * Captured on the first highlight call and restored by dehighlight after a whole-background
	 * highlight.
	 */
	protected Color origBackgroundColor;

	/**
	 * Call init() later on in the process.
	 */
	protected SimpleOptionEdit() {
		// The level check means the log message is only built when that level is enabled; the same
		// pattern is used throughout.
		if (logger.level >= 7) logger.lvlBuild(7, "SimpleOptionEdit()", 136).log();
	}

	/**
	 * Call this in implementations.
	 */
	public void init() {
		if (logger.level >= 7) logger.lvlBuild(7, "init()", 151).log();
		setLayout(new BorderLayout());
		label = new JLabel(getString("label", ""));
		// Uses the option's name, so option must already be set when init runs.
		label.setName("Label-"+option.getName());
		String mnemonic = getString("mnemonic", null);
		// Only the first character of the mnemonic setting is used; a null or empty setting leaves
		// the label without one.
		if (mnemonic != null && mnemonic.length() > 0) label.setDisplayedMnemonic(mnemonic.charAt(0));
		// Once set, setEnabled forces the editor to stay non-editable regardless of its argument.
		disabled = getBoolean("disabled", false);
		label.setForeground(UIManager.getColor(disabled ? "textInactiveText" : "textText"));
		selectOnFocus = getBoolean("select", false);
		canPopup = getBoolean("canpopup", true);
		canIsearch = getBoolean("canisearch", false);
		canEscapeRegex = getBoolean("canescaperegex", false);
		suppressOutdatedKeyboardShortcuts = getBoolean("suppressOutdatedKeyboardShortcuts", true);
		add(label, BorderLayout.NORTH);
	}

	/**
	 * Common steps to run after the text component has been created.
	 */
	public void maybeCommonPostInitSteps() {
		if (logger.level >= 7) logger.lvlBuild(7, "maybeCommonPostInitSteps()", 180).log();
		// If text has not been assigned yet, nothing happens.
		if (text != null) {
			if (Misc.OS_IS_MAC_OS_X)
			// Disable autoscrolling on macOS
				text.setAutoscrolls(false);
			if (this.suppressOutdatedKeyboardShortcuts) this.ignoreDefaultShortcuts(text);
		}
	}

	/** {@inheritDoc} */
	public boolean isModified() {
		if (logger.level >= 7) logger.lvlBuild(7, "isModified()", 204).log();
		String newText = text.getText();
		// Empty text matches an empty-string value directly; against any other value it is
		// compared as null, so empty text and a null value count as unchanged.
		if ("".equals(newText)) // treat "" === null
		{
			if ("".equals(option.getValue())) return false;
			else
				newText = null;
		}
		if (logger.level >= 9) try {
			logger.lvlBuild(9, "isModified()", 215).add("val: ").add(newText == null ? null : Misc.toHex(newText.getBytes())).add("\ntext:")
					.add(Misc.toHex(text.getDocument().getText(0, text.getDocument().getLength()).getBytes())).log();
		} catch (Exception ex) {}

		String oval = option.getValue() == null ? null : option.getValue().toString();
		if (logger.level >= 9) logger.lvlBuild(9, "isModified()", 225).add("oval == null ? null : Misc.toHex(oval.getBytes())", oval == null ? null : Misc.toHex(oval.getBytes())).log();
		boolean ret = !Misc.equalOrNull(newText, oval);
		if (logger.level >= 9) logger.lvlBuild(9, "isModified()", 233).add("ret", ret).log();
		// For example, a value "a\nb" shown in a single-line component as "a b" is not reported as
		// modified.
		if (ret && !isMultiLine() && !Misc.emptyOrNull(oval)) {
			// A single-line component shows line breaks of the value as spaces.
			String rep = oval.replace("\n", " ");
			if (!rep.equals(oval)) {
				if (logger.level >= 9) logger.lvlBuild(9, "isModified()", 239).add("rep: ").add(Misc.toHex(rep.getBytes())).log();
				if (rep.equals(newText)) ret = false;
				if (logger.level >= 9) logger.lvlBuild(9, "isModified()", 243).add("ret", ret).log();
			}
		}
		return ret;
	}

	/**
	 * Returning false makes isModified accept line breaks shown as spaces.
	 */
	protected boolean isMultiLine() {
		if (logger.level >= 7) logger.lvlBuild(7, "isMultiLine()", 252).log();
		return false;
	}

	/** {@inheritDoc} */
	public boolean isSuspect() {
		// Only a modified value can be suspect; it is suspect when trimming changes it, e.g. "abc
		// " or " abc".
		if (!isModified()) return false;
		String val = text == null ? null : text.getText();
		// non-modified may have any characters at start/end. We assume this was intentionally.
		if (val != null && !val.equals(val.trim())) {
			if (logger.level >= 9) logger.lvlBuild(9, "isSuspect()", 276).add("suspect value: ").add("val", val).log();
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean checkValue() {
		String val = text.getText();
		// Empty text is checked as null, matching what readValue stores; on failure focus returns
		// to the text so the user can correct it.
		if (!option.checkValue(this, "".equals(val) ? null : val)) {
			text.requestFocus();
			return false;
		}
		return true;
	}

	/** {@inheritDoc} */
	public void readValue() {
		if (logger.level >= 7) logger.lvlBuild(7, "readValue()", 310).log();
		String newValue = text.getText();
		// Empty text is stored as null.
		option.setValue(newValue.equals("") ? null : newValue);
	}

	/** {@inheritDoc} */
	public void update(Option option) {
		this.option = option;
		Object newValObj = option.getValue();
		String newVal = newValObj == null ? "" : newValObj.toString();
		String oldText = text.getText();
		if (logger.level >= 9) logger.build("update(Option)").add("equal: ").add(Misc.equalOrEmpty(oldText, newVal)).add(", oldText: ").add(oldText).add("\nnewText: ").add(newVal).log(9);
		// The text is only rewritten when it differs, so the caret and selection are kept when the
		// value is unchanged; a rewrite puts the caret at 0.
		if (!Misc.equalOrEmpty(newVal, oldText)) {
			text.setText(newVal);
			text.setCaretPosition(0);
			text.revalidate();
		}
	}

	public String getLabelText() {
		return label != null ? label.getText() : null;
	}

	public String getText() {
		return text != null ? text.getText() : null;
	}

	public void setText(String value) {
		if (value == null) value = "";
		if (text != null) {
			// Caret and viewport position are saved so replacing the text does not jump the view;
			// a caret past the new end is clamped, e.g. caret 10 with a 4-character value becomes
			// 4.
			int cp = text.getCaretPosition();
			Point p = null;
			if (text.getParent() instanceof JViewport) p = ((JViewport) text.getParent()).getViewPosition();
			text.setText(value);
			if (cp < value.length())
				text.setCaretPosition(cp);
			else
				text.setCaretPosition(value.length());
			if (p != null) ((JViewport) text.getParent()).setViewPosition(p);
		}
	}

	public JTextComponent getTextComponent() {
		return text;
	}

	public JLabel getLabelComponent() {
		return label;
	}

	public Highlighter getHighlighter() {
		return text != null ? text.getHighlighter() : null;
	}

	public void setHighlighter(Highlighter highlighter) {
		if (text != null) text.setHighlighter(highlighter);
	}

	public void highlight(int from, int to) {
		if (logger.level >= 7) logger.lvlBuild(7, "highlight(int,int)", 483).addDetail("start", from).addDetail("end", to).log();
		// Saved only once, so repeated highlights do not capture the highlight color as the
		// original.
		if (origBackgroundColor == null) origBackgroundColor = text.getBackground();
		// The range 0 to 0 colors the whole background instead of adding a range highlight.
		if (from == 0 && to == 0) {
			text.setBackground(getHighlightingColorNonTransparent());
		} else {
			Highlighter highlighter = getHighlighter();
			// With no highlighter, or one that is not a DefaultHighlighter, the range is not
			// highlighted.
			if (highlighter != null && highlighter instanceof DefaultHighlighter) {
				try {
					highlighter.addHighlight(from, to, new DefaultHighlighter.DefaultHighlightPainter(getHighlightingColor()));
					// onlyOnce is true, so only the first highlight scrolls until dehighlight
					// resets the flag.
					scrollToVisible(from, to, true);
				} catch (BadLocationException e) {
					// An invalid range is logged and otherwise ignored.
					if (logger.level >= 3) logger.lvlBuild(3, "highlight(int,int)", 501).add("ex", e).log();
				}
			}
		}
	}

	public void dehighlight() {
		if (logger.level >= 7) logger.lvlBuild(7, "dehighlight()", 514).log();
		// Removing the highlights also clears the scroll flag so the next highlight scrolls again.
		if (getHighlighter() != null) {
			getHighlighter().removeAllHighlights();
			scrollToVisibleReset();
		}
		// The background is restored only if it still shows the whole-component highlight color
		// set by highlight(0, 0).
		if (text.getBackground().equals(getHighlightingColorNonTransparent())) {
			text.setBackground(origBackgroundColor);
			text.repaint();
		}
	}

	public boolean matchesFilterText(Predicate<String> filterTextMatcher) {
		if (logger.level >= 7) logger.lvlBuild(7, "matchesFilterText(Predicate<String>)", 531).addDetail("matcher", filterTextMatcher).log();
		// The superclass match is tried first; the option value is only tested when it fails.
		if (super.matchesFilterText(filterTextMatcher)) return true;
		String val = option.getValue() == null ? null : option.getValue().toString();
		if (val != null) {
			if (val.contains("<html>")) {
				// A tag, or a run of tags separated only by whitespace, becomes a single space,
				// and &nbsp; is removed. "<html><b>a</b> <i>b</i>" becomes " a b ". A null value
				// reaches the matcher as null.
				val = val.replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", " ").replace("&nbsp;", "");
			}
		}
		// A null value reaches the matcher as null.
		return filterTextMatcher.test(val);
	}

	/**
	 * Scroll the given text range of the component to visible.
	 * 
	 * @param start
	 *            the start position of the filter pattern in the component's text
	 * @param end
	 *            the position one after the end of the filter pattern in the component's text
	 * @param onlyOnce
	 *            whether we only want to scroll into view the first time; if false the caller is responsible for calling
	 *            {@link #scrollToVisibleReset()}
	 */
	protected void scrollToVisible(final int start, final int end, boolean onlyOnce) {
		if (logger.level >= 7) logger.lvlBuild(7, "scrollToVisible(int,int,boolean)", 561).addDetail("start", start).addDetail("end", end).addDetail("onlyOnce", onlyOnce).log();
		// With onlyOnce false, every call scrolls.
		if (!onlyOnce || !scrolledToVisible) {
			if (text != null) {
				// The flag is set before the deferred scroll runs, so a second call made before it
				// runs is already skipped.
				this.scrolledToVisible = true;
				// The scroll runs later on the event dispatch thread rather than inside this call.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (logger.level >= 7) logger.lvlBuild(7, "scrollToVisible(int,int,boolean).Runnable.run()", 568).log();
						try {
							Rectangle rStart = text.modelToView(start);
							Rectangle rEnd = text.modelToView(end);
							// modelToView can return null, for example before the component has
							// been laid out; then no scroll happens.
							if (rStart != null && rEnd != null) {
								int minX = Math.min(rStart.x, rEnd.x);
								int minY = Math.min(rStart.y, rEnd.y);
								// For example, rStart (10,0,1,16) and rEnd (50,16,1,16) merge to
								// (10,0,41,32).
								Rectangle mergedRect =
										// Merged rectangle:
										// x == min x of both rectangles
										// y == min y of both rectangles
										// x+w == max x+w of both rectangles
										// y+h == max y+h of both rectangles
										new Rectangle(minX, minY, Math.max(rStart.x + rStart.width, rEnd.x + rEnd.width) - minX, Math.max(rStart.y + rStart.height, rEnd.y + rEnd.height) - minY);
								text.scrollRectToVisible(mergedRect);
							}
						} catch (BadLocationException ex) {
							if (logger.level >= 3) logger.lvlBuild(3, "scrollToVisible(int,int,boolean).Runnable.run()", 581).add("ex", ex).log();
						}
					}
				});
			}
		}
	}

	protected void scrollToVisibleReset() {
		if (logger.level >= 7) logger.lvlBuild(7, "scrollToVisibleReset()", 596).log();
		this.scrolledToVisible = false;
	}

	/** {@inheritDoc} */
	public void focusGained(FocusEvent e) {
		// Temporary focus changes, such as switching windows, neither trigger nor re-enable the
		// select-all.
		if (selectOnFocus && !e.isTemporary() && canFocus) {
			canFocus = false;
			text.setSelectionStart(0);
			text.setSelectionEnd(text.getDocument().getLength());
		}
	}

	/** {@inheritDoc} */
	public void focusLost(FocusEvent e) {
		if (!e.isTemporary()) canFocus = true;
	}

	/** {@inheritDoc} */
	public void mousePressed(MouseEvent e) {}

	/** {@inheritDoc} */
	public void mouseReleased(MouseEvent e) {}

	/** {@inheritDoc} */
	public void mouseClicked(MouseEvent e) {
		if (logger.level >= 7) logger.lvlBuild(7, "mouseClicked(MouseEvent)", 694).addDetail("e", e).log();
		// Moves the caret to the model position under the click.
		text.setCaretPosition(text.viewToModel(new Point(e.getX(), e.getY())));
	}

	/** {@inheritDoc} */
	public void mouseEntered(MouseEvent e) {}

	/** {@inheritDoc} */
	public void mouseExited(MouseEvent e) {}

	/** {@inheritDoc} */
	public void setEnabled(boolean b) {
		// The disabled setting read in init overrides any request to enable.
		if (disabled) b = false;
		// Editability, not the component's enabled state, represents "enabled" here; isEnabled
		// reads it back.
		text.setEditable(b);
		// The background is reset to the text field color in both states.
		text.setBackground(UIManager.getColor("TextField.background"));
		if (b)
			label.setForeground(UIManager.getColor("textText"));
		else
			label.setForeground(UIManager.getColor("textInactiveText"));
	}

	/** {@inheritDoc} */
	public boolean isEnabled() {
		return text.isEditable();
	}

	/** {@inheritDoc} */
	@Override
	public void requestFocus() {
		text.requestFocus();
	}

	/**
	 * Hook for a custom escape-regex action. The default implementation does nothing.
	 */
	public void customEscapeRegexAction() {}

	/** {@inheritDoc} */
	public void undoableEditHappened(UndoableEditEvent e) {
		if (logger.level >= 7) logger.lvlBuild(7, "undoableEditHappened(UndoableEditEvent)", 818).addDetail("edit", e).log();
		// The document's edit is wrapped together with the text component and re-fired with this
		// editor as the source.
		fireUndoableEditHappened(new UndoableEditEvent(this, new FocusingUndoableEdit(text, e.getEdit())));
	}

	public void addUndoableEditListener(UndoableEditListener l) {
		if (logger.level >= 7) logger.lvlBuild(7, "addUndoableEditListener(UndoableEditListener)", 834).addDetail("listener", l).log();
		// If text is still null, the document is not hooked here, and a later call after text is
		// set is needed.
		super.addUndoableEditListener(l);
		if (text != null) {
			// Remove first so that this listener is registered on the document only once
			text.getDocument().removeUndoableEditListener(this);
			text.getDocument().addUndoableEditListener(this);
		}
	}

	public void removeUndoableEditListener(UndoableEditListener l) {
		if (logger.level >= 7) logger.lvlBuild(7, "removeUndoableEditListener(UndoableEditListener)", 853).addDetail("listener", l).log();
		super.removeUndoableEditListener(l);
		// The editor stays registered on the document while any listener remains, and detaches
		// only when none are left.
		if (text != null && (listeners == null || listeners.isEmpty())) {
			text.getDocument().removeUndoableEditListener(this);
		}
	}
}
