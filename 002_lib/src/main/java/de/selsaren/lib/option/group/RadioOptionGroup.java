package de.selsaren.lib.option.group;

import de.selsaren.lib.gui.Grid;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;
import de.selsaren.lib.util.Misc;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/** This option group implementation displays the choices contained in a single number-valued option
  * as radio buttons. Internally, the 1-based number of the respective choice corresponds to the 
  * chosen option's value. Zero would mean that none of the choices is currently in effect.
  */

public class RadioOptionGroup extends OptionGroup
{
private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.group.RadioOptionGroup");
	
	protected List choices;
	protected Grid grid;
	protected Option option;
	protected String optionName;
	protected ButtonGroup buttonGroup;
	protected List buttons;
	
	// highlighting related
	protected Border originalBorder, highlightingBorder;

/** No-argument constructor. */
protected RadioOptionGroup () {}

/** Creates a new RadioOptionGroup and reads its choices. */
public RadioOptionGroup (String name, OptionSet optionSet)
{
	super (name, optionSet);
	if (logger.level >= 7) logger.lvlBuild (7, "RadioOptionGroup(String,OptionSet)", 193).addDetail ("name", name).addDetail ("options", optionSet).log();
	getChoices ();
}

/** Returns the option represented by this OptionGroup. */
public Option getOption ()
{
	return option;
}

/** Are the individual options of the group modified by user-interaction? */

public boolean isModified ()
{
	if (buttonGroup == null)  return false;
	// Any value that is not an Integer cannot match a button, so it is reported as modified.
	if (!(option.getValue() instanceof Integer)) return true;

	int i;
	int ovalue = ((Integer) (option.getValue())).intValue();

	ButtonModel model = buttonGroup.getSelection ();

	// Button index i stands for option value i+1. If no button holds the selection, the group
	// counts as modified even when the option value is 0.
	for (i=0;  i<buttons.size();  i++)
		if (((JRadioButton) buttons.get(i)).getModel() == model)
			return (ovalue != i+1);
	return true;
}

/** A radio option group is never suspect. */

public boolean isSuspect ()
{	
	return false;
}

/** Are the individual options of the group valid? */

public boolean checkValues ()
{
	if (logger.level >= 7) logger.lvlBuild (7, "checkValues()", 276).log();

	if (isDisabled()) return true;

	if (buttonGroup == null)  return true;

	int i;
	
	ButtonModel model = buttonGroup.getSelection ();

	// With no selection nothing is checked and the group counts as valid.
	for (i=0;  i<buttons.size();  i++)
		if (((JRadioButton) buttons.get(i)).getModel() == model)
		{
			if (!(option.checkValue (grid, new Integer(i+1))))
			{
				((JRadioButton) buttons.get(i)).requestFocus();
				return false;
			}
			break;
		}
	return true;
}

/** Reads the values from the menu and puts them into the options. */

public void readValues ()
{
	if (logger.level >= 7) logger.lvlBuild (7, "readValues()", 307).log();

	int i;
	
	if (buttonGroup == null)  return;

	ButtonModel model = buttonGroup.getSelection ();

	for (i=0;  i<buttons.size();  i++)
		if (((JRadioButton) buttons.get(i)).getModel() == model)
		{
			option.setValue (new Integer(i+1));
			return;
		}

	// With no button selected, 0 is stored to mean that no choice is in effect.
	option.setValue (new Integer(0));
}

/** Notifies all {@link Option} objects of changes */

public void notifyOptionObservers ()
{
	if (logger.level >= 7) logger.lvlBuild (7, "notifyOptionObservers()", 330).log();

	option.notifyObservers ();
}

/** Updates the associated {@link Component} to show the current {@link Option} state. */

public void update (OptionSet options)
{
	if (logger.level >= 7)
	{
		logger.lvlBuild (7, "update(OptionSet)", 345)
			.addDetail ("options", options)
			.log();
		if (logger.level >= 10) logger.lvlBuild (10, "update(OptionSet)", 347).add ("options", options.listOptions()).log();
	}

	int state;

	this.options = options;
	this.option = options.getOption (optionName);
	
	// A group without its option cannot be displayed, so a missing option fails at once.
	if (this.option == null)
		throw new NullPointerException();
	
	// Before makeGrid runs there are no buttons, so only the option references are refreshed.
	if (buttonGroup == null)  return;

	// Values outside 1..buttons.size(), including 0, leave the current selection as it is; nothing
	// is deselected.
	if ((state = ((Integer) option.getValue()).intValue()) < 1 || state > buttons.size())
		return;

	((JRadioButton) buttons.get(state-1)).setSelected (true);
}

/** Enables or disables all options represented by the group,
  * depending on the boolean value specified.
  * @param enable <CODE>true</CODE> for activating,
  *               <CODE>false</CODE> for deactivating and greying out.
  */

public void setEnabled (boolean enable)
{
	if (logger.level >= 7) logger.lvlBuild (7, "setEnabled(boolean)", 373).addDetail ("enabled", enable).log();

	// The superclass call updates the enabled field that is passed on to each button.
	super.setEnabled (enable);
	Iterator ib = buttons.iterator ();
	while (ib.hasNext())
		((JRadioButton) ib.next()).setEnabled (enabled);
}

/** A {@link Component} to be placed into the {@link OptionPanel}
  * is requested via this method.
  * @return a Grid object containing the controls of the option group
  */

public Component getComponent ()
{
	if (logger.level >= 7) logger.lvlBuild (7, "getComponent()", 391).log();

	if (grid == null)
		makeGrid ();
	return grid;
}

/** Returns the (1-based) index of the currently selected option. */

public int getCurrentValue ()
{
	if (logger.level >= 7) logger.lvlBuild (7, "getCurrentValue()", 410).log();

	if (buttonGroup == null)  return 0;

	int i;

	ButtonModel model = buttonGroup.getSelection ();

	for (i=0;  i<buttons.size();  i++)
		if (((JRadioButton) buttons.get(i)).getModel() == model)
			return (i+1);
	return 0;
}

/** Adds an ActionListener to a JButton representing a choice.
  * @param al the ActionListener which wants to get notified of changes
  * @param choice the 1-based choice number where the option group is supposed to place the listener
  */

public void addActionListener (ActionListener al, int choice)
{
	((JRadioButton) buttons.get(choice-1)).addActionListener (al);
}

/** Adds an ItemListener to a JButton representing a choice.
  * @param il the ItemListener which wants to get notified of changes
  * @param choice the 1-based choice number where the option group is supposed to place the listener
  */

public void addItemListener (ItemListener il, int choice)
{
	((JRadioButton) buttons.get(choice-1)).addItemListener (il);
}

/** Removes all registered listeners from a JButton representing a choice.
  * @param choice the 1-based choice number from which all listeners shall be removed
  */

public void removeAllListeners (int choice)
{
	// Listeners are removed from the end, and the array is fetched again on every pass because
	// each removal changes it.
	for (int i=((JRadioButton) buttons.get(choice-1)).getItemListeners().length-1;  i>=0;  i--)
		((JRadioButton) buttons.get(choice-1)).removeItemListener (((JRadioButton) buttons.get(choice-1)).getItemListeners()[i]);
	for (int i=((JRadioButton) buttons.get(choice-1)).getActionListeners().length-1;  i>=0;  i--)
		((JRadioButton) buttons.get(choice-1)).removeActionListener (((JRadioButton) buttons.get(choice-1)).getActionListeners()[i]);
}

/** Gets the info which buttons the user-interface should have. */

protected void getChoices ()
{
	if (logger.level >= 7) logger.lvlBuild (7, "getChoices()", 496).log();

	Option.getResources();
	
	int i;
	String s;

	choices = new ArrayList ();

	// The default of -1 skips the loop below, leaving the group with no choices.
	int numchoices = getInt ("numchoices", -1);
	if (numchoices < 0 && logger.level >= 1)
		logger.lvlBuild (1, "getChoices()", 503).add ("No numchoices for RadioOptionGroup ").add (name).log();

	optionName = getString ("option", null);

	if (optionName  == null && logger.level >= 1)
		logger.lvlBuild (1, "getChoices()", 508).add ("No option for RadioOptionGroup ").add (name).log();

	option = options.getOption(optionName);
	
	if (option  == null && logger.level >= 1)
		logger.lvlBuild (1, "getChoices()", 512).add ("No option for RadioOptionGroup ").add (name).log();
		
	// Choices whose label is missing are skipped without leaving a gap, so later choices move up.
	// With choices 1 and 3 labelled and 2 unlabelled, choice3 becomes the second button and stands
	// for value 2.
	for (i=1; i<=numchoices; i++)
	{
		s = getString ("choice"+i+".label", null);
		if (s == null)
		{
			if (logger.level >= 1)
				logger.lvlBuild (1, "getChoices()", 519).add ("No label for choice ").add (i).add (" in RadioOptionGroup ").add (name).log();
			continue;
		}
		
		String vis = "true";
		String visible = getString ("choice"+i+".visible", null);
		// Only an explicit value other than "true" (compared case-insensitively) hides a choice; a
		// missing or empty value leaves it visible.
		if (!Misc.emptyOrNull (visible) && !Boolean.valueOf(visible).booleanValue()) vis = "false";
		
		choices.add(new String[]{s,getString ("choice"+i+".mnemonic", null),vis});
	}
}

/** Builds the {@link Grid} containing all controls of the option group. */

protected void makeGrid ()
{
	if (logger.level >= 7) logger.lvlBuild (7, "makeGrid()", 541).log();

	Option.getResources();
	
	int i,j;
	int numcolumns = getInt ("columns", 1);

	grid = new Grid ();
	grid.setName ("OptionGroup-"+name+"-"+options.getConfigurableName());
	
	buttonGroup = new ButtonGroup ();
	buttons = new ArrayList ();
	// Choices are laid out row by row, numcolumns per row. Five choices in two columns give rows
	// of 2, 2 and 1.
	for (i=0;  i<choices.size();  i+=numcolumns)
	{
		int current = Math.min (numcolumns, choices.size()-i);
		Component[] components = new Component[current];
		for (j=0;  j<current;  j++)
		{
			components[j] = new JRadioButton (((String[]) (choices.get(i+j)))[0]);

			String mnemonic = ((String[]) (choices.get(i+j)))[1];
			if (mnemonic != null && mnemonic.length() > 0)
				((JRadioButton) components[j]).setMnemonic (mnemonic.charAt(0));
			
			// The name carries the same 1-based number as the option value of this button.
			components[j].setName ("Choice"+(i+j+1)+"-"+name);
			buttonGroup.add ((JRadioButton) components[j]);
			// One button is added per choice, in order, so buttons and choices share indices;
			// matchesFilterText relies on this.
			buttons.add (components[j]);

			boolean visible = true;
			
			try { visible = "true".equals (((String[]) (choices.get(i+j)))[2]); }
			catch (ArrayIndexOutOfBoundsException aiobe)
			{
				// can only occur on non-parsed option resources
				// where the caller did not add the third string
				// to a choice
				if (logger.level >= 5) logger.lvlBuild (5, "makeGrid()", 571).add ("aiobe", aiobe).log();
			}

			components[j].setVisible (visible);
		}
		grid.addLine (components);
	}

	int state; // selection state of the group

	// The selection is applied only after every button has joined the ButtonGroup, so selecting
	// one deselects the others.
	if ((state = ((Integer) option.getValue()).intValue()) >= 1
		&& state <= buttons.size())
	{
		((JRadioButton) buttons.get(state-1)).setSelected (true);
	}

	// This runs after the buttons exist, because setEnabled iterates over them.
	if (disabled)
		setEnabled (false);

	makeBorder (grid);
}

/** Searches the internal configuration of the option group
  * for matches with the given matcher.
  
  * @param matcher a Predicate&lt;String&gt; to test the filterText / searchText
  * @return true if any part of the OptionGroup's configuration matched the specified text, else false
  */

public boolean matchesFilterText (Predicate<String> matcher)
{
	if (logger.level >= 7) logger.lvlBuild (7, "matchesFilterText(Predicate<String>)", 602).addDetail ("matcher", matcher).log();

	if (matcher == null)  return true;
	boolean hit = super.matchesFilterText (matcher);

	for (int i=0;  i<choices.size();  i++)
	{
		if (!(choices.get(i) instanceof String[]))  continue;

		boolean choiceHit = matcher.test (((String[]) (choices.get(i)))[0]);
		hit |= choiceHit;

		if (buttons != null)
		{
			JRadioButton button = (JRadioButton) buttons.get(i);
			// Only a button that currently has the highlighting line border is reset. The original
			// border is an empty border, so buttons that were never marked stay untouched.
			if (choiceHit)
				markChoiceHit (button, true);
			else if (button.getBorder() instanceof LineBorder)
				markChoiceHit (button, false);
		}
	}
	// The mark only accumulates here; it is cleared through markSearchHit(false).
	isMarked |= hit;
	return hit;
}

/** Marks or unmarks the group as a search hit. Unmarking also
  * removes the marks from all choices.
  * @param hit true to mark, false to unmark
  */

public void markSearchHit (boolean hit)
{
	if (logger.level >= 7) logger.lvlBuild (7, "markSearchHit(boolean)", 639).addDetail ("doMark", hit).log();

	if (hit)
		super.markSearchHit (hit);
	else
	{
		// Unmarking also resets every choice button, and marking the group leaves the choice
		// borders alone.
		super.markSearchHit (hit);
		if (buttons != null)
		{
			for (int ii=0;  ii<buttons.size();  ii++)
				markChoiceHit ((JRadioButton) buttons.get(ii), hit);
		}
	}
}

/** Manipulates the given radio button to show whether the search
  * matches the button.
  * @param button the radio button to be manipulated 
  * @param hit if true, the button is marked with the highlighting border,
  *  	 otherwise the original border is restored
  */

public void markChoiceHit (JRadioButton button, boolean hit)
{
	if (logger.level >= 7) logger.lvlBuild (7, "markChoiceHit(JRadioButton,boolean)", 662).addDetail ("button", button).addDetail ("doMark", hit).log();

	// Both borders come from setupHighlightingBorder and are null until it has run.
	if (hit)
	{
		button.setBorder (highlightingBorder);
		button.setBorderPainted (true);
	}
	else button.setBorder (originalBorder);
}

/** Sets up the border for marking matching controls. */

public void setupHighlightingBorder ()
{
	if (logger.level >= 7) logger.lvlBuild (7, "setupHighlightingBorder()", 675).log();

	if (highlightingBorder == null)
	{
		highlightingBorder = BorderFactory.createLineBorder (DEFAULT_SEARCH_MARK_COLOR);
		originalBorder = BorderFactory.createEmptyBorder (1,1,1,1);
	}
}
}
