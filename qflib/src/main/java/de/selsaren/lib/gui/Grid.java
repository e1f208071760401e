package de.selsaren.lib.gui;

import de.selsaren.lib.log.QFLogger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.Generated;

public class Grid extends JPanel {

	// Fields:

	protected int lines = 0;

	protected GridBagLayout layout;

	protected int horDist = 5;
	protected int verDist = 5;

	private Component glue;

	protected double totalWeight;

	// Constructors:
	public Grid() {
		layout = new GridBagLayout();
		setLayout(layout);
	}

	public Grid(int horDist, int verDist) {
		this();
		this.horDist = horDist;
		this.verDist = verDist;
	}

	public Grid(Component[][] components) {
		this();
		for (int i = 0; i < components.length; i++) {
			addLine(components[i]);
		}
	}

	// Interfaces:
	// ===========

	public void addLine(Component[] line) {
		if(logger.level >= 7) {
			logger.lvlBuild(7,"addLine(Component[])",149).addDetail("line",line).log();
		}
		Component comp;
		if(line.length > 1)
			comp = makeLine(line);
		else
			comp = line[0];

		add(comp, 0.0);
	}

	public void addLine(Component[] line, double weighty) {
		if(logger.level >= 7) {
			logger.lvlBuild(7,"addLine(Component[],double)",169).addDetail("line",line).addDetail("weighty",weighty).log();
		}
		Component comp;
		if(line.length > 1)
			comp = makeLine(line);
		else
			comp = line[0];

		add(comp, weighty);
	}

	public void addGrid(Component[][] grid) {
		JPanel gridPane = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		gridPane.setLayout(layout);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;

		// Find max columns:
		int maxCols = 0;
		for (int i = 0; i < grid.length; i++)
			if (grid[i].length > maxCols) maxCols = grid[i].length;

		int gridx, gridy = 0;

		for (int line = 0; line < grid.length; line++) {

			gridx = 0;
			gbc.gridy = gridy++;

			for (int column = 0; column < grid[line].length; column++) {

				gbc.gridx = gridx++;

				// Last element in line?
				if (column < (grid[line].length - 1)) {
					gbc.fill = GridBagConstraints.NONE;
					gbc.weightx = 0.0;
					gbc.gridwidth = 1;
				} else {
					gbc.fill = GridBagConstraints.HORIZONTAL;
					gbc.weightx = 1.0;
					gbc.gridwidth = GridBagConstraints.REMAINDER;
				}

				layout.setConstraints(grid[line][column], gbc);
				gridPane.add(grid[line][column]);

				// Horizontal padding?
				if (column < (grid[line].length - 1) && horDist > 0) {
					Component glue = Box.createHorizontalStrut(horDist);
					gbc.gridx = gridx++;
					layout.setConstraints(glue, gbc);
					gridPane.add(glue);
				}
			}

			// Vertical padding?
			if (line < (grid.length - 1) && verDist > 0) {
				Component glue = Box.createVerticalStrut(verDist);
				gbc.gridy = gridy++;
				gbc.gridx = 0;
				layout.setConstraints(glue, gbc);
				gridPane.add(glue);
			}

		}

		add(gridPane, 0.0);
	}

	public void add(Component comp, double weighty) {

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		// Add vertical distance:
		if(lines > 0 && verDist > 0) {
			Component glue = Box.createVerticalStrut(verDist);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			layout.setConstraints(glue, gbc);
			add(glue);
		}

		// Add component:
		if(weighty > 0.0)
			gbc.fill = GridBagConstraints.BOTH;
		else
			gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.weighty = weighty;
		layout.setConstraints(comp, gbc);
		add(comp);

		lines++;
		totalWeight += weighty;

	}


	public void addGlue() {
		if(glue == null) {
			glue = Box.createVerticalGlue();
			add(glue, 1.0);
		}
	}

