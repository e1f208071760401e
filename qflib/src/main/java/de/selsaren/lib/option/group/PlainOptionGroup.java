package de.selsaren.lib.option.group;

import de.selsaren.lib.gui.Grid;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.notifications.DefaultNotificationCenter;
import de.selsaren.lib.notifications.Observer;
import de.selsaren.lib.option.OptionSet;
import de.selsaren.lib.option.edit.OptionEdit;

import java.awt.Component;

/**
 * The default group: its members, edits and nested groups, one below the other in a
 * {@link Grid}, or in rows of <code>option.group.&lt;name&gt;.columns</code> members. A row is as
 * high as the largest weight of its members allows.
 */
public class PlainOptionGroup extends OptionGroup {

	private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.group.PlainOptionGroup");

	protected Grid grid;

	protected final Observer themeUpdatedObserver = notification -> {
		if (grid != null) {
			makeBorder(grid);
			grid.revalidate();
			grid.repaint();
		}
	};

	protected PlainOptionGroup() {
	}

	public PlainOptionGroup(String name, OptionSet options) {
		super(name, options);
		createMembers();
	}

	@Override
	public Component getComponent() {
		if (grid == null) {
			if (logger.level >= 7) {
				logger.lvlBuild(7, "getComponent()", 0).add("group", name).log();
			}
			makeGrid();
			grid.setName("OptionGroup-" + name + "-" + options.getConfigurableName());
			int columns = Math.max(1, getInt("columns", 1));
			for (int i = 0; i < members.size(); i += columns) {
				Component[] line = new Component[Math.min(columns, members.size() - i)];
				double weight = 0.0;
				for (int j = 0; j < line.length; j++) {
					Object member = members.get(i + j);
					if (member instanceof OptionGroup) {
						line[j] = ((OptionGroup) member).getComponent();
						weight = Math.max(weight, ((OptionGroup) member).getWeight());
					} else {
						line[j] = (Component) member;
						weight = Math.max(weight, ((OptionEdit) member).getWeight());
					}
				}
				grid.addLine(line, weight);
			}
			// Glue after the last line gives it the vertical distance after it, which toggling
			// edits switch with their member at index * 2 + 1, as after every other line.
			grid.addGlue();
			if (disabled) {
				setEnabled(false);
			}
			makeBorder(grid);
		}
		return grid;
	}

	/**
	 * Creates the empty grid, with the gaps of the group, and follows theme changes.
	 */
	protected void makeGrid() {
		grid = new Grid(editHorizontalDistance, editVerticalDistance);
		DefaultNotificationCenter.instance().addWeakObserver(themeUpdatedObserver, "user.theme.updatedUI");
	}
}
