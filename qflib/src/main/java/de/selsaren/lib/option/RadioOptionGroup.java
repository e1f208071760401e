package de.selsaren.lib.option;

import de.selsaren.lib.gui.Grid;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.group.OptionGroup;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JRadioButton;

/**
 * An option group combining radio buttons. Options are identified by
 * Integer(i), where i is between 1 and number of choices.
 */

public class RadioOptionGroup extends OptionGroup {

  /**
   * Option values are positions in the button list, counting from 1; 0 means no button is
   * selected.
   */
  private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.RadioOptionGroup");

  protected List choices;         // of String[]
  protected Grid grid;
  protected Option option;
  /** Name of option to modify. Has to be an Integer. */
  protected String optionName;
  protected ButtonGroup buttonGroup;
  protected List buttons;         // of JRadioButton

  /**
   * Leaves choices, option and optionName unset.
   */
  protected RadioOptionGroup() {}

  public RadioOptionGroup(final String name, final OptionSet options) {
    super(name, options);
    if (logger.level >= 7)  logger.lvlBuild(7, "RadioOptionGroup(String,OptionSet)", 173).addDetail("name", name).addDetail("options", options).log();
    // Reads the numchoices, option and choiceN entries for this group, so it must run after super
    // has stored name and options.
    getChoices();
  }

  /** Returns the option modified by this OptionGroup. */
  public Option getOption() {
    return this.option;
  }

  /**
   * Check if anything has been changed since the last call to checkValues, readValues or update.
   * @return true Indicates there may be unsaved modifications.
   */
  public boolean isModified() {
    // unstarted? Not changed then.
    if (buttonGroup == null) return false;

    // not an Integer? Changed.
    if (!(option.getValue() instanceof Integer)) return true;
    int optionValue = ((Integer) option.getValue()).intValue();

    // changed?
    ButtonModel bm = buttonGroup.getSelection();
    // If no button's model matches the selection, the loop ends and the group counts as changed.
    for (int i = 0; i < this.buttons.size(); i++) {
      if (((JRadioButton) buttons.get(i)).getModel() == bm) {
        return (optionValue != i + 1);
      }
    }
    return true;

  }

  /**
   * Check if any value might be modified. This is calculated relative to
   * the last call to checkValues, readValues or update.
   */
  public boolean isSuspect() {
    return false;
  }

  /**
   * Check the currently selected value against the option.
   * @return true or false Indicates successful operation.
   */
  public boolean checkValues() {
    if (logger.level >= 7)  logger.lvlBuild(7, "checkValues()", 256).log();

    // A disabled group always passes, even before it has been built.
    if (isDisabled()) return true;

    // unstarted? All ok.
    if (buttonGroup == null) return true;

    ButtonModel bm = buttonGroup.getSelection();

    // With no button selected, nothing is checked and the result is true.
    for (int i = 0; i < this.buttons.size(); i++) {
      if (((JRadioButton) buttons.get(i)).getModel() != bm) continue;
      if (!option.checkValue(this.grid, new Integer(i + 1))) {
        ((JRadioButton) buttons.get(i)).requestFocus();
        return false;
      }
      break;
    }
    return true;
  }

  /**
   * Set the option value from the selected button, 0 if none is selected.
   */
  public void readValues() {
    if (logger.level >= 7)  logger.lvlBuild(7, "readValues()", 287).log();

    // unstarted? All ok.
    if (buttonGroup == null) return;

    ButtonModel bm = buttonGroup.getSelection();

    for (int i = 0; i < this.buttons.size(); i++) {
      if (((JRadioButton) buttons.get(i)).getModel() == bm) {
        option.setValue(new Integer(i + 1));
        return;
      }
    }
    // Stores 0 when no button's model matches the selection.
    option.setValue(new Integer(0));
  }

  /** Tell the option to notify its observers. */
  public void notifyOptionObservers() {
    if (logger.level >= 7)  logger.lvlBuild(7, "notifyOptionObservers()", 310).log();

    option.notifyObservers();
  }

  /** Update this option group from a new option set. Only the settings are updated. */
  public void update(final OptionSet options) {
    if (logger.level >= 7)  logger.lvlBuild(7, "update(OptionSet)", 325).addDetail("options", options).log();
    if (logger.level >= 10) logger.lvlBuild(10, "update(OptionSet)", 327).add("options", options.listOptions()).log();
    this.options = options;
    this.option = options.getOption(optionName);
    if (option == null) {
      // The option must exist in the new set, unlike in getChoices, where a missing option is only
      // logged.
      throw new NullPointerException();
    }
    // unstarted? Don't care.
    if (buttonGroup == null) return;

    // The value must be an Integer here. isModified tolerates other types, but this cast does not.
    // A value outside 1..buttons.size() leaves the current selection as it is.
    int newCurrentChoice = ((Integer) option.getValue()).intValue();
    if (newCurrentChoice >= 1 && newCurrentChoice <= buttons.size()) {
      ((JRadioButton) buttons.get(newCurrentChoice - 1)).setSelected(true);
    }
  }

  public void setEnabled(final boolean enabled) {
    if (logger.level >= 7)  logger.lvlBuild(7, "setEnabled(boolean)", 353).addDetail("enabled", enabled).log();
    super.setEnabled(enabled);
    // Buttons not made yet take it when they are made.
    if (buttons == null) return;
    // Buttons take the enabled field as left by super, not the argument.
    for (JRadioButton b : (List<JRadioButton>) buttons) {
      b.setEnabled(this.enabled);
    }

  }

