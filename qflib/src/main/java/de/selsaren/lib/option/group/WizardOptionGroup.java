package de.selsaren.lib.option.group;

import de.selsaren.lib.gui.Grid;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.notifications.DefaultNotificationCenter;
import de.selsaren.lib.notifications.Observer;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * OptionGroup made up of more than one pane.</br>
 * One pane is visible at a time, with a means to navigate through the panes.</br>
 * The panes are made up of sub-groups, each being a regular OptionGroup.</br>
 * 
 * The resource bundle elements for a WizardOptionGroup are:</br>
 * <ul>
 * <li>numpanes = n</li>
 * <li>pane%i%.group = %groupname%</li> for i=1..n
 * </ul>
 */
public class WizardOptionGroup extends OptionGroup {

	private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.group.WizardOptionGroup");

	//////////////////////////////////////
	/// MEMBERS //////////////////////////
	//////////////////////////////////////
	/** Composite component */
	protected JPanel pane;

	/** Flip pages */
	protected CardLayout layout;
	
	/** Current pane number */
	protected int current;

	/** Number of panes */
	protected int numpanes;
	
	//////////////////////////////////////
	/// Observer ////////////////////////
	//////////////////////////////////////
	private final Observer themeUpdatedObserver = notification -> {
		// The notification can arrive before getComponent has built the pane; then there is
		// nothing to restyle.
		if (pane != null) {
			makeBorder(pane);
			pane.revalidate();
			pane.repaint();
		}
	};
	
	///////////////////////////////////
	/// CREATION //////////////////////
	///////////////////////////////////
	/**
	 * Create empty WizardOptionGroup.</br>
	 */
	public WizardOptionGroup() {
		super();
	}

	/**
	 * Create WizardOptionGroup.</br>
	 * @param name OptionSet group name
	 * @param options OptionSet
	 */
	public WizardOptionGroup(String name, OptionSet options) {
		super(name, options);
		if (logger.level >= 7) {
			logger.lvlBuild(7, "WizardOptionGroup(String,OptionSet)", 169).addDetail("name", name)
					.addDetail("options", options).log();
		}
		// Only this constructor fills members; the empty constructor leaves them unset.
		createMembers();
	}
	
	/**
	 * Make composite component if needed and return it.</br>
	 */
	@Override
	public Component getComponent() {
		if (pane == null)
			makePane();
		return pane;
	}
	
	///////////////////////////////////
	/// PANE HANDLING /////////////////
	///////////////////////////////////
	/**
	 * Check and read the values of the current page and show the next page, if exists.</br>
	 * If the page changes, also calls resetFocus to help user navigate the new page.</br>
	 * 
	 * @return false if the values of the current page are not ok, true otherwise
	 */
	public boolean nextPane() {
		// On a failed check the page stays and nothing is read.
		OptionGroup curgrp = (OptionGroup) members.get(current);
		if (!curgrp.checkValues())
			return false;
		curgrp.readValues();
		// On the last page the values are still read and true is returned, but the page does not
		// change.
		if (current < members.size()-1) {
			current++;
			// The new page is refreshed from options before it is shown, so values read on earlier
			// pages appear there.
			((OptionGroup) members.get(current)).update(options);
			// CardLayout steps through cards in the order they were added, which is the members
			// order that current indexes.
			layout.next(pane);
			resetFocus();
		}
		return true;
	}
	
