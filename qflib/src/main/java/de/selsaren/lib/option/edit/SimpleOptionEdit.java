/*
 * Provides the base editor panel for one option shown as a text component, with a label placed
 * above it. init builds the label and reads configuration flags, but it does not create the text
 * component. A subclass must assign `text` and then call maybeCommonPostInitSteps; most other
 * methods dereference `text` without a null check. Reading, checking and comparing the value all
 * treat an empty field as a null option value. Highlighting either colours the whole background or
 * adds range highlights, and dehighlight undoes both. Undo events from the document are rewrapped
 * so that this panel appears as their source.
 */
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
import javax.swing.plaf.PanelUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Listens for focus, mouse and undoable edits on its own text component; the focus listener is
 * attached by subclasses such as StringOptionEdit.
 */
public class SimpleOptionEdit extends OptionEdit implements FocusListener, MouseListener, UndoableEditListener {

  private final static QFLogger  logger  = new QFLogger("de.selsaren.lib.option.edit.SimpleOptionEdit");

  /**
   * Created in init; getLabelText and getLabelComponent return it, and it may still be null before
   * init runs.
   */
  protected JLabel               label;
  /**
   * Left null by this class and assigned by a subclass after super.init().
   */
  protected JTextComponent       text;

  /**
   * When true, the first permanent focus gain selects the whole text (see focusGained).
   */
  protected boolean              selectOnFocus;
  /**
   * Cleared when selectOnFocus selects the text, and set again only on a permanent focus loss, so
   * selection happens once per real focus visit.
   */
  protected boolean              canFocus            = true;

  protected boolean              canPopup;

  protected boolean              suppressOutdatedKeyboardShortcuts = true;

  /**
   * Set when a scroll to a highlight has been queued; while it is set, scrollToVisible with
   * onlyOnce does nothing until scrollToVisibleReset clears it.
   */
  protected boolean              scrolledToVisible;

  /**
   * These flags are read in init and acted on by subclasses; StringOptionEdit creates incremental
   * search and a regex escaper from them.
   */
  protected boolean              canIsearch;
  protected boolean              canEscapeRegex;
  /**
   * Makes isModified report false and readValue skip writing, and it keeps the field non-editable
   * in setEnabled and setEditable.
   */
  protected boolean              readonly;

