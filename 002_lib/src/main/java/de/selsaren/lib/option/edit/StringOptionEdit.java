package de.selsaren.lib.option.edit;

import de.selsaren.lib.gui.PopupManager;
import de.selsaren.lib.log.QFLogger;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Option edit using a single-line JTextField, or a JPasswordField when the "password" setting is
 * true.
 */
public class StringOptionEdit extends SimpleOptionEdit {

	private final static QFLogger logger = new QFLogger("de.selsaren.lib.option.edit.StringOptionEdit");

  private   IncrementalSearch isearch;
  private   RegexEscaper      regexEscaper;

  public void init() {
		if (logger.level >= 7) logger.lvlBuild(7, "init()", 134).log();
		// Must run first because it creates label and reads selectOnFocus, disabled and the other
		// flags used below.
		super.init();
    if (getBoolean("password", false)) {
      // always focusable, but only traversable while editable and enabled
      text = new JPasswordField() {
        public boolean isFocusTraversable() {
          return isEditable() && isEnabled();
        }
        public boolean isFocusable() {
          return true;
        }
      };
    } else {
      text = new JTextField() {
        public boolean isFocusTraversable() {
          return isEditable() && isEnabled();
        }
        public boolean isFocusable() {
          return true;
        }
      };      
    }
    label.setLabelFor(text);    // link label to text field
    text.setName("Text-"+option.getName());
    add(text, BorderLayout.CENTER);
    // No select-on-focus listener is added for a disabled option.
    if (selectOnFocus && !disabled) text.addFocusListener(this);
		if (option.getValue() != null) {
			// The option value must be a String here; any other type throws a ClassCastException.
			text.setText((String) option.getValue());
			text.setCaretPosition(0);
		}
    // A preferred width of 10 keeps the text length from driving the width; the height is
    // unchanged.
    text.setPreferredSize(new Dimension(10, text.getPreferredSize().height));
    // Must come after text exists, since setEnabled dereferences text.
    if (disabled) setEnabled(false);
		if (canIsearch) isearch = new IncrementalSearch(text);
    if (canEscapeRegex) createRegexEscaper();
		// isearch and regexEscaper are created above because they are registered here as popup
		// handlers.
		if (canPopup) {
      PopupManager.instance().registerPopupHandler(PopupManager.instance(), text);
			if (canIsearch) PopupManager.instance().registerPopupHandler(isearch, text);
			if (canEscapeRegex) PopupManager.instance().registerPopupHandler(regexEscaper, text);
		}
		// Runs last, once text has been created.
		maybeCommonPostInitSteps();
  }

  public void createRegexEscaper() {
		if (logger.level >= 7) logger.lvlBuild(7, "createRegexEscaper()", 210).log();
		regexEscaper = new RegexEscaper(this, text);
  }

  public RegexEscaper getRegexEscaper() {
    if (logger.level >= 7) logger.lvlBuild(7, "getRegexEscaper()", 103).log();
    return regexEscaper;
  }

  /**
   * Returns this so calls can be chained.
   */
  public StringOptionEdit setRegexEscaper(RegexEscaper regexEscaper) {
    if (logger.level >= 7) logger.lvlBuild(7, "setRegexEscaper(RegexEscaper)", 104).addDetail("regexEscaper", regexEscaper).log();
    this.regexEscaper = regexEscaper;
    return this;
  }

}
