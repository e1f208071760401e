package de.selsaren.lib.option.edit;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.Option;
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
 * Label above a single text component that edits one option value. Subclasses must create text,
 * because most methods here use it without a null check.
 */
public class SimpleOptionEdit extends OptionEdit implements FocusListener, MouseListener, UndoableEditListener {

	private final static QFLogger logger = new QFLogger("de.selsaren.lib.option.edit.SimpleOptionEdit");

  protected JLabel label;
  protected JTextComponent text;
  protected boolean selectOnFocus;
  /** Whether the next permanent focus gain may select the whole text. Set to false after selecting, reset to true on permanently losing the focus. */
  protected boolean canFocus = true;
  protected boolean canPopup;
  protected boolean suppressOutdatedKeyboardShortcuts = true;
  protected boolean scrolledToVisible;
  protected boolean canIsearch;
  protected boolean canEscapeRegex;
  protected Color origBackgroundColor;

  protected SimpleOptionEdit() {
		if (logger.level >= 7) logger.lvlBuild(7, "SimpleOptionEdit()", 137).log();
	}

  @Override
  public void init() {
		if (logger.level >= 7) logger.lvlBuild(7, "init()", 152).log();
		setLayout(new BorderLayout());
    label = new JLabel(getString("label", ""));
    label.setName("Label-"+option.getName());
    String mn = getString("mnemonic", null);
    if (mn != null && mn.length()>0) {
      label.setDisplayedMnemonic(mn.charAt(0));
    }
    disabled = getBoolean("disabled", false);
    label.setForeground(UIManager.getColor(disabled ? "textInactiveText" : "textText"));
    selectOnFocus = getBoolean("select", false);
    canPopup = getBoolean("canpopup", true);
    canIsearch = getBoolean("canisearch", false);
    canEscapeRegex = getBoolean("canescaperegex", false);
    suppressOutdatedKeyboardShortcuts = getBoolean("suppressOutdatedKeyboardShortcuts", true);
    add(label, BorderLayout.NORTH);
  }

	/** Some steps that are common to all text components. These wouldn't be executed
	 * if a subclass does not call super.init() but still uses a JTextComponent, so
	 * subclasses should call this themselves after init()ing their text field. */
	public void maybeCommonPostInitSteps() {
		if (logger.level >= 7) logger.lvlBuild(7, "maybeCommonPostInitSteps()", 181).log();
		if (text != null) {
      if (Misc.OS_IS_MAC_OS_X) text.setAutoscrolls(false);
	    if (suppressOutdatedKeyboardShortcuts) ignoreDefaultShortcuts(text);
		}
	}

  @Override
  public boolean isModified() {
		if (logger.level >= 7) logger.lvlBuild(7, "isModified()", 205).log();
    String val = text.getText();
    // Empty text counts as unmodified against an empty option value. Otherwise it is treated as
    // null, so it matches an option whose value is null.
    if ("".equals(val)) {
      if ("".equals(option.getValue())) {
        return false;
      } else {
        val = null;
      }
    }
    try {
	    if (logger.level >= 9) logger.lvlBuild(9, "isModified()", 216).
				    add("val: ").add((val == null) ? null : Misc.toHex(val.getBytes())).
				    add("\ntext:").add(Misc.toHex(text.getDocument().getText(0, text.getDocument().getLength()).getBytes())).
				    log();
    } catch (Exception ex) {
    }
    String oval = (option.getValue() == null) ? null : option.getValue().toString();
	  if (logger.level >= 9) logger.lvlBuild(9, "isModified()", 226).
			  add("oval == null ? null : Misc.toHex(oval.getBytes())", (oval == null) ? null : Misc.toHex(oval.getBytes())).
			  log();
	  // For example, with val null and oval null this gives false, and with val null and oval "x"
	  // it gives true.
	  boolean ret = !Misc.equalOrNull(val, oval);
	  if (logger.level >= 9) logger.lvlBuild(9, "isModified()", 234).add("ret", ret).log();

		// For example, with oval "a\nb" and text "a b", rep equals val, so ret turns back to
		// false.
		if (ret && !isMultiLine() && !Misc.emptyOrNull(oval)) {
			// The old value could contain line breaks if the option is single-line only (e.g. some
			// overwritten setValue() does set something that contains newline chars but multiLine
			// wasn't activated) and this can lead to an unnecessary store action: the New value read 
			// out from the text component will have no newline characters, so a difference will always
			// be detected if the old value did have them. Note that this should only be done if 
			// oval is not empty().
			String rep = oval.replace("\n", " ");
			if (!rep.equals(oval)) {
				if (logger.level >= 9) logger.lvlBuild(9, "isModified()", 240).add("rep: ").add(Misc.toHex(rep.getBytes())).log();
				if (rep.equals(val)) ret = false;
			  if (logger.level >= 9) logger.lvlBuild(9, "isModified()", 244).add("ret", ret).log();
			}
		}

		return ret;
	}

  protected boolean isMultiLine() {
		if (logger.level >= 7) logger.lvlBuild(7, "isMultiLine()", 253).log();
		return false;
	}