	public void removeGlue() {
		if(glue != null) {
			remove(glue);
			glue = null;
			totalWeight -= 1.0;
		}
	}

	public final int getHorizontalDistance() {
		return horDist;
	}

	public final void setHorizontalDistance(int horDist) {
		this.horDist = horDist;
	}

	public final int getVerticalDistance() {
		return verDist;
	}

	public final void setVerticalDistance(int verDist) {
		this.verDist = verDist;
	}

	public final boolean needGlue() {
		return (glue == null && totalWeight < 0.0001);
	}

	public double getTotalWeight() {
		return totalWeight;
	}


	@Override
	public void removeAll() {

		super.removeAll();

		lines = 0;
		glue = null;
		totalWeight = 0;

	}

	// == Internals: ==
	//

	protected Component makeLine(Component[] line) {
		Line comp = new Line(line);

		for (int i = 0; i < line.length; i++) {
			comp.add(line[i]);
			if(i < (line.length -1) && horDist > 0) {
				comp.add(Box.createHorizontalStrut(horDist));
			}
		}

		adjustLineSizes(line);

		return comp;
	}

	protected void adjustLineSizes(Component[] members) {

		// Find max width:
		int maxWidth = 0;
		boolean lineResizable = true;
		for (int i = 0; i < members.length; i++) {
			Component comp = members[i];
			int minWidth = comp.getMinimumSize().width;
			if(minWidth > maxWidth) maxWidth = minWidth;

			if(comp.getMaximumSize().width >= 30000)
				lineResizable = false;
		}

		// Set max width as preferred width for all:
		for (int i = 0; i < members.length; i++) {
			Component comp = members[i];
			if(comp instanceof JComponent) {
				((JComponent) comp).setPreferredSize(new Dimension(maxWidth, comp.getPreferredSize().height));
				if(lineResizable)
					((JComponent) comp).setMaximumSize(new Dimension(Integer.MAX_VALUE, comp.getMaximumSize().height));
			}
		}

	}

	// Classes:
	// ========

	protected class Line extends Box {

		private final Component[] members;
		private final Dimension[] origPrefSizes, origMaxSizes;
		private boolean updating;

		Line(Component[] members) {
			super(BoxLayout.X_AXIS);

			if(logger.level >= 7) {
				logger.lvlBuild(7,"Line.Line(Component[])",529).addDetail("members",members).log();
			}

			this.members = members;
			this.origPrefSizes = new Dimension[members.length];
			this.origMaxSizes = new Dimension[members.length];
			for (int i = 0; i < members.length; i++) {
				Component member = members[i];
				origPrefSizes[i] = member.isPreferredSizeSet() ? member.getPreferredSize() : null;
				origMaxSizes[i] = member.isMaximumSizeSet() ? member.getMaximumSize() : null;
			}
		}

		@Override
		public Dimension getPreferredSize() {
			if(logger.level >= 7) {
				logger.lvlBuild(7,"Line.getPreferredSize()",555).log();
			}

			if(!isValid())
				updateSizes();
			return super.getPreferredSize();
		}

		private void updateSizes() {
			if(logger.level >= 7) {
				logger.lvlBuild(7,"Line.updateSizes()",567).log();
			}

			if(updating)
				return;

			updating = true;
			try {
				restoreOrigSizes();
				adjustLineSizes(members);
			} finally {
				updating = false;
			}
		}

		private void restoreOrigSizes() {
			if(logger.level >= 7) {
				logger.lvlBuild(7,"Line.restoreOrigSizes()",585).log();
			}

			for (int i = 0; i < members.length; i++) {
				if(members[i] instanceof JComponent) {
					JComponent comp = (JComponent) members[i];
					comp.setPreferredSize(origPrefSizes[i]);
					comp.setMaximumSize(origMaxSizes[i]);
				}
			}
		}
	}

	// Baggage:
	// ========

	@Generated
	private static final QFLogger logger = new QFLogger("de.selsaren.lib.gui.Grid");
}
