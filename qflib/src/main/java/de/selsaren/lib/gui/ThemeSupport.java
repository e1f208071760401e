package de.selsaren.lib.gui;

import javax.swing.UIManager;

/**
 * What the current theme (look and feel) tells the components that follow it: the scale of its
 * icons and fonts, the suffix of its resource names, and the wrapping of label texts. A theme
 * puts them as UIManager defaults "ThemeSupport.iconScale", "ThemeSupport.fontScale" (Double)
 * and "ThemeSupport.themeSuffix" (String); without them the scales are 1.0 and the suffix is "".
 */
public final class ThemeSupport {

	private ThemeSupport() {
	}

	/**
	 * @return The scale of the theme's icons; icons of another scale than 1 are looked up with
	 *         the suffix "@&lt;scale&gt;x".
	 */
	public static double getIconScale() {
		return getScale("ThemeSupport.iconScale");
	}

	public static double getFontScale() {
		return getScale("ThemeSupport.fontScale");
	}

	/**
	 * @return The suffix of the theme's resource names, e.g. ".dark", or "".
	 */
	public static String getThemeSuffix() {
		String suffix = UIManager.getString("ThemeSupport.themeSuffix");
		return suffix == null ? "" : suffix;
	}

	/**
	 * The text of a label or button as the theme shows it. The resource name says whose text it
	 * is. The themes here wrap no text, so it comes back unchanged; callers keep the raw text
	 * whenever it changed, to wrap it anew after a theme change.
	 */
	public static String extendHtmlWrapping(String resourceName, String text) {
		return text;
	}

	private static double getScale(String key) {
		Object scale = UIManager.get(key);
		return scale instanceof Number ? ((Number) scale).doubleValue() : 1.0;
	}
}