  @Override
  public boolean isSuspect() {
    if (!isModified()) return false;
    String val = (text == null) ? null : text.getText();
    // Leading or trailing whitespace makes a modified value suspect, e.g. " x" or "x ".
    if (val != null && !val.equals(val.trim())) {
			if (logger.level >= 9) logger.lvlBuild(9, "isSuspect()", 277).
				add("suspect value: ").
				add("val", val).
				log();
      return true;
    }
    return false;
  }

  @Override
  public boolean checkValue() {
    String val = text.getText();
    // Empty text is checked as null, the same as readValue stores it.
    if (!option.checkValue(this, "".equals(val) ? null : val)) {
      // Focus goes back to the field so the rejected value can be corrected right away.
      text.requestFocus();
      return false;
    }
    return true;
  }

  @Override
  public void readValue() {
		if (logger.level >= 7) logger.lvlBuild(7, "readValue()", 311).log();
		String val = text.getText();
    // Empty text is stored as null, never as "".
    option.setValue(val.equals("") ? null : val);
  }

  @Override
  public void update(Option opt) {
    option = opt;
    Object val = opt.getValue();
    String nval = (val == null) ? "" : val.toString();
    String oval = text.getText();
    if (logger.level >= 9) logger.build("update(Option)").
	    add("equal: ").add(Misc.equalOrEmpty(oval, nval)).
	    add(", oldText: ").add(oval).
	    add("\nnewText: ").add(nval).
	    log(9);
    // Text is only replaced when it differs, so an unchanged value keeps the user's caret and
    // generates no document edit.
    if (!Misc.equalOrEmpty(nval, oval)) {
      text.setText(nval);
      text.setCaretPosition(0);
      text.revalidate();
    }
  }

  public String getLabelText() {
    return (label == null) ? null : label.getText();
  }

  public String getText() {
    return (text == null) ? null : text.getText();
  }

  public void setText(String val) {
    if (val == null) val = "";
    if (text != null) {
      // Caret and scroll position are restored after replacing the text. The caret is clamped to
      // the new length, e.g. caret 10 with new text of length 4 gives 4.
      int cpos = text.getCaretPosition();
      Point vpos = null;
      if (text.getParent() instanceof JViewport) vpos = ((JViewport) text.getParent()).getViewPosition();
      text.setText(val);
      text.setCaretPosition(Math.min(cpos, val.length()));
      if (vpos != null) ((JViewport) text.getParent()).setViewPosition(vpos);
    }
  }

  public JTextComponent getTextComponent() {
    return text;
  }

  public JLabel getLabelComponent() {
    return label;
  }

  public Highlighter getHighlighter() {
    if (text != null) return text.getHighlighter();
    return null;
  }

  public void setHighlighter(Highlighter highlighter) {
    if (text != null) text.setHighlighter(highlighter);
  }

  @Override
  public void highlight(int start, int end) {
	  if (logger.level >= 7) logger.lvlBuild(7, "highlight(int,int)", 484).
			  addDetail("start", start).addDetail("end", end).
			  log();
    // Remembered only on the first highlight, so later calls cannot record the highlight color as
    // the original.
    if (origBackgroundColor == null) origBackgroundColor = text.getBackground();
    // The range 0..0 highlights the whole field through its background instead of a text range.
    if (start == 0 && end == 0) {
      text.setBackground(getHighlightingColorNonTransparent());
    } else {
      Highlighter hl = getHighlighter();
      // Range highlights are only added when the highlighter is a DefaultHighlighter. Otherwise
      // the call does nothing.
      if (hl != null && hl instanceof DefaultHighlighter) {
        DefaultHighlighter dhl = (DefaultHighlighter) hl;
        try {
          dhl.addHighlight(start, end, new DefaultHighlighter.DefaultHighlightPainter(getHighlightingColor()));
          // Scrolls only once per highlighting pass, so the first match stays in view. dehighlight
          // resets this.
          scrollToVisible(start, end, true);
        } catch (BadLocationException ex) {
				  if (logger.level >= 3) logger.lvlBuild(3, "highlight(int,int)", 502).
						  add("ex", ex).
						  log();
        }
      }
    }
  }

  @Override
  public void dehighlight() {
		if (logger.level >= 7) logger.lvlBuild(7, "dehighlight()", 515).log();
		if (getHighlighter() != null) {
      getHighlighter().removeAllHighlights();
      scrollToVisibleReset();
    }
    // The background is only restored when it still shows the color set by highlight(0,0).
    if (text.getBackground().equals(getHighlightingColorNonTransparent())) {
      text.setBackground(origBackgroundColor);
      text.repaint();
    }
  }
  
  @Override
  public boolean matchesFilterText(Predicate<String> matcher) {
	  if (logger.level >= 7) logger.lvlBuild(7, "matchesFilterText(Predicate<String>)", 532).addDetail("matcher", matcher).log();
		if (super.matchesFilterText(matcher)) return true;
		String val = (option.getValue() == null) ? null : option.getValue().toString();
		// Tags are replaced so the matcher sees plain text. Runs of tags separated only by
		// whitespace become one space, e.g. "<html><b>a</b></html>" becomes " a ".
		if (val != null && val.contains("<html>")) {
			val = val.replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", " ");
			val = val.replace("&nbsp;", "");
		}
		// val may be null when the option has no value.
		return matcher.test(val);
  }

