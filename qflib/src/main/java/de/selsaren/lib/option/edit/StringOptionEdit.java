/*
 * Builds the concrete text component for a string option on top of the label and flags set up by
 * SimpleOptionEdit. Depending on configuration it creates a password field, a placeholder field or
 * a plain JTextField. It then wires the label, select-on-focus, the initial value, enabled and
 * read-only state, incremental search, the regex escaper and popup handlers. super.init() must run
 * first because it creates the label and reads the flags used here. maybeCommonPostInitSteps runs
 * last, once `text` exists.
 */
package de.selsaren.lib.option.edit;

import de.selsaren.lib.gui.PlaceholderTextField;
import de.selsaren.lib.gui.PopupManager;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.IncrementalSearch;
import de.selsaren.lib.option.RegexEscaper;
import de.selsaren.lib.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.TextUI;
import javax.swing.text.Caret;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public class StringOptionEdit extends SimpleOptionEdit {

  private final static QFLogger logger = new QFLogger("de.selsaren.lib.option.edit.StringOptionEdit");

  /**
   * Created only when "canisearch" is set; otherwise it stays null.
   */
  private IncrementalSearch     isearch;

  /**
   * Filled by createRegexEscaper; the generated setter returns this for chaining.
   */
  @Getter
  @Setter
  @Accessors(chain = true)
  private RegexEscaper          regexEscaper;

  @Override
  public void init() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "init()", 141 /* NOI18N */).log();


    // Must come first: it creates the label and reads disabled, readonly and the can* flags that
    // the code below relies on.
    super.init();
    final String placeholder = getString("placeholder", null);
    // The "password" flag takes precedence, so a placeholder is ignored for password fields.
    if (getBoolean("password", false)) {
      text = new JPasswordField() {
        @Override
        public boolean isFocusTraversable() {
          // The field is considered focus traversable if it can be edited.
          return (isEditable() && isEnabled());
        }

        @Override
        public boolean isFocusable() {
          return true;
        }
      };
    } else {
      if (!Misc.emptyOrNull(placeholder)) {
        PlaceholderTextField ptf = new PlaceholderTextField() {

          @SuppressWarnings("resource")
          @Override
          protected void paintComponent(Graphics pG) {
            if (logger.level >= 7)
              logger.lvlBuild(7, "init().PlaceholderTextField.paintComponent(Graphics)", 162 /* NOI18N */)
                  .addDetail("pG", pG).log();

            super.paintComponent(pG);
            // Keep the text field background color of the current look and feel
            if (UIManager.getColor("TextField.background") != null) {
              // After painting, the background is reset to the current look and feel's text field
              // colour whenever that colour is defined.
              setBackground(UIManager.getColor("TextField.background"));
            }
          }

        };
        ptf.setPlaceholder(placeholder);
        text = ptf;
      } else {
        text = new JTextField() {
          @Override
          public boolean isFocusTraversable() {
            // The field is considered focus traversable if it can be edited.
            return (isEditable() && isEnabled());
          }

          @Override
          public boolean isFocusable() {
            return true;
          }

          @Override
          public void updateUI() {
            if (logger.level >= 7)
              logger.lvlBuild(7, "init().JTextField.updateUI()", 192 /* NOI18N */).dumpStack();

            // HACK Save current caret and selection
            final Caret caret = getCaret();
            int dot = 0, mark = 0;
            if (caret != null) {
              dot = caret.getDot();
              mark = caret.getMark();
            }
            super.updateUI();
            // Restore caret
            if (caret != null) {
              setCaret(caret);
              caret.setDot(dot);
              // setDot(dot) collapses the selection at the old dot, and moveDot(mark) extends it
              // back to the old mark, so a selection of 2..5 is selected again after the UI
              // change.
              caret.moveDot(mark); // This is NOT a typo!
            }
          }

          @Override
          public void setUI(TextUI newUI) {
            if (logger.level >= 7)
              logger.lvlBuild(7, "init().JTextField.setUI(TextUI)", 212 /* NOI18N */)
                  .addDetail("newUI", newUI).dumpStack();

            super.setUI(newUI);
          }

          @Override
          public void setBackground(Color c) {
            if (logger.level >= 7)
              logger.lvlBuild(7, "init().JTextField.setBackground(Color)", 220 /* NOI18N */)
                  .addDetail("c", c).dumpStack();

            super.setBackground(c);
          }

        };
      }
    }


    label.setLabelFor(text);
    text.setName("Text-" + option.getName());
    add(text, BorderLayout.CENTER);

    if (selectOnFocus && !disabled) {
      // The focus listener is attached only when select-on-focus is wanted and the field is not
      // disabled.
      text.addFocusListener(this);
    }

    if (option.getValue() != null) {
      // The option value is cast to String here, so this editor expects a String value.
      text.setText((String) option.getValue());
      text.setCaretPosition(0);
    }
    // Narrow preferred width, keeping the preferred height
    text.setPreferredSize(new Dimension(10, text.getPreferredSize().height));

    if (disabled) {
      // The disabled state is applied after the text is set, so the field shows the value but
      // cannot be edited.
      setEnabled(false);
    }
    if (readonly) {
      setEditable(false);
    }

    if (canIsearch) {
      isearch = new IncrementalSearch(text);
    }

    if (canEscapeRegex) {
      createRegexEscaper();
    }

    if (canPopup) {
      // The isearch and regexEscaper handlers are registered only under the same flags that
      // created them, so neither null object is registered.
      PopupManager.instance().registerPopupHandler(PopupManager.instance(), text);
      if (canIsearch) {
        PopupManager.instance().registerPopupHandler(isearch, text);
      }
      if (canEscapeRegex) {
        PopupManager.instance().registerPopupHandler(regexEscaper, text);
      }
    }
    // Runs after `text` is assigned, as SimpleOptionEdit requires.
    maybeCommonPostInitSteps();
  }

  public void createRegexEscaper() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "createRegexEscaper()", 272 /* NOI18N */).log();

    // The escaper is bound to this edit and its current component, so it must be called after
    // `text` is created.
    regexEscaper = new RegexEscaper(this, text);
  }

}
