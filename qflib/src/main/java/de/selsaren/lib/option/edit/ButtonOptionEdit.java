package de.selsaren.lib.option.edit;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.ButtonOption;
import de.selsaren.lib.option.Option;

import javax.swing.JButton;

/**
 * Just paints a button. The button runs the ButtonOption execute method. The important thing here is
 * not binding an option to something, just the triggering of an execution defined within the option
 * declaration.
 */
public class ButtonOptionEdit extends OptionEdit {

  /**
   * The button text comes from the "label" resource. The execute method is fetched on every click,
   * not once at init.
   */
  @Override
  protected void init() {
    ButtonOption bo = (ButtonOption) option;
    String lab = getString("label", null);

    button = new JButton();
    button.setText(lab);
    button.addActionListener(e -> bo.getExecuteMethod().run());
    add(button);
  }

  @Override
  public void update(Option option) {
    // Nothing to do here.
  }

  /**
   * The button holds no value, so there is never anything to check, read or mark as modified.
   */
  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public boolean checkValue() {
    return true;
  }

  @Override
  public void readValue() {
    // Nothing to do.
  }

  private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.edit.ButtonOptionEdit");
  JButton button;

  @Override
  public void setEnabled(boolean enabled) {
    // The "disabled" resource wins over any caller asking to enable.
    if (disabled)
      enabled = false;
    button.setEnabled(enabled);
  }

  @Override
  public boolean isEnabled() {
    return button.isEnabled();
  }

}