  protected void scrollToVisible(final int start, final int end, boolean onlyOnce) {
	  if (logger.level >= 7) logger.lvlBuild(7, "scrollToVisible(int,int,boolean)", 562).
			  addDetail("start", start).addDetail("end", end).addDetail("onlyOnce", onlyOnce).
			  log();
    // With onlyOnce set, scrolling is skipped until scrollToVisibleReset clears the flag.
    if ((!onlyOnce || !scrolledToVisible) && text != null) {
      scrolledToVisible = true;
      // Runs later on the event thread. modelToView can return null while the component has no
      // size yet, which the null check covers.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
					if (logger.level >= 7) logger.lvlBuild(7, "scrollToVisible(int,int,boolean).Runnable.run()", 569).log();
          try {
            Rectangle startRect = text.modelToView(start);
            Rectangle endRect = text.modelToView(end);
            if (startRect != null && endRect != null) {
              // The smallest rectangle covering both positions. For example, (10,0,1,16) and
              // (50,0,1,16) give (10,0,41,16).
              int x = Math.min(startRect.x, endRect.x);
              int y = Math.min(startRect.y, endRect.y);
              Rectangle visibleRect = new Rectangle(x,
                                                    y,
                                                    Math.max(startRect.x + startRect.width, endRect.x + endRect.width) - x,
                                                    Math.max(startRect.y + startRect.height, endRect.y + endRect.height) - y
                                                    );
              text.scrollRectToVisible(visibleRect);
            }
          } catch (BadLocationException ex) {
						if (logger.level >= 3) logger.lvlBuild(3, "scrollToVisible(int,int,boolean).Runnable.run()", 582).
								add("ex", ex).
								log();
          }
        }
      });
    }
  }

  protected void scrollToVisibleReset() {
		if (logger.level >= 7) logger.lvlBuild(7, "scrollToVisibleReset()", 597).log();
		scrolledToVisible = false;
  }

  public void focusGained(FocusEvent e) {
    // Temporary focus changes never select. After one selection, canFocus blocks reselecting until
    // focus is permanently lost.
    if (selectOnFocus && !e.isTemporary() && canFocus) {
      canFocus = false;
      text.setSelectionStart(0);
      text.setSelectionEnd(text.getDocument().getLength());
    }
  }

  public void focusLost(FocusEvent e) {
    if (!e.isTemporary()) canFocus = true;
  }

  public void mousePressed(MouseEvent e) {
    // nothing
  }

  public void mouseReleased(MouseEvent e) {
    // nothing
  }

  public void mouseClicked(MouseEvent e) {
		if (logger.level >= 7) logger.lvlBuild(7, "mouseClicked(MouseEvent)", 695).addDetail("e", e).log();
		text.setCaretPosition(text.viewToModel(new Point(e.getX(), e.getY())));
  }

  public void mouseEntered(MouseEvent e) {
    // nothing
  }

  public void mouseExited(MouseEvent e) {
    // nothing
  }

  public void setEnabled(boolean enable) {
    // The configured "disabled" flag overrides any request to enable.
    if (disabled) enable = false;
    text.setEditable(enable);
    text.setBackground(UIManager.getColor("TextField.background"));
    if (enable) label.setForeground(UIManager.getColor("textText"));
    else label.setForeground(UIManager.getColor("textInactiveText"));
  }

  public boolean isEnabled() {
    // Enabled state is the editable state of the text component.
    return text.isEditable();
  }

  public void requestFocus() {
    text.requestFocus();
  }

  public void customEscapeRegexAction() {
  }

// always call the listeners from edits of the text document of this component with this component as source
  public void undoableEditHappened(UndoableEditEvent e) {
		if (logger.level >= 7) logger.lvlBuild(7, "undoableEditHappened(UndoableEditEvent)", 819).
				addDetail("edit", e).
				log();
		// The edit is wrapped in a FocusingUndoableEdit bound to text and re-fired with this
		// component as source.
		fireUndoableEditHappened(new UndoableEditEvent(this, new FocusingUndoableEdit(text, e.getEdit())));
  }

  @Override
  public void addUndoableEditListener(UndoableEditListener l) {
		if (logger.level >= 7) logger.lvlBuild(7, "addUndoableEditListener(UndoableEditListener)", 835).
				addDetail("listener", l).
				log();
		super.addUndoableEditListener(l);
    // Before init text is null, so only the superclass registration happens.
    if (text != null) {
      // avoid having multiple instances as listener
      text.getDocument().removeUndoableEditListener(this);
      text.getDocument().addUndoableEditListener(this);
    }
  }

  @Override
  public void removeUndoableEditListener(UndoableEditListener l) {
		if (logger.level >= 7) logger.lvlBuild(7, "removeUndoableEditListener(UndoableEditListener)", 854).
				addDetail("listener", l).
				log();
    super.removeUndoableEditListener(l);
    if (text != null) text.getDocument().removeUndoableEditListener(this);
  }

}
