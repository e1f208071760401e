/*
 * Replaces the inherited grid with one that right-aligns components in their cells. Its add puts
 * each non-filler component into a transparent horizontal box after leading glue, so the glue
 * takes the spare width to the left. Its updateUI reapplies the group's border after the normal
 * look-and-feel refresh.
 */
package de.selsaren.lib.option.group;

import de.selsaren.lib.gui.Grid;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.OptionSet;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * PlainOptionGroup modified to place its elements RIGHT adjusted inside the grid cell.</br>
 */
public class TrailingOptionGroup extends PlainOptionGroup  {

	private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.group.TrailingOptionGroup");

	/**
	 * No-argument constructor that sets nothing; a group built this way has no name or options
	 * until set elsewhere.
	 */
	protected TrailingOptionGroup() {}

	///////////////////////////////////
	/// PUBLIC CREATION ///////////////
	///////////////////////////////////
	/**
	 * Create TrailingOptionGroup.</br>
	 * @param name OptionSet group name
	 * @param options OptionSet
	 */
	public TrailingOptionGroup(String name, OptionSet options) {
		super(name, options);
		if (logger.level >= 7) {
			logger.lvlBuild(7, "TrailingOptionGroup(String,OptionSet)", 58).addDetail("name", name)
					.addDetail("options", options).log();
		}
	}

	protected void makeGrid() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "makeGrid()", 63).log();
		}
		// The grid uses the inherited spacing values, so only alignment differs from the parent's
		// grid.
		grid = new Grid(editHorizontalDistance, editVerticalDistance) {
				public void updateUI() {
					if (TrailingOptionGroup.logger.level >= 7) {
						TrailingOptionGroup.logger.lvlBuild(7, "makeGrid().Grid.updateUI()", 66).log();
					}
					super.updateUI();
					// The border is applied after super.updateUI, so the look-and-feel refresh
					// runs before the group's border is set.
					TrailingOptionGroup.this.makeBorder(this);
				}
				public void add(Component com, double weighty) {
					if (TrailingOptionGroup.logger.level >= 7) {
						TrailingOptionGroup.logger.lvlBuild(7, "makeGrid().Grid.add(Component,double)", 73)
								.addDetail("com", com).addDetail("weighty", weighty).log();
					}
					// Box.Filler spacers such as glue or struts are added unwrapped, so the
					// spacing they give keeps working. The return prevents a second add.
					if (com instanceof Box.Filler) {
						super.add(com, weighty);
						return;
					}
					// Glue in front of the component pushes it to the right
					JPanel cont = new JPanel();
					// Non-opaque, so the wrapper does not paint over the grid's background.
					cont.setOpaque(false);
					cont.setLayout(new BoxLayout(cont, BoxLayout.LINE_AXIS));
					cont.add(Box.createHorizontalGlue());
					cont.add(com);
					super.add(cont, weighty);
				}						
			};
	}
}
