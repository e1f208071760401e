/*
 * Replaces the inherited grid with one that, after the normal sizing of each row, shrinks the
 * first or last component of the row to its minimum size. The end to shrink is read from the
 * resources under the group's name on every sizing pass. An unknown value is only logged and
 * leaves the row as the base sizing left it. The grid's updateUI reapplies the group's border, and
 * the group then registers for theme update notifications.
 */
package de.selsaren.lib.option.group;

import de.selsaren.lib.gui.Grid;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.notifications.DefaultNotificationCenter;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;

import java.awt.Component;

/**
 * PlainOptionGroup modified to have the first or last component in a grid row have "zero" (minimum) width.</br>
 * Which one is set by the resource "option.group.&lt;name&gt;.lowPriorityComponent" (first or last, default last).</br>
 */
public class WeightedOptionGroup extends PlainOptionGroup  {

	private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.group.WeightedOptionGroup");

	protected WeightedOptionGroup() {}
	
	///////////////////////////////////
	/// PUBLIC CREATION ///////////////
	///////////////////////////////////
	/**
	 * Create WeightedOptionGroup.</br>
	 * @param name OptionSet group name
	 * @param options OptionSet
	 */
	public WeightedOptionGroup(String name, OptionSet options) {
		super(name, options);
		if (logger.level >= 7) {
			logger.lvlBuild(7, "WeightedOptionGroup(String,OptionSet)", 60).addDetail("name", name)
					.addDetail("options", options).log();
		}
	}

	protected void makeGrid() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "makeGrid()", 65).log();
		}
		grid = new Grid(editHorizontalDistance, editVerticalDistance) {
				public void updateUI() {
					if (WeightedOptionGroup.logger.level >= 7) {
						WeightedOptionGroup.logger.lvlBuild(7, "makeGrid().Grid.updateUI()", 68).log();
					}
					super.updateUI();
					WeightedOptionGroup.this.makeBorder(this);
				}
				protected void adjustLineSizes(Component[] line) {
					if (WeightedOptionGroup.logger.level >= 7) {
						WeightedOptionGroup.logger.lvlBuild(7, "makeGrid().Grid.adjustLineSizes(Component[])", 73)
								.addDetail("line", line).log();
					}
					// The base sizing runs first, so the minimum sizes set below override it
					// rather than being overwritten.
					super.adjustLineSizes(line);
					// Make the low priority component as small as possible
					String which=Option.getResources().getString("option.group."+name+".lowPriorityComponent", "last");
					switch(which) {
						case "first": 
							// Both maximum and preferred sizes are set to the minimum. For
							// example, a component with a minimum width of 40 and a preferred
							// width of 120 ends with 40 for all three.
							line[0].setMaximumSize(line[0].getMinimumSize()); 
							line[0].setPreferredSize(line[0].getMinimumSize());
							break;
						case "last":
							line[line.length-1].setMaximumSize(line[line.length-1].getMinimumSize()); 
							line[line.length-1].setPreferredSize(line[line.length-1].getMinimumSize());
							break;
						// For any other value, such as "middle", no component is resized and the
						// row keeps the base sizes.
						default:
							if (WeightedOptionGroup.logger.level >= 1) {
								WeightedOptionGroup.logger.lvlBuild(1, "makeGrid().Grid.adjustLineSizes(Component[])", 93)
										.add("Unknown weighted OptionGroup lowPriorityComponent ").add(which).log();
							}
					}
				}
			};
		// This registration is made each time makeGrid runs, after the new grid is assigned.
		DefaultNotificationCenter.instance().addWeakObserver(themeUpdatedObserver, "user.theme.updatedUI");
	}
}