	/**
	 * Show previous page, if exists.</br>
	 * If successful, also calls resetFocus to help user navigate the new page.</br>
	 * 
	 * @return true if there was a previous page, false if we're at zero, i.e. first page
	 */
	public boolean previousPane() {
		if (current > 0) {
			current--;
			((OptionGroup) members.get(current)).update(options);
			layout.previous(pane);
			resetFocus();
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Test if current pane is first of the wizard.</br>
	 * 
	 * @return true if currently first pane
	 */
	public boolean isFirst() {
		return current == 0;
	}
	
	/**
	 * Test if current pane is last of the wizard.</br>
	 * 
	 * @return true if currently last pane
	 */
	public boolean isLast() {
		return current == members.size()-1;
	}
	
	///////////////////////////////////
	/// Implementation --------------	
	///////////////////////////////////
	/**
	 * Create the sub-groups.</br>
	 * Called from the constructor.</br>
	 * Calls makeGroup for each sub-group.</br>
	 * Updates the 'members'.</br>
	 */
	@Override
	protected void createMembers() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "createMembers()", 285).log();
		}
		Option.getResources();
		members=new ArrayList<>();
		
		// Get number of panes
		numpanes = getInt("numpanes", -1);
		if (numpanes<0 && logger.level >= 1) 
			logger.lvlBuild(1, "createMembers()", 292).add("No numpanes for WizardOptionGroup ").add(name).log();
		
		// For each sub-group...
		for(int num=1; num<=numpanes; num++) {
			// In resources, panes are numbered from 1 (pane1.group to pane3.group for numpanes =
			// 3), but in members they are stored from index 0.
			String subname = getString("pane"+num+".group", null);
			if (subname == null) {
				if (logger.level >= 1)
					logger.lvlBuild(1, "createMembers()", 298).add("No group for pane ").add(num)
							.add(" in WizardOptionGroup ").add(name).log();
			}
			else {
				OptionGroup group = makeGroup(subname, options);
				// A pane with no group name or a null group is skipped, so members can hold fewer
				// entries than numpanes.
				if (group != null) {
					group.setParentGroup(this);
					members.add(group);
				}
			}
		}
	}
	
	/**
	 * Create JPanel with a CardLayout and add the components of the members as its pages.</br>
	 */
	protected void makePane() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "makePane()", 315).log();
		}
		Option.getResources();
		
		pane = new JPanel();
		pane.setName("OptionGroup-"+name+"-"+options.getConfigurableName());
		layout = new CardLayout();
		pane.setLayout(layout);
		
		// Add all members as pages to the pane
		for(int i=0; i<members.size(); i++) {
			OptionGroup group = (OptionGroup) members.get(i);
			Component com = group.getComponent();
			
			// Glue is added to a Grid page before it is wrapped, while it can still be reached as
			// a Grid.
			if (com instanceof Grid) {
				if (((Grid) com).needGlue())
					((Grid) com).addGlue();
			}
			
			// If component isn't a JComponent, put it into a panel
			if (!(com instanceof JComponent)) {
				JPanel inner=new JPanel();
				inner.setLayout(new BorderLayout());
				inner.add(com, BorderLayout.CENTER);
				com=inner;
			}
			// If component already has a border, put it into a panel
			else if (((JComponent) com).getBorder() != null) {
				JPanel inner=new JPanel();
				inner.setLayout(new BorderLayout());
				inner.add(com, BorderLayout.CENTER);
				com=inner;
			}
			// add empty border around component
			((JComponent) com).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
			// add component 
			pane.add(com, group.getName());
		}
		
		// check if the disabled flag is set
		if (disabled)
			setEnabled(false);
		makeBorder(pane);
		// The observer is kept in a field, so it lives as long as this group despite the weak
		// registration.
		DefaultNotificationCenter.instance().addWeakObserver(themeUpdatedObserver, "user.theme.updatedUI");
	}
	
	
	/**
	 * Move the focus to the next component after the pane.</br>
	 */
	protected void resetFocus() {
		FocusManager.getCurrentManager().focusNextComponent(pane);
	}

	public int getCurrent() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "getCurrent()", 141).log();
		}
		return current;
	}

	public WizardOptionGroup setCurrent(int current) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "setCurrent(int)", 142).addDetail("current", current).log();
		}
		// Only the index changes; the card shown by the layout stays as it is.
		this.current = current;
		return this;
	}
}