  protected SimpleOptionEdit() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "SimpleOptionEdit()", 139 /* NOI18N */).log();
  }

  @Override
  public void init() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "init()", 154 /* NOI18N */).log();

    setLayout(new BorderLayout());
    disabled = getBoolean("disabled", false); //$NON-NLS-1$
    readonly = getBoolean("readonly", false); //$NON-NLS-1$
    label = new OptionJLabel(getString("label", "")); //$NON-NLS-1$ /* NOI18N */
    label.setName("Label-" + option.getName());
    final String mnemonic = getString("mnemonic", null);
    if (mnemonic != null && mnemonic.length() > 0) {
      label.setDisplayedMnemonic(mnemonic.charAt(0));
    }
    label.setForeground(UIManager.getColor(disabled ? "textInactiveText"
        : "textText"));

    selectOnFocus = getBoolean("select", false); //$NON-NLS-1$
    canPopup = getBoolean("canpopup", true); //$NON-NLS-1$
    canIsearch = getBoolean("canisearch", false); //$NON-NLS-1$
    canEscapeRegex = getBoolean("canescaperegex", false); //$NON-NLS-1$

    suppressOutdatedKeyboardShortcuts = getBoolean("suppressOutdatedKeyboardShortcuts", true); //$NON-NLS-1$
    add(label, BorderLayout.NORTH);

  }

  @Override
  public void updateUI() {
    super.updateUI();

    // The text field may still not be created when the super constructor calls updateUI()
    if (text != null) {
      // Clearing the background before updateUI lets the new look and feel install its default
      // colour, which is then kept as the colour dehighlight restores.
      text.setBackground(null);
      text.updateUI();
      origBackgroundColor = text.getBackground();
    }

  }

  @Override
  public boolean isActive() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "isActive()", 194 /* NOI18N */).log();

    // Reports active only once a subclass has created the component and it accepts edits.
    return text != null && text.isEditable();
  }

  /**
   * Subclasses should call this after assigning their specific component to {@link #text} to set up common stuff.
   */
  public void maybeCommonPostInitSteps() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "maybeCommonPostInitSteps()", 204 /* NOI18N */).log();

    if (text != null) {
      // On macOS, autoscrolling of the text component is switched off.
      if (Misc.OS_IS_MAC_OS_X) {
        text.setAutoscrolls(false);
      }

      if (suppressOutdatedKeyboardShortcuts) {
        ignoreDefaultShortcuts(text);
      }
    }
  }

  @Override
  public boolean isModified() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "isModified()", 228 /* NOI18N */).log();

    // Disabled and read-only edits never count as modified, which matches readValue not writing
    // anything for them.
    if (disabled || readonly) {
      return false;
    }

    @SuppressWarnings("resource")
    String val = text.getText();
    // Empty text equals an empty option value; otherwise it is compared as null. For example,
    // empty text against a null value gives null vs null, which is not modified.
    if ("".equals(val)) {
      if ("".equals(option.getValue())) {
        return false;
      }
      val = null;
    }
    try {
      if (logger.level >= 9) {
        logger.lvlBuild(9, "isModified()", 241 /* NOI18N */)
            .add("val: ").add(val == null ? null : Misc.toHex(val.getBytes())).add("\ntext:")
            .add(Misc.toHex(text.getDocument().getText(0, text.getDocument().getLength()).getBytes()))
            .log();
      }
    } catch (Exception ex) {
      // logging only, failures are ignored
    }

    String oval = option.getValue() == null ? null : option.getValue()
        .toString();
    if (logger.level >= 9) {
      logger.lvlBuild(9, "isModified()", 251 /* NOI18N */).add(
        "oval == null ? null : Misc.toHex(oval.getBytes())",
        oval == null ? null : Misc.toHex(oval.getBytes())).log();
    }
    boolean ret = !Misc.equalOrNull(val, oval);
    if (logger.level >= 9) {
      logger.lvlBuild(9, "isModified()", 259 /* NOI18N */).add("ret", ret).log();
    }
    // Single-line leniency: if the option value is "a\nb" and the field shows "a b", replacing the
    // newline makes rep equal val, so ret becomes false.
    if (ret && !isMultiLine() && !Misc.emptyOrNull(oval)) {
      // Hack for single-line option edits that have a newline in them (e.g. after a copy & paste)
      // If after replacing the newline the string is equal, it doesn't count as a modification
      String rep = oval.replace("\n", " ");
      if (!rep.equals(oval)) {
        if (logger.level >= 9) {
          logger.lvlBuild(9, "isModified()", 265 /* NOI18N */)
              .add("rep: ").add(Misc.toHex(rep.getBytes())).log();
        }
        if (rep.equals(val)) {
          ret = false;
        }
        if (logger.level >= 9) {
          logger.lvlBuild(9, "isModified()", 269 /* NOI18N */).add("ret", ret).log();
        }
      }
    }
    return ret;
  }

  /**
   * @return Whether this {@link SimpleOptionEdit} is displayed in a context that allows and requires multiline input.
   */
  protected boolean isMultiLine() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "isMultiLine()", 278 /* NOI18N */).log();

    // The base class always returns false, so the newline leniency in isModified applies unless a
    // subclass overrides this.
    return false;
  }

  /**
   * In a String option edit this means whether the text field text contains leading or trailing white space.
   */
  @Override
  public boolean isSuspect() {
    // Only modified values are checked, so an unchanged value with spaces is never suspect. For
    // example, " abc" typed as a new value is suspect because trim() changes it.
    if (!isModified()) {
      return false;
    }
    @SuppressWarnings("resource")
    String val = text == null ? null : text.getText();
    if (val != null && !val.equals(val.trim())) {
      if (logger.level >= 9) {
        logger.lvlBuild(9, "isSuspect()", 302 /* NOI18N */)
            .add("suspect value: ").add("val", val).log();
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean checkValue() {
    @SuppressWarnings("resource")
    final String s = text.getText();
    // The option validates empty text as null; on rejection the field takes focus so the user can
    // correct it.
    if (!option.checkValue(this, "".equals(s) ? null
        : s)) {
      text.requestFocus();
      return false;
    }
    return true;
  }

  @Override
  public void readValue() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "readValue()", 336 /* NOI18N */).log();

    if (disabled || readonly) {
      return;
    }
    @SuppressWarnings("resource")
    String s = text.getText();
    // Empty text clears the option to null instead of storing "", mirroring isModified.
    option.setValue(s.equals("") ? null : s);
  }

  @Override
  public void update(Option opt) {
    // Switches to the given option before reading its value, so later readValue and isModified
    // calls use the new option.
    this.option = opt;
    final String newText = getTextFromOption();
    final String oldText = text.getText();
    if (logger.level >= 9) {
      logger.build("update(Option)").add("equal: ")
          .add(Misc.equalOrEmpty(oldText, newText)).add(", oldText: ")
          .add(oldText).add("\nnewText: ").add(newText).log(9);
    }
    // The text is replaced only when it differs (per Misc.equalOrEmpty), so the caret and
    // selection survive a refresh with the same value; after a real change the caret goes to the
    // start.
    if (!Misc.equalOrEmpty(newText, oldText)) {
      text.setText(newText);
      text.setCaretPosition(0);
      text.revalidate();
    }
  }

  protected String getTextFromOption() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getTextFromOption()", 376 /* NOI18N */).log();

    final Object o = option.getValue();
    // A null option value is shown as an empty field.
    return o == null ? ""
        : o.toString();
  }

  public String getLabelText() {
    return label != null ? label.getText() : null;
  }

  public String getText() {
    return text != null ? text.getText() : null;
  }

  public void setText(final String s) {
    // Null is written as an empty field, and the caret keeps its index clamped to the new length;
    // for example, caret 10 with new text "abc" ends at 3.
    final String newText = s == null ? ""
        : s;
    if (text != null) {
      int pos = text.getCaretPosition();

      @SuppressWarnings("resource")
      Point viewPos = null;
      // The scroll position is saved only when the component sits directly in a JViewport, such as
      // inside a scroll pane.
      if (text.getParent() instanceof JViewport) {
        viewPos = ((JViewport) text.getParent()).getViewPosition();
      }
      text.setText(newText);
      text.setCaretPosition(Math.min(pos, newText.length()));
      // Setting the text resets the viewport, so restore its previous position.
      if (viewPos != null) {
        ((JViewport) text.getParent()).setViewPosition(viewPos);
      }
    }
  }

  public JTextComponent getTextComponent() {
    return text;
  }

  public JLabel getLabelComponent() {
    return label;
  }

  @Override
  public void setUI(PanelUI newUI) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "setUI(PanelUI)", 480 /* NOI18N */)
          .addDetail("newUI", newUI).dumpStack();

    super.setUI(newUI);
    // text may still be null at this time
    if (text != null) {
      // Reapplies the enabled state after a UI change so that editability, background and label
      // colour match `disabled` and `readonly` again.
      setEnabled(isEnabled());
    }
  }

  public Highlighter getHighlighter() {
    if (text != null) {
      return text.getHighlighter();
    }
    return null;

  }

  public void setHighlighter(Highlighter hl) {
    if (text != null) {
      text.setHighlighter(hl);
    }
  }

  @Override
  public void highlight(int start, int end) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "highlight(int,int)", 484 /* NOI18N */)
          .addDetail("start", start).addDetail("end", end).log();
    // The pre-highlight background is captured once, so repeated highlights do not overwrite it
    // with a highlight colour.
    if (origBackgroundColor == null) origBackgroundColor = text.getBackground();
    // A 0..0 range colours the whole field instead of marking characters.
    if (start == 0 && end == 0) {
      text.setBackground(getHighlightingColorNonTransparent());
    } else {
      Highlighter hl = getHighlighter();
      if (hl != null && hl instanceof DefaultHighlighter) {
        DefaultHighlighter dhl = (DefaultHighlighter) hl;
        try {
          // Range highlights are added only with a DefaultHighlighter. onlyOnce=true makes only
          // the first highlight since the last dehighlight scroll into view.
          dhl.addHighlight(start, end, new DefaultHighlighter.DefaultHighlightPainter(getHighlightingColor()));
          scrollToVisible(start, end, true);
        } catch (BadLocationException ex) {
          if (logger.level >= 3)
            logger.lvlBuild(3, "highlight(int,int)", 502 /* NOI18N */).add("ex", ex).log();
        }
      }
    }
  }

  @Override
  public void highlight(final int start, final int end,
      final int highlightType) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "highlight(int,int,int)", 539 /* NOI18N */)
          .addDetail("start", start).addDetail("end", end)
          .addDetail("highlightType", highlightType).log();

    // A 0..0 range colours the whole field background instead of adding a range highlight;
    // dehighlight restores origBackgroundColor, taken here unless updateUI took it.
    if (origBackgroundColor == null) origBackgroundColor = text.getBackground();
    if (start == 0 && end == 0) {
      // Only the whole-field case uses highlightType to pick its colour.
      final Color highlightColor = getHighlightingColorNonTransparent(highlightType);
      text.setBackground(highlightColor);
    } else {
      final Highlighter hl = getHighlighter();
      // With no highlighter, or one that is not a DefaultHighlighter, nothing is marked and
      // nothing is scrolled.
      if (hl == null || !(hl instanceof DefaultHighlighter)) {
        return;
      }
      try {
        hl.addHighlight(start, end,
          new DefaultHighlighter.DefaultHighlightPainter(
              getHighlightingColor()));

        scrollToVisible(start, end, true);
      } catch (BadLocationException e) {
        if (logger.level >= 3)
          logger.lvlBuild(3, "highlight(int,int,int)", 554 /* NOI18N */)
              .add("ex", e).log();
      }
    }
  }

  @Override
  public void dehighlight() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "dehighlight()", 567 /* NOI18N */).log();

    // Removing the range highlights also clears scrolledToVisible, so the next highlight scrolls
    // again.
    if (getHighlighter() != null) {
      getHighlighter().removeAllHighlights();
      scrollToVisibleReset();
    }
    // Restores the background captured by highlight or updateUI, undoing a whole-field highlight.
    if (text != null && origBackgroundColor != null) {
      text.setBackground(origBackgroundColor);
      text.repaint();
    }
  }

  @Override
  public boolean matchesFilterText(Predicate<String> matcher) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "matchesFilterText(Predicate<String>)", 584 /* NOI18N */)
          .addDetail("matcher", matcher).log();

    // A match from the superclass check wins; otherwise the option value itself is tested.
    if (super.matchesFilterText(matcher)) {
      return true;
    }
    String val = option.getValue() == null ? null : option.getValue()
        .toString();
    if (val != null && val.contains("<html>")) {
      // Each run of tags, including whitespace between them, becomes one space and &nbsp; is
      // dropped: "<html>a<br>b</html>" gives " a b ".
      val = val.replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", " ").replace("&nbsp;", "");
    }
    // The matcher receives null when the option has no value.
    return matcher.test(val);
  }

  protected void scrollToVisible(final int start, final int end, final boolean onlyOnce) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "scrollToVisible(int,int,boolean)", 614 /* NOI18N */)
          .addDetail("start", start).addDetail("end", end).addDetail("onlyOnce", onlyOnce)
          .log();

    // With onlyOnce=false, a scroll is always queued; otherwise it is queued only when none has
    // been queued since the last reset.
    if (!onlyOnce || !scrolledToVisible) {
      if (text != null) {
        // The flag is set before queueing, so further calls that come before the runnable runs do
        // not queue more scrolls.
        scrolledToVisible = true;
        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            if (logger.level >= 7)
              logger.lvlBuild(7, "scrollToVisible(int,int,boolean).Runnable.run()", 621 /* NOI18N */)
                  .log();

            try {
              // Positions are converted only when the queued runnable runs, so they reflect the
              // component state at that time.
              final Rectangle r1 = text.modelToView(start);
              final Rectangle r2 = text.modelToView(end);
              if (r1 != null && r2 != null) {
                // Bounding box of both positions
                final int x = Math.min(r1.x, r2.x);
                final int y = Math.min(r1.y, r2.y);
                // Example: r1=(10,5,1,16) and r2=(40,5,1,16) give x=10, y=5, width 41-10=31 and
                // height 21-5=16.
                final Rectangle bounds = new Rectangle(x,
                    y,
                    Math.max(r1.x + r1.width, r2.x + r2.width) - x,
                    Math.max(r1.y + r1.height, r2.y + r2.height) - y);
                text.scrollRectToVisible(bounds);
              }
            } catch (BadLocationException e) {
              if (logger.level >= 3)
                logger.lvlBuild(3, "scrollToVisible(int,int,boolean).Runnable.run()", 634 /* NOI18N */)
                    .add("ex", e).log();
            }
          }

        });

      }
    }
  }

  protected void scrollToVisibleReset() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "scrollToVisibleReset()", 649 /* NOI18N */).log();

    this.scrolledToVisible = false;
  }

  @Override
  public void focusGained(FocusEvent e) {
    // Temporary focus gains, and gains after the text was already selected in this visit, leave
    // the selection alone.
    if (selectOnFocus && !e.isTemporary() && canFocus) {
      canFocus = false;
      text.setSelectionStart(0);
      text.setSelectionEnd(text.getDocument().getLength());
    }
  }

  @Override
  public void focusLost(FocusEvent e) {
    // A temporary loss, such as when another window briefly takes focus, keeps canFocus false, so
    // returning does not reselect the text.
    if (!e.isTemporary()) {
      canFocus = true;
    }
  }

  @Override
  public void mousePressed(MouseEvent e) {
  }

  @Override
  public void mouseReleased(MouseEvent e) {
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "mouseClicked(MouseEvent)", 747 /* NOI18N */)
          .addDetail("e", e).log();

    // Moves the caret to the text position under the click point.
    int pos = text.viewToModel(new Point(e.getX(), e.getY()));
    text.setCaretPosition(pos);
  }

  @Override
  public void mouseEntered(MouseEvent e) {
  }

  @Override
  public void mouseExited(MouseEvent e) {
  }

  @Override
  public void setEnabled(boolean enabled) {
    // The configured `disabled` flag overrides any request to enable.
    if (disabled) {
      enabled = false;
    }
    // A read-only edit stays non-editable even when enabled.
    text.setEditable(enabled && !readonly);
    // Resetting to the look and feel's text field background also drops any whole-field highlight
    // colour.
    text.setBackground(UIManager.getColor("TextField.background"));

    if (enabled) {
      label.setForeground(UIManager.getColor("textText"));

    } else {
      label.setForeground(UIManager.getColor("textInactiveText"));

    }

    label.revalidate();

  }

  @Override
  public boolean isEnabled() {
    // Enabled state is read back from editability, so a read-only edit reports false here.
    return text.isEditable();
  }

  public void setEditable(final boolean value) {
    if (text == null)
      return;
    // Does nothing before a subclass has created the component; `readonly` still wins over
    // value=true.
    text.setEditable(value && !readonly);
  }

  public boolean isEditable() {
    return text != null && text.isEditable();
  }

  @Override
  public void requestFocus() {
    text.requestFocus();
  }

  /**
   * Empty hook; subclasses override it to add their own action.
   */
  public void customEscapeRegexAction() {
    // Override for custom actions
  }

  @Override
  public void undoableEditHappened(final UndoableEditEvent e) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "undoableEditHappened(UndoableEditEvent)", 891 /* NOI18N */)
          .addDetail("edit", e).log();

    // Overriding the event with ourselves lets the undo manager think of us as the source;
    // this is advantageous if we want our client to receive the undo/redo event
    fireUndoableEditHappened(new UndoableEditEvent(this, new FocusingUndoableEdit(text, e.getEdit())));

  }

  @Override
  public void addUndoableEditListener(UndoableEditListener l) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "addUndoableEditListener(UndoableEditListener)", 907 /* NOI18N */)
          .addDetail("listener", l).log();

    super.addUndoableEditListener(l);
    if (text != null) {
      // Re-register so that this edit is registered on the document only once
      text.getDocument().removeUndoableEditListener(this);
      text.getDocument().addUndoableEditListener(this);
    }
  }

  @Override
  public void removeUndoableEditListener(UndoableEditListener l) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "removeUndoableEditListener(UndoableEditListener)", 926 /* NOI18N */)
          .addDetail("listener", l).log();

    super.removeUndoableEditListener(l);
    // the edit keeps listening to the document while any of its own listeners is left
    if (text != null && (listeners == null || listeners.isEmpty())) {
      // Detaching only when no listeners remain keeps document edits flowing while anyone still
      // listens.
      text.getDocument().removeUndoableEditListener(this);
    }
  }

}
