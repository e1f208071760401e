package de.selsaren.lib.option.group;

import de.selsaren.lib.gui.Grid;
import de.selsaren.lib.gui.SwingUtil;
import de.selsaren.lib.gui.ThemeSupport;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;
import de.selsaren.lib.util.Misc;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicBorders;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Class RadioOptionGroup: An option group which is represented by radio
 * buttons.
 */
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class RadioOptionGroup
  extends OptionGroup
{
  private static final QFLogger     logger = new QFLogger("de.selsaren.lib.option.group.RadioOptionGroup");

  protected static final Border     SEARCH_HIGHLIGHT_BORDER = BorderFactory.createLineBorder(DEFAULT_SEARCH_MARK_COLOR);

  // Empty border makes all borders equal size.
  protected static final Border     EMPTY_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

  protected static final Border     MARGIN_BORDER = new BasicBorders.MarginBorder();
  
  protected List                    choices; // String[3], array entries: label,mnemonic,visibility
  protected Grid                    grid;

  protected Option                  option;
  protected String                  optionName;

  protected ButtonGroup             buttonGroup;
  @Getter
  protected List                    buttons;

  /**
   * Constructor RadioOptionGroup.
   *
   * @param  name
   * @param  optionSet
   */
  public RadioOptionGroup(String name, OptionSet optionSet)
  {
    super(name, optionSet);
    if (logger.level >= 7)
      logger.lvlBuild(7, "RadioOptionGroup(String,OptionSet)", 190).addDetail("name", name)
        .addDetail("options", optionSet).log();
    getChoices();
  }


  /**
   * Method getOption.
   *
   * @return  Option
   */
  public Option getOption()
  {
    return option;
  }
  
  @Override
  public boolean isModified()
  {
	  // Buttons exist only after makeGrid has run, so a group that was never shown is never
	  // modified.
	  if (buttonGroup == null)
		  return false;

	  // The stored value is the 1-based position of the chosen button, so anything other than an
	  // Integer cannot match the buttons and counts as a change.
	  if (!(option.getValue() instanceof Integer))
		  return true;

	  int intOptionValue = ((Integer) option.getValue()).intValue();
	  ButtonModel model = buttonGroup.getSelection();
	  int i;
	  // If no button is selected, the loop finds no match and the group reports a change.
	  for (i = 0; i < buttons.size(); ++i)
		  if (((JRadioButton) buttons.get(i)).getModel() == model)
			  return (intOptionValue != (i + 1));

	  return true;
  }

  @Override
  public boolean isSuspect()
  {
    return false;
  }

  //
  //  BEGIN OptionGroup interface
  //
  /**
   * Method checkValues.
   *
   * @return  boolean
   */
  @Override
  public boolean checkValues()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "checkValues()", 273).log();
    if (isDisabled())
      return true;

    if (buttonGroup == null)
      return true;

    ButtonModel selectedModel = buttonGroup.getSelection();

    // Only the selected choice is validated. Focus moves to it on failure so the user sees which
    // value was rejected.
    for (int i = 0; i < buttons.size(); ++i)
      if (((JRadioButton)buttons.get(i)).getModel() == selectedModel)
        if (!option.checkValue(grid, i + 1))
        {
          ((JRadioButton)buttons.get(i)).requestFocus();
          return false;
        }
        else
          break;

    return true;
  }


  /**
   * Method readValues.
   */
  @Override
  public void readValues()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "readValues()", 304).log();
    if (buttonGroup == null)
      return;

    ButtonModel selectedModel = buttonGroup.getSelection();

    for (int i = 0; i < buttons.size(); ++i)
      if (((JRadioButton)buttons.get(i)).getModel() == selectedModel)
      {
        option.setValue(i + 1);
        return;
      }

    // 0 records that no button was selected.
    option.setValue(0);
  }


  /**
   * Method notifyOptionObservers.
   */
  @Override
  public void notifyOptionObservers()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "notifyOptionObservers()", 327).log();
    option.notifyObservers();
  }


  /**
   * Method update.
   *
   * @param  optionSet The new options.
   */
  @Override
  public void update(OptionSet optionSet)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "update(OptionSet)", 342).addDetail("options", optionSet).log();
    if (logger.level >= 10)
      logger.lvlBuild(10, "update(OptionSet)", 344).add("options", optionSet.listOptions()).log();
    this.options = optionSet;

    option = optionSet.getOption(optionName);

    // Unlike the constructor, which only logs a missing option, an update requires the option to
    // exist.
    if (option == null)
      throw new NullPointerException();

    if (buttonGroup == null)
      return;

    int i = ((Integer)option.getValue()).intValue();

    // An out-of-range value keeps the current selection instead of clearing it.
    if ((i >= 1) && (i <= buttons.size()))
      ((JRadioButton)buttons.get(i - 1)).setSelected(true);
  }
  //
  //  END OptionGroup interface
  //

  /**
   * Method setEnabled.
   *
   * @param  v
   */
  @Override
  public void setEnabled(boolean v)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "setEnabled(boolean)", 370).addDetail("enabled", v).log();
    super.setEnabled(v);

    for (JRadioButton button : (List<JRadioButton>) buttons)
      button.setEnabled(enabled);
  }


  /**
   * Method getComponent.
   *
   * @return  Component
   */
  @Override
  public Component getComponent()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getComponent()", 388).log();
    if (grid == null)
      makeGrid();

    return grid;
  }
  
  public int getCurrentValue() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getCurrentValue()", 407).log();
    if (buttonGroup == null)
      return 0;
    ButtonModel selectedModel = buttonGroup.getSelection();
    for (int i = 0; i < buttons.size(); ++i)
    {
      if (((JRadioButton) buttons.get(i)).getModel() == selectedModel)
      {
        return i + 1;
      }
    }
    return 0;
  }

  /**
   * index is 1-based, matching the option value.
   */
  public void addActionListener(ActionListener l, int index) {
    ((JRadioButton) buttons.get(index - 1)).addActionListener(l);
  }

  public void addItemListener(ItemListener l, int index) {
    ((JRadioButton) buttons.get(index - 1)).addItemListener(l);
  }

  public void removeAllListeners(int index) {
    // Removal goes from the last listener down and fetches the array again each time, so the
    // remaining indices stay valid as the array shrinks.
    for(int i = ((JRadioButton) buttons.get(index - 1)).getItemListeners().length-1; i >= 0; --i) {
      ((JRadioButton)buttons.get(index - 1)).removeItemListener(((JRadioButton)buttons.get(index - 1)).getItemListeners()[i]);
    }
    for(int i = ((JRadioButton) buttons.get(index - 1)).getActionListeners().length-1; i >= 0; --i) {
      ((JRadioButton)buttons.get(index - 1)).removeActionListener(((JRadioButton)buttons.get(index - 1)).getActionListeners()[i]);
    }
  }

  /**
   * Method getChoices.
   */
  protected void getChoices()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getChoices()", 493).log();
    Option.getResources();
    choices = new ArrayList();

    int numchoices = getInt("numchoices", -1);

    if (numchoices < 0 && logger.level >= 1)
      logger.lvlBuild(1, "getChoices()", 500).add("No numchoices for RadioOptionGroup ").add(name).log();

    optionName = getString("option", null);

    if (optionName == null && logger.level >= 1)
      logger.lvlBuild(1, "getChoices()", 505).add("No option for RadioOptionGroup ").add(name).log();

    option = options.getOption(optionName);

    if (option == null && logger.level >= 1)
      logger.lvlBuild(1, "getChoices()", 509).add("No option for RadioOptionGroup ").add(name).log();

    // A choice without a label is skipped, not kept as a gap, so later choices move down one
    // place. The option value counts positions in this list, not the configured choice numbers.
    // For example, if choice2 has no label, choice3 becomes value 2.
    for (int i = 1; i <= numchoices; ++i)
    {
      String label = getString("choice" + i + ".label", null);

      if (label == null) {

        if (logger.level >= 1)
          logger.lvlBuild(1, "getChoices()", 516).add("No label for choice ").add(i)
            .add(" in RadioOptionGroup ").add(name).log();

        continue;
      }

      String visible = "true";
      String visibleEntry = getString("choice" + i + ".visible", null);
      // Only a non-empty entry can hide a choice. parseBoolean accepts just "true" in any case, so
      // an entry such as "yes" also hides it.
      if (!Misc.emptyOrNull(visibleEntry))
      {
        if (!Boolean.parseBoolean(visibleEntry))
          visible = "false";
      }

      String mnemonic = getString("choice" + i + ".mnemonic", null);
      choices.add(new String[] { label, mnemonic, visible });
    }
  }


  /**
   * Method makeGrid.
   */
  protected void makeGrid()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "makeGrid()", 538).log();
    Option.getResources();

    int columns = getInt("columns", 1);

    grid = new Grid();
    grid.setName("OptionGroup-" + name + "-" + options.getConfigurableName());
    buttonGroup = new ButtonGroup();
    buttons = new ArrayList();

    // Choices are laid out in rows of the configured column count, with the last row holding the
    // rest. For example, 5 choices in 2 columns give rows of 2, 2 and 1.
    for (int i = 0; i < choices.size(); i += columns)
    {
      int n = Math.min(columns, choices.size() - i);
      Component[] components = new Component[n];

      for (int j = 0; j < n; ++j)
      {
        components[j] = new ChoiceRadioButton(((String[])choices.get(
            i + j))[0]);

        String mnemonic = ((String[])choices.get(i + j))[1];

        // Only the first character of the mnemonic entry is used.
        if ((mnemonic != null) && (mnemonic.length() > 0))
          ((JRadioButton)components[j]).setMnemonic(mnemonic.charAt(0));

        components[j].setName("Choice" + (i + j + 1) + "-" + name);
        buttonGroup.add((JRadioButton)components[j]);
        buttons.add(components[j]);

        boolean visible = true;

        // An entry with fewer than three fields stays visible.
        try
        {
          visible = "true".equals(((String[])choices.get(i + j))[2]);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
          if (logger.level >= 5)
            logger.lvlBuild(5, "makeGrid()", 567).add("aiobe", e).log();
        }

        components[j].setVisible(visible);
      }

      grid.addLine(components);
    }

    // A value outside 1..buttons.size(), such as 0 for no choice, leaves every button unselected.
    int i = ((Integer)option.getValue()).intValue();

    if ((i >= 1) && (i <= buttons.size()))
      ((JRadioButton)buttons.get(i - 1)).setSelected(true);

    if (disabled)
      setEnabled(false);

    makeBorder(grid);
  }

  @Override
  public boolean matchesFilterText(Predicate<String> matcher)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "matchesFilterText(Predicate<String>)", 597).addDetail("matcher", matcher).log();
    if (null == matcher)
      return true;
    boolean isHit = super.matchesFilterText(matcher);
    // This relies on buttons being filled in the same order as choices, so index i names the same
    // choice in both lists.
    for (int i = 0; i < choices.size(); ++i)
      if (choices.get(i) instanceof String[])
      {
        boolean isChoiceHit = matcher.test(((String[]) choices.get(i))[0]);
        isHit |= isChoiceHit;
        if (null != buttons)
          ((ChoiceRadioButton) buttons.get(i)).setIsSearchMatch(isChoiceHit);
      }
    // Once a group has been marked, it stays marked until markSearchHit clears it.
    isMarked |= isHit;
    return isHit;
  }

  @Override
  public void markSearchHit(boolean isSearchHit)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "markSearchHit(boolean)", 629).addDetail("doMark", isSearchHit).log();
    super.markSearchHit(isSearchHit);
    // A positive mark leaves each button's own match state as matchesFilterText set it. Only
    // clearing resets all of them.
    if (!isSearchHit && null != buttons)
      for (int i = 0; i < buttons.size(); ++i)
        ((ChoiceRadioButton) buttons.get(i)).setIsSearchMatch(false);
  }

  public boolean isActive()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "isActive()", 647).log();
    return !disabled;
  }
  
  public class ChoiceRadioButton
    extends JRadioButton
  {
    String rawLabel;
    boolean initialized;
    private boolean isSearchMatch;

    public ChoiceRadioButton(String label)
    {
      // JRadioButton's constructor already calls setText and updateUI before the fields below are
      // set. That is why setText checks initialized and updateUI checks rawLabel for null.
      super(ThemeSupport.extendHtmlWrapping(getResourceName(), label));
      if (logger.level >= 7)
        logger.lvlBuild(7, "ChoiceRadioButton.ChoiceRadioButton(String)", 663).addDetail("label", label).log();
      setBorder(EMPTY_BORDER);
      setBorderPainted(true);
      // Keep the raw label only if the theme wrapped it.
      rawLabel = Misc.equalOrNull(getText(), label) ? null : label;
      adjustTextColor();
      initialized = true;
    }
    
    public void adjustTextColor() {
      if (logger.level >= 7)
        logger.lvlBuild(7, "ChoiceRadioButton.adjustTextColor()", 676).log();
      // The color follows isActive, so it is correct only as of the last construction or UI
      // update.
      setForeground(UIManager.getColor((RadioOptionGroup.this.isActive()?"textText":"textInactiveText")));
    }

    @Override
    public void setText(String label)
    {
      if (logger.level >= 7)
        logger.lvlBuild(7, "ChoiceRadioButton.setText(String)", 684).addDetail("text", label).log();
      // During superclass construction, the text passed in is already wrapped, so it is not
      // wrapped again.
      if(!initialized) {
        super.setText(label);
        return;
      }
      super.setText(ThemeSupport.extendHtmlWrapping(getResourceName(), label));
      rawLabel = Misc.equalOrNull(getText(), label) ? null : label;
    }
    
    @Override
    public void updateUI()
    {
      if (logger.level >= 7)
        logger.lvlBuild(7, "ChoiceRadioButton.updateUI()", 698).log();
      SwingUtil.cleanupKeyHandlers(this);
      super.updateUI();
      updateBorder();
      adjustTextColor();
      if(null != rawLabel)
        super.setText(ThemeSupport.extendHtmlWrapping(getResourceName(), rawLabel));
    }

    public void setIsSearchMatch(boolean isSearchMatch)
    {
      if (logger.level >= 7)
        logger.lvlBuild(7, "ChoiceRadioButton.setIsSearchMatch(boolean)", 712)
          .addDetail("isSearchMatch", isSearchMatch).log();
      // The border is rebuilt only when the state changes.
      if (RadioOptionGroup.ChoiceRadioButton.this.isSearchMatch!= isSearchMatch) {
        RadioOptionGroup.ChoiceRadioButton.this.isSearchMatch = isSearchMatch;
        updateBorder();
      }
    }
    
    private void updateBorder() {
      if (logger.level >= 7)
        logger.lvlBuild(7, "ChoiceRadioButton.updateBorder()", 723).log();
      Border border;
      if (isSearchMatch) {
        // A theme can supply its own mark border. Otherwise the one-pixel line is used, which is
        // the same size as EMPTY_BORDER, so marking does not shift the layout.
        border = UIManager.getBorder("OptionGroup.markBorder");
        if (null == border)
          border = SEARCH_HIGHLIGHT_BORDER;
      } else
        border = EMPTY_BORDER;
      // The margin border is kept inside the mark, so the button's margin stays the same when the
      // mark is added.
      setBorder(BorderFactory.createCompoundBorder(border, MARGIN_BORDER));
    }
  }
}
