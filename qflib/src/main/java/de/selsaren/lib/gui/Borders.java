package de.selsaren.lib.gui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Shared borders.
 */
public final class Borders {

	/**
	 * A dotted 1-pixel line in the component's foreground colour, marking the focus.
	 */
	public static final Border STIPPLE = BorderFactory.createDashedBorder(null, 1f, 1f);

	private Borders() {
	}
}
