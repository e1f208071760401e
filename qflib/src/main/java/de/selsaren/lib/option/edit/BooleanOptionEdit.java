/*
 * Binds a Boolean option to a Swing checkbox. init builds the checkbox from resource strings and
 * the edit's settings, readValue writes the selection back to the option, and update pulls a value
 * in. A click may first ask for confirmation when activate or deactivate message resources exist.
 * Otherwise it emits an UndoableSelection edit. With a "subject" setting, selection changes enable
 * or disable that named edit, which is looked up from the root option group and then cached.
 */
package de.selsaren.lib.option.edit;

import de.selsaren.lib.gui.Message;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.group.OptionGroup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class BooleanOptionEdit extends OptionEdit implements ItemListener, ActionListener {
  private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.edit.BooleanOptionEdit");
  protected JCheckBox check;
  protected String subjectName;
  /**
   * Stays null until the first item change, and the lookup is retried on every change for as long
   * as it finds nothing.
   */
  protected OptionEdit subjectEdit;
  protected boolean subjectInverse;
  /**
   * Captured in init before any highlighting, so dehighlight can restore the checkbox's own
   * background.
   */
  protected Color origBackgroundColor;
  protected boolean askForActivate;
  protected boolean askForDeactivate;

  @Override
  public void init() {
    setLayout(new BorderLayout());

    // When the resource is absent the label falls back to "Missing: " followed by the option name.
    check = new JCheckBox(Option.getResources().getString("option." + option.getName() + ".label",
        "Missing: " + option.getName()));
    check.setName("CheckBox-" + option.getName());
    String mn = getString("mnemonic", null);
    // Only the first character of the mnemonic setting is used, and an empty string sets no
    // mnemonic.
    if (mn != null && mn.length() > 0) {
      check.setMnemonic(mn.charAt(0));
    }
    check.addActionListener(this);
    origBackgroundColor = check.getBackground();
    add(check, BorderLayout.WEST);

    // A null option value leaves the new checkbox in its default unselected state.
    Boolean v = (Boolean) option.getValue();
    if (v != null)
      check.setSelected(v.booleanValue());

    // The disabled flag stays set, because setEnabled below forces false while it is true, so
    // later enable requests cannot re-enable the box.
    disabled = getBoolean("disabled", false);
    if (disabled) {
      setEnabled(false);
    }
    boolean visible = getBoolean("visible", true);
    check.setVisible(visible);

    subjectName = getString("subject", null);
    subjectInverse = getBoolean("inverse", false);
    // The item listener is added only when a subject is named, so the subject is only toggled in
    // that case.
    if (subjectName != null && subjectName.length() > 0) {
      check.addItemListener(this);
    }

    // Only the presence of each message resource is recorded here; Message.showMessage looks up
    // the text itself when asked.
    askForActivate = Option.getResources().getString("option." + option.getName() + ".activate.message", null) != null;
    askForDeactivate = Option.getResources().getString("option." + option.getName() + ".deactivate.message",
        null) != null;
  }

  @Override
  public boolean isModified() {
    // Counts as modified whenever the option value is not a Boolean, null included. For example, a
    // null value with an unchecked box still gives true.
    boolean ret = !(option.getValue() instanceof Boolean)
        || check.isSelected() != ((Boolean) option.getValue()).booleanValue();
    if (ret && logger.level >= 9) {
      logger.lvlBuild(9, "isModified()", 228).add("Modified - edit", this).add("option", option).log();
    }
    return ret;
  }

  @Override
  public boolean checkValue() {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "checkValue()", 243)
          .log();

    }
    Boolean b = check.isSelected();
    // The option validates the candidate value against this edit. On rejection, focus moves back
    // to the checkbox.
    if (!option.checkValue(this, b)) {
      check.requestFocus();
      return false;
    }
    return true;
  }

  @Override
  public void readValue() {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "readValue()", 260)
          .log();
    }
    Boolean b = check.isSelected();
    option.setValue(b);
  }

  @Override
  public void update(final Option op) {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "update(Option)", 275).addDetail("option", op)
          .log();

    }
    // Rebinds the edit to the given option. The selection changes only for a non-null value, so a
    // null value keeps the previous state.
    option = op;
    Boolean v = (Boolean) option.getValue();
    if (v != null) {
      check.setSelected(v.booleanValue());
    }
  }

  public boolean isSelected() {
    return check.isSelected();
  }

  public void setSelected(boolean selected) {
    check.setSelected(selected);
  }

  public JCheckBox getCheckBox() {
    return check;
  }

  public void highlight() {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "highlight()", 341)
          .log();

    }
    if (check != null) {
      check.setBackground(getHighlightingColorNonTransparent());
    }
  }

  @Override
  public void dehighlight() {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "dehighlight()", 356)
          .log();

    }
    // Restores the background only if it still equals the highlight colour, so a colour set in
    // between is left alone.
    if (check != null && check.getBackground() != null
        && check.getBackground().equals(getHighlightingColorNonTransparent())) {
      check.setBackground(origBackgroundColor);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    if (disabled)
      enabled = false;
    check.setEnabled(enabled);
  }

  @Override
  public boolean isEnabled() {
    return check.isEnabled();
  }

  @Override
  public void requestFocus() {
    check.requestFocus();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "actionPerformed(ActionEvent)", 425).addDetail("e", e)
          .log();

    }
    if (logger.level >= 9) {
      logger.lvlBuild(9, "actionPerformed(ActionEvent)", 427).add("check.isSelected()", check.isSelected()).log();
    }

    // The checkbox has already toggled when this runs, so isSelected is the new state. Checking
    // asks with the "activate" key and unchecking with the "deactivate" key, each only if its
    // message exists.
    String key = null;
    if (askForActivate && check.isSelected())
      key = "activate";
    else if (askForDeactivate && !check.isSelected())
      key = "deactivate";
    if (key != null) {
      int ret = Message.showMessage(check, "option." + option.getName() + "." + key);
      if (logger.level >= 9) {
        logger.lvlBuild(9, "actionPerformed(ActionEvent)", 438).add("ret", ret)
            .log();

      }
      // anything but the first answer reverts the selection
      if (ret != 0) {
        // Toggling back undoes the click, and returning here means no undoable edit is recorded
        // for it. setSelected still fires an item event, so a linked subject follows the reverted
        // state.
        check.setSelected(!check.isSelected());
        return;
      }
    }
    fireUndoableEditHappened();
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "itemStateChanged(ItemEvent)", 460).addDetail("e", e)
          .log();

    }
    OptionGroup g = this.getOptionGroup();
    if (subjectName != null && subjectName.length() > 0) {
      if (subjectEdit == null) {
        // Climbs to the root group so that the subject can be found anywhere in the option tree.
        while (g.getParentGroup() != null) {
          g = g.getParentGroup();
        }
        if (logger.level >= 9) {
          logger.lvlBuild(9, "itemStateChanged(ItemEvent)", 471).add("ParentGroup found", g)
              .log();

        }
        subjectEdit = g.findEdit(subjectName);
      }
      if (subjectEdit != null) {
        if (logger.level >= 9) {
          logger.lvlBuild(9, "itemStateChanged(ItemEvent)", 475).add("subjectEdit found", subjectEdit)
              .log();

        }
        // With inverse set, the subject is enabled only while the box is cleared. For example,
        // checking the box disables the subject.
        if (subjectInverse) {
          subjectEdit.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
        } else {
          subjectEdit.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        }
      }
    }
  }

  public void fireUndoableEditHappened() {
    // Records the selection as it stands right after the click.
    fireUndoableEditHappened(new UndoableEditEvent(this, new UndoableSelection(check, check.isSelected())));
  }

  /**
   * A single edit that flips between its undone and redone states. canUndo alternates, so undo and
   * redo must be called in turn or they throw.
   */
  public static class UndoableSelection extends AbstractUndoableEdit {
    private JCheckBox checkbox;
    private boolean selected;
    protected boolean canUndo;

    public UndoableSelection(JCheckBox checkbox, boolean selected) {
      if (logger.level >= 7) {
        logger.lvlBuild(7, "UndoableSelection.UndoableSelection(JCheckBox,boolean)", 536).addDetail("checkbox", checkbox).addDetail("selected", selected)
            .log();

      }
      this.checkbox = checkbox;
      this.selected = selected;
      this.canUndo = true;
    }

    @Override
    public void undo() throws CannotUndoException {
      if (logger.level >= 7) {
        logger.lvlBuild(7, "UndoableSelection.undo()", 556)
            .log();

      }
      if (!canUndo) {
        throw new CannotUndoException();
      }
      // Undo assumes the box changed from the opposite of the recorded state. Setting the box
      // programmatically fires item events, so a subject updates, but no action event fires, so no
      // new edit is recorded.
      checkbox.setSelected(!selected);
      checkbox.requestFocus();
      canUndo = false;
    }

    @Override
    public void redo() throws CannotRedoException {
      if (logger.level >= 7) {
        logger.lvlBuild(7, "UndoableSelection.redo()", 576)
            .log();

      }
      // Redo is refused until an undo has happened.
      if (canUndo) {
        throw new CannotRedoException();
      }
      checkbox.setSelected(selected);
      checkbox.requestFocus();
      canUndo = true;
    }

    @Override
    public boolean canUndo() {
      if (logger.level >= 7) {
        logger.lvlBuild(7, "UndoableSelection.canUndo()", 596)
            .log();

      }
      return canUndo;
    }

    @Override
    public boolean canRedo() {
      if (logger.level >= 7) {
        logger.lvlBuild(7, "UndoableSelection.canRedo()", 610)
            .log();

      }
      return !canUndo;
    }
  }
}
