package de.selsaren.lib.option.edit;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.util.Misc;
import de.selsaren.lib.util.Reflector;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

/**
* A boolean option edit which toggles other options, if checked. (or some other
* state).
*
*/

public class TogglingOptionEdit extends BooleanOptionEdit
         implements DynamicChangingEdit {

  private static final QFLogger logger = new QFLogger(TogglingOptionEdit.class.getName());

  String[] enabledOptions;
  String[] disabledOptions;
  /**
   * These lists are built lazily. They stay null while any named edit can't yet be found, so they
   * are rebuilt on the next call.
   */
  java.util.List<String> enabledOptionsNullNotAllowedOptions;
  java.util.List<String> disabledOptionsNullNotAllowedOptions;

  public TogglingOptionEdit() {
  }

  public void init() {
    option.getName();
    // Both resources hold option names separated by spaces; when a resource is missing, its array
    // is left empty.
    String enabled = Option.getResources().getString("option." + option.getName() + ".enabledoptions", null);
    String disabled = Option.getResources().getString("option." + option.getName() + ".disabledoptions", null);
    disabledOptions = disabled == null ? new String[0] : Misc.fastSplit(disabled,
                                                                        ' ');
    enabledOptions = enabled == null ? new String[0] : Misc.fastSplit(enabled,
                                                                      ' ');
    // The arrays are filled before super.init(), so updateOptions() finds them set even when it
    // runs during initialisation.
    super.init();
  }

  public void update(Option option) {
    super.update(option);

    updateOptions();
  }

  public void actionPerformed(ActionEvent e) {
    super.actionPerformed(e);
    updateOptions();
  }

  public void updateOptions() {
    // check only exists after the superclass set-up, so earlier calls change nothing.
    if (check == null) {
      if (logger.level >= 9)
        logger.lvlBuild(9, "updateOptions()", 99).
                add("check is still null").
                log();

      return;
    }
    initializeNullOkayList();
    boolean selected = check.isSelected();
    /* Now go through other options and toggle them.
     */

    java.util.List lst = (java.util.List) Reflector.safeGet(getOptionGroup().getComponent(),
            "component", true);

    for (String s : enabledOptions) {
      OptionEdit opte = getOptionGroup().findEdit(s);
      if (opte == null)
        continue;
      // Only options that were not nullOK at first are switched. When the box is selected, enabled
      // options become required and shown, and disabled options become nullOK and hidden.
      if (Misc.isObjectInIterable(s, enabledOptionsNullNotAllowedOptions))
        opte.getOption().setNullOK(!selected);
      ((Component) lst.get(getOptionGroup().getIndexOfMember(opte) * 2 + 1)).setVisible(selected);
      opte.setVisible(selected);
    }

    for (String s : disabledOptions) {
      OptionEdit opte = getOptionGroup().findEdit(s);
      if (opte == null)
        continue;
      if (Misc.isObjectInIterable(s, disabledOptionsNullNotAllowedOptions))
        opte.getOption().setNullOK(selected);
      ((Component) lst.get(getOptionGroup().getIndexOfMember(opte) * 2 + 1)).setVisible(!selected);
      opte.setVisible(!selected);
    }

  }

  /* There is a slight problem with checking and unchecking all ways the box or
   * deselecting. Actually: If an unselected is not nullOK(), then if we are
   * selected and unselected the checkbox, we expect exceptions. We try to
   * prevent this by making all components not nullok apart if the checkbox is
   * selected. This is save if the "other" component may only set nullok itself
   * for it's own toggling, or never.
   */

  private void initializeNullOkayList() {
    if (enabledOptionsNullNotAllowedOptions == null) {
      enabledOptionsNullNotAllowedOptions = new LinkedList<String>();
      for (String s : enabledOptions) {
        final OptionEdit testEdit = getOptionGroup().findEdit(s);
        if (testEdit == null) {
          enabledOptionsNullNotAllowedOptions = null;
          return;
        }
        if (testEdit.getOption().isNullOK() == false)
          enabledOptionsNullNotAllowedOptions.add(s);
      }
    }
    if (disabledOptionsNullNotAllowedOptions == null) {
      disabledOptionsNullNotAllowedOptions = new LinkedList<String>();
      for (String s : disabledOptions) {
        final OptionEdit testEdit = getOptionGroup().findEdit(s);
        if (testEdit == null) {
          disabledOptionsNullNotAllowedOptions = null;
          return;
        }
        if (testEdit.getOption().isNullOK() == false)
          disabledOptionsNullNotAllowedOptions.add(s);
      }
    }
  }

}
