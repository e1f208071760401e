package de.selsaren.lib.option.ui;

import javax.swing.JScrollPane;

/**
 * A scroll pane without a border of its own, whatever the look and feel gives; its users set the
 * border they need.
 */
public class FlatScrollPane extends JScrollPane {

	@Override
	public void updateUI() {
		super.updateUI();
		setBorder(null);
	}
}
