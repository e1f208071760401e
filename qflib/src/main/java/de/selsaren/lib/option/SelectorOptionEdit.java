package de.selsaren.lib.option;

import de.selsaren.lib.gui.PopupManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

/** Option edit that displays a single text widget and a button which allows the user to
 * select values. Optionally adds an IncrementalSearch and RegexEscaper. */

public abstract class SelectorOptionEdit
    extends SimpleOptionEdit
    // interface ActionListener
    implements ActionListener {


  // instance data

  protected AbstractButton select;

  private IncrementalSearch isearch;

  /** Regex escaper. */
  private RegexEscaper regexEscaper;


  // subclass

  /**
   * Initializes the field. Makes select and calls SimpleOptionEdit.init().
   */
  public void init() {
    // setEnabled below dereferences select, so select must exist before super.init() and anything
    // that init calls.
    this.select = this.createButton();
    this.select.addActionListener(this);

    super.init();
    Box box = Box.createHorizontalBox();
    box.add(Box.createHorizontalStrut(5));
    box.add(this.select);
    // The button sits right of the text field, separated by a 5 pixel strut.
    this.add(box, BorderLayout.EAST);
    // Register the button shortcuts on the text field.
    this.text.registerKeyboardAction(this, KeyOption.getKeyStrokeForResource("keystroke.edit2"), JComponent.WHEN_FOCUSED);
    this.text.registerKeyboardAction(this, KeyOption.getKeyStrokeForResource("keystroke.edit"), JComponent.WHEN_FOCUSED);
    if (this.canIsearch) {
      // Created after super.init(), which is where the text field is used from.
      this.isearch = new IncrementalSearch(this.text);
    }
    if (this.canEscapeRegex) {
      this.regexEscaper = new RegexEscaper(this, this.text);
    }
    if (this.canPopup) {
      // The manager's own handler is registered before the optional incremental search and regex
      // handlers.
      PopupManager.instance().registerPopupHandler(PopupManager.instance(), this.text);
      if (this.canIsearch) {
        PopupManager.instance().registerPopupHandler(this.isearch, this.text);
      }
      if (this.canEscapeRegex) {
        PopupManager.instance().registerPopupHandler(this.regexEscaper, this.text);
      }
    }
    maybeCommonPostInitSteps();
  }

  // subclass

  /**
   * Create the selection button. Uses the label, mnemonic and tooltip "select.label",
   * "select.mnemonic" and "select.tooltip".
   */
  protected AbstractButton createButton() {
    JButton sel = new JButton() {
      // Not focus traversable and not requesting focus on click, so pressing the button keeps
      // focus in the text field.
      public boolean isFocusTraversable() {return false;}
    };
    sel.setName("Selector-" + this.option.getName());
    sel.setRequestFocusEnabled(false);
    String label = this.getString("select.label", "...");
    Icon icon = Option.getResources().getIcon("option." + this.option.getName() + ".select.icon", null);
    // An icon replaces both label and mnemonic and gets zero margins.
    if (icon != null) {
      sel.setText(null);
      sel.setIcon(icon);
      sel.setMargin(new Insets(0, 0, 0, 0));
    } else {
      sel.setText(label);
      String mn = this.getString("select.mnemonic", null);
      if (mn != null && mn.length() > 0) {
        sel.setMnemonic(mn.charAt(0));
      }
      Insets insets = sel.getMargin();
      // Keeps the horizontal margins and drops the vertical ones.
      sel.setMargin(new Insets(0, insets.left, 0, insets.right));
    }
    String tip = this.getString("select.tooltip", null);
    if (tip != null) {
      sel.setToolTipText(tip);
    }
    return sel;
  }

  public void setEnabled(boolean enabled) {
    // The disabled flag overrides the argument, so a disabled edit stays disabled.
    if (disabled) enabled = false;
    super.setEnabled(enabled);
    this.select.setEnabled(enabled);
  }


} // SelectorOptionEdit