  /** Returns the composite Component for this option group. */
  public Component getComponent() {
    if (logger.level >= 7)  logger.lvlBuild(7, "getComponent()", 371).log();

    // The buttons are built on the first call, so getCurrentValue and readValues see nothing until
    // then.
    if (grid == null) makeGrid();
    return grid;
  }

  /** Returns the currently selected value; 0 if none. */
  public int getCurrentValue() {
    if (logger.level >= 7)  logger.lvlBuild(7, "getCurrentValue()", 390).log();

    // unstarted? No value?
    if (buttonGroup == null) return 0;

    ButtonModel bm = buttonGroup.getSelection();

    for (int i = 0; i < this.buttons.size(); i++) {
      if (((JRadioButton) buttons.get(i)).getModel() == bm) {
        return i + 1;
      }
    }
    return 0;
  }

  /** Adds an ActionListener to a button. */
  public void addActionListener(final ActionListener l, final int no) {
    ((JRadioButton) buttons.get(no - 1)).addActionListener(l);
  }

  /** Adds an ItemListener to a button. */
  public void addItemListener(final ItemListener l, final int no) {
    ((JRadioButton) buttons.get(no - 1)).addItemListener(l);
  }

  /** Removes all item and action listeners from a button. */
  public void removeAllListeners(final int no) {
    // Iterates from the end. Each removal shrinks the freshly fetched array by one, so index i
    // stays valid. Counting upward would run past the end.
    for (int i = ((JRadioButton) buttons.get(no - 1)).getItemListeners().length - 1; i >= 0; i--) {
      ((JRadioButton) buttons.get(no - 1)).removeItemListener(((JRadioButton) buttons.get(no - 1)).getItemListeners()[i]);
    }
    for (int i = ((JRadioButton) buttons.get(no - 1)).getActionListeners().length - 1; i >= 0; i--) {
      ((JRadioButton) buttons.get(no - 1)).removeActionListener(((JRadioButton) buttons.get(no - 1)).getActionListeners()[i]);
    }
  }

  /** Get the list of choices as pairs of label and mnemonic. */
  protected void getChoices() {
    if (logger.level >= 7)  logger.lvlBuild(7, "getChoices()", 476).log();

    Option.getResources();

    this.choices = new ArrayList();

    // Without numchoices the count is -1, the loop below does not run, and the group has no
    // choices.
    int numChoices = getInt("numchoices", -1);
      if (numChoices < 0) {
      if (logger.level >= 1)  logger.lvlBuild(1, "getChoices()", 483).add("No numchoices for RadioOptionGroup ").add(name).log();
    }

    this.optionName = getString("option", null);
      if (this.optionName == null) {
      if (logger.level >= 1)  logger.lvlBuild(1, "getChoices()", 488).add("No option for RadioOptionGroup ").add(name).log();
    }

    this.option = options.getOption(optionName);
      if (this.option == null) {
      if (logger.level >= 1)  logger.lvlBuild(1, "getChoices()", 492).add("No option for RadioOptionGroup ").add(name).log();
    }

    for (int i = 1; i <= numChoices; i++) {
      String label = getString("choice" + i + ".label", null);
      if (label == null) {
        if (logger.level >= 1)  logger.lvlBuild(1, "getChoices()", 499).add("No label for choice ").add(i).add(" in RadioOptionGroup ").add(name).log();
        // A skipped choice shifts later ones down. For example, if choice2.label is missing,
        // choice3 gets value 2.
        continue;
      }
      // The mnemonic may be null. Only its first character is used.
      String mnemonic = getString("choice" + i + ".mnemonic", null);
      choices.add(new String[] {label, mnemonic});
    }
  }

  /** Make the grid and buttons. */
  protected void makeGrid() {
    if (logger.level >= 7)  logger.lvlBuild(7, "makeGrid()", 513).log();

    Option.getResources();
    int columns = getInt("columns", 1);

    this.grid = new Grid();
    grid.setName("OptionGroup-" + name + "-" + options.getConfigurableName());

    this.buttonGroup = new ButtonGroup();
    this.buttons = new ArrayList();

    // Lays out the choices row by row, columns per row. For example, 5 choices with columns=2 give
    // rows of 2, 2 and 1.
    for (int i = 0; i < choices.size(); i += columns) {
      int itemsInLine = Math.min(columns, choices.size() - i);
      Component[] line = new Component[itemsInLine];
      for (int j = 0; j < itemsInLine; j++) {
        line[j] = new JRadioButton(((String[]) choices.get(i + j))[0]);
        String mnemonic = ((String[]) choices.get(i + j))[1];
        if (mnemonic != null && mnemonic.length() > 0) {
          ((JRadioButton) line[j]).setMnemonic(mnemonic.charAt(0));
        }
        // Button names count from 1 across all rows, such as "Choice3-name".
        line[j].setName("Choice" + (i + j + 1) + "-" + name);
        line[j].setEnabled(enabled);
        buttonGroup.add((JRadioButton) line[j]);
        buttons.add(line[j]);
      }
      grid.addLine(line);
    }

    // The selection is set after all buttons are in the group, so exactly one button ends up
    // selected. A value outside the range selects none.
    int newCurrentChoice = ((Integer) option.getValue()).intValue();
    if (newCurrentChoice >= 1 && newCurrentChoice <= buttons.size()) {
      ((JRadioButton) buttons.get(newCurrentChoice - 1)).setSelected(true);
    }

    // disabled?
    if (disabled) setEnabled(false);

    makeBorder(grid);
  }

} // RadioOptionGroup
