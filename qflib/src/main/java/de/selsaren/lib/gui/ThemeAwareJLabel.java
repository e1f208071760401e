package de.selsaren.lib.gui;

import de.selsaren.lib.util.Misc;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A label whose text is wrapped by {@link ThemeSupport#extendHtmlWrapping(String, String)} and
 * whose colour follows the theme, both again after each look and feel change.
 */
public class ThemeAwareJLabel extends JLabel {

	private String resourceName;
	private String rawText;
	private boolean initialized;

	/**
	 * @param resourceName The name of the resource whose label this is.
	 */
	public ThemeAwareJLabel(String resourceName, String text) {
		super(ThemeSupport.extendHtmlWrapping(resourceName, text));
		this.resourceName = resourceName;
		rawText = Misc.equalOrNull(getText(), text) ? null : text;
		initialized = true;
		adjustTextColor();
	}

	/**
	 * Sets the foreground of the theme; subclasses set the colour of their state.
	 */
	public void adjustTextColor() {
		setForeground(UIManager.getColor("Label.foreground"));
	}

	@Override
	public void setText(String text) {
		if (!initialized) {
			super.setText(text);
			return;
		}
		super.setText(ThemeSupport.extendHtmlWrapping(resourceName, text));
		rawText = Misc.equalOrNull(getText(), text) ? null : text;
	}

	@Override
	public void updateUI() {
		SwingUtil.cleanupKeyHandlers(this);
		super.updateUI();
		if (initialized) {
			adjustTextColor();
			if (rawText != null) {
				super.setText(ThemeSupport.extendHtmlWrapping(resourceName, rawText));
			}
		}
	}
}
