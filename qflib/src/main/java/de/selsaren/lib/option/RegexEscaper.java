package de.selsaren.lib.option;

import de.selsaren.lib.gui.PopupHandler;
import de.selsaren.lib.gui.PopupManager;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.edit.OptionEdit;
import de.selsaren.lib.option.edit.SimpleOptionEdit;
import de.selsaren.lib.util.MapResourceBundle;
import de.selsaren.lib.util.Misc;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * Popup handler and keyboard action that escape regular expression
 * characters in the text of a text component.
 */

public class RegexEscaper implements PopupHandler {

  private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.RegexEscaper");

  /** The option edit to use. May be null. */
  protected OptionEdit optionEdit;
  /** Component to read out. */
  protected Component text;

  /** The Actions we may use. */
  protected Action actionRegexEscaper;

  /** The strokes. */
  protected KeyStroke actionRegexEscaperKeyStroke;

  /** Constructor. */
  public RegexEscaper(final OptionEdit optionEdit, final Component text) {
    if (logger.level >= 7)  logger.lvlBuild(7, "RegexEscaper(OptionEdit,Component)", 85).addDetail("oe", optionEdit).addDetail("text", text).log();

    this.optionEdit = optionEdit;
    this.text = text;
    if (this.text != null) {
      this.actionRegexEscaper = new AbstractAction() {
        public void actionPerformed(final ActionEvent e) {
          // The component passed to the constructor is escaped. customEscapeRegexAction runs
          // afterwards, and only for SimpleOptionEdit.
          escapeRegex(text);
          if (RegexEscaper.this.optionEdit != null && RegexEscaper.this.optionEdit instanceof SimpleOptionEdit) {
            ((SimpleOptionEdit) RegexEscaper.this.optionEdit).customEscapeRegexAction();
          }
        }
      };
      ((JComponent) this.text).registerKeyboardAction(actionRegexEscaper, "regexescaper", this.actionRegexEscaperKeyStroke, JComponent.WHEN_FOCUSED);
    }
  }

  /**
   * Escape the regex text of the given component or a selection in the component,
   * if this is a text component.
   */
  public void escapeRegex(final Component comp) {
    if (logger.level >= 7)  logger.lvlBuild(7, "escapeRegex(Component)", 126).addDetail("text", comp).log();

    if (comp instanceof JTextComponent) {
      if (logger.level >= 9)  logger.lvlBuild(9, "escapeRegex(Component)", 129).add("Escape text for component.").log();

      final String compText = ((JTextComponent) comp).getText();
      String text = ((JTextComponent) comp).getSelectedText();
      int selectionStart = -1;
      int selectionEnd = -1;
      // With no selection, the whole text of the component is escaped.
      if (Misc.emptyOrNull(text)) {
        text = compText;
      } else {
        selectionStart = ((JTextComponent) comp).getSelectionStart();
        selectionEnd = ((JTextComponent) comp).getSelectionEnd();
      }
      // Empty text returns without calling setText.
      if (Misc.emptyOrNull(text)) {
        if (logger.level >= 9)  logger.lvlBuild(9, "escapeRegex(Component)", 147).add("Component has no text.").log();

        return;
      }
      String newText = escapeString(text, compText, selectionStart, selectionEnd);
      // setText runs only if escaping changed something, so unchanged text fires no document
      // events.
      if (!text.equals(newText)) {
        ((JTextComponent) comp).setText(newText);
      } else {
        if (logger.level >= 9)  logger.lvlBuild(9, "escapeRegex(Component)", 156).add("Nothing to escape.").log();
      }

    } else {
      if (logger.level >= 3)  logger.lvlBuild(3, "escapeRegex(Component)", 160).add("No text component, no action.").log();
    }
  }

  /**
   * Escape a string.
   *
   * @param str The string to escape.
   * @param compText The complete text of the component.
   * @param selStart The beginning of the selection in compText, -1 if str is the whole text.
   * @param selEnd The selection end, -1 if str is the whole text.
   * @return The escaped string; for a selection, compText with the selection escaped.
   */
  public String escapeString(final String str, final String compText, final int selStart, final int selEnd) {

    // Replace each $$ by a placeholder, quote everything and turn every
    // placeholder back into an escaped $$.
    String placeholder = "<QFSDOLLARREPLACEMENT>";
    // Matches pairs from left to right, so "$$$" becomes the placeholder followed by a single "$".
    String withPlaceholders = str.replaceAll("\\$\\$", placeholder);
    // Relies on quoteRegex leaving the placeholder's characters unchanged and on the input not
    // containing the placeholder itself.
    String quoted = Misc.quoteRegex(withPlaceholders);
    // The replacement string reads \\\$\$ at the regex level and produces the three characters
    // \$$.
    String escaped = quoted.replaceAll(placeholder, "\\\\\\$\\$");
    return selStart < 0 ? escaped : compText.substring(0, selStart) + escaped + compText.substring(selEnd);
  }

  // interface PopupHandler

  /**
   * Fill the popup menu. Invoked by the PopupManager when it is about to show the popup.
   * @return True if anything has been inserted and we have to add it.
   */
  public boolean fillPopup(final PopupManager manager, final Component invoker, final JPopupMenu popup, final MapResourceBundle resources,
      final int x, final int y, final boolean keyboard) {

    // Returning true tells the manager that items were added. Only text components get the entry.
    if (invoker instanceof JTextComponent) {
      this.addToPopupManager(manager, resources);
      return true;
    }
    if (logger.level >= 9)  logger.lvlBuild(9, "fillPopup(PopupManager,Component,JPopupMenu,MapResourceBundle,int,int,boolean)", 221).add("No popup required.").log();

    return false;
  }

  /** Add us to a popup manager. */
  public void addToPopupManager(final PopupManager pm, final MapResourceBundle text) {
    // The entry follows a separator and uses the same action and keystroke as the keyboard
    // binding.
    pm.addSeparator(-1, "");
    pm.setupAction(this.actionRegexEscaper, text, "popup.regexescaper");
    JMenuItem m = pm.createMenuItem("regexescaper", text, "popup.regexescaper", this.actionRegexEscaper, true);
    m.setAccelerator(this.actionRegexEscaperKeyStroke);
    pm.addMenuItem(m, -1, "");
  }

  // helper methods

  /** Get the selected text of the text component, null if there is none. */
  protected String getSelectedText() {
    // Returns null when the component is not a JTextComponent.
    String text = null;
    if (this.text instanceof JTextComponent) {
      text = ((JTextComponent) this.text).getSelectedText();
    }
    return text;
  }

} // RegexEscaper
