package de.selsaren.lib.util;

import de.selsaren.lib.gui.SVGIcon;
import de.selsaren.lib.log.QFLogger;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import lombok.NonNull;

/**
 * ResourceBundle backed by a Hashtable that can be filled from several sources; a later entry
 * replaces an earlier one with the same key. Icons built from the entries are cached separately.
 */
public class MapResourceBundle extends ResourceBundle {

	/**
	 * Hashtable rejects null keys and values, so adding either throws NullPointerException.
	 */
	private Hashtable map = new Hashtable();
	/**
	 * Keyed by the key passed to getIcon or setIcon, including any "@<scale>x" suffix.
	 */
	private Hashtable icons = new Hashtable();
	/**
	 * When null, resources are looked up through the system class loader.
	 */
	private Class resolver = null;
	private static final QFLogger logger = new QFLogger("de.selsaren.lib.util.MapResourceBundle");
	private static final String OS_NAME = Misc.getOsShortName();

	/**
	 * Build an empty ResourceBundle
	 */
	public MapResourceBundle() {
		if (logger.level >= 7) logger.lvlBuild(7,"MapResourceBundle()",132).log();
	}

	/**
	 * Create an additional ResourceBundle
	 * @param rb The primary ResourceBundle will be copied into this.
	 */
	public MapResourceBundle(ResourceBundle rb) {
		if (logger.level >= 7) logger.lvlBuild(7,"MapResourceBundle(ResourceBundle)",142).addDetail("rb",rb).log();
		addResources(rb);
	}

	/**
	 * Add resources from another ResourceBundle
	 * @param bundle ResourceBundle Bundle whose resources should be put in this bundle
	 */
	public void addResources(ResourceBundle bundle) {
		if (logger.level >= 7) logger.lvlBuild(7,"addResources(ResourceBundle)",157).addDetail("bundle",bundle).log();
		// Existing keys are overwritten by the bundle's values.
		Enumeration enumeration = bundle.getKeys();
		while (enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			map.put(key, bundle.getObject(key));
		}
	}

	/**
	 * Add resources from a Property list
	 * @param properties Properties List of the resources
	 */
	public void addResources(Properties properties) {
		if (logger.level >= 7) logger.lvlBuild(7,"addResources(Properties)",174).addDetail("properties",properties).log();
		Enumeration enumeration = properties.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			map.put(key, properties.get(key));
		}
	}

	/**
	 * Add a single resource
	 * @param key String
	 * @param value Object
	 */
	public void addResource(String key, Object value) {
		map.put(key, value);
	}

	/**
	 * Reads a Property-List in this ResourceBundle
	 * @param basename The Property file's name, w/o locale-specific modifications
	 * @param locale The Locale
	 * @param resolve Class from which the resources are searched
	 * @throws MissingResourceException If the resources cannot be found
	 */
	public void fetchProperties(String basename, Locale locale, Class resolve)
			throws MissingResourceException {

		// Loads up to three files in order: base, base_<language>, base_<language>_<country>. Each
		// later file overwrites earlier keys, so the most specific one wins. For basename "/x/res"
		// and locale de_DE the candidates are res.properties, res_de.properties and
		// res_de_DE.properties.
		if (logger.level >= 7) logger.lvlBuild(7,"fetchProperties(String,Locale,Class)",215).addDetail("basename",basename).addDetail("locale",locale).addDetail("resolve",resolve).log();
		try {
			// MissingRessourceException needs this
			boolean found = false;
			// Classes loaded by the bootstrap loader report a null class loader; for them only
			// Class.getResourceAsStream is tried.
			boolean hasClassLoader = resolve.getClassLoader() != null;
			// ClassLoader names carry no leading slash. Class.getResourceAsStream treats a leading
			// slash as absolute and otherwise resolves relative to the class's package.
			String cpBase = basename.startsWith("/") ? basename.substring(1) : basename;
			if (logger.level >= 9) logger.lvlBuild(9,"fetchProperties(String,Locale,Class)",223).add("clBase",cpBase).log();
			if (logger.level >= 9) logger.lvlBuild(9,"fetchProperties(String,Locale,Class)",224).add("ccl",Thread.currentThread().getContextClassLoader()).log();
			InputStream istream = null;

			if (hasClassLoader) {
				istream = resolve.getClassLoader().getResourceAsStream(cpBase+".properties");
			}
			if (istream == null) {
				istream = resolve.getResourceAsStream(basename + ".properties");
			}
			if (istream != null ) {
				try {
					try {
						PropertyResourceBundle pres = new PropertyResourceBundle(istream);
						addResources(pres);
						found = true;
					} finally {
						try {
							istream.close();
						} catch (Throwable t) {
							if (logger.level >= 9) logger.lvlBuild(9,"fetchProperties(String,Locale,Class)",249).add("t",t).log();
						}
					}
				} catch (java.io.IOException ex) {
					// could not load properties
					if (logger.level >= 1) logger.lvlBuild(1,"fetchProperties(String,Locale,Class)",253).add("ex",ex).log();
				}
			}
			// Reset so that a stream from the previous step is not read again.
			istream = null;
			if (hasClassLoader) {
				istream = resolve.getClassLoader().getResourceAsStream(cpBase + "_" + locale.getLanguage() + ".properties");
			}
			if (istream == null) {
				istream = resolve.getResourceAsStream(basename + "_" + locale.getLanguage() + ".properties");
			}
			if (istream != null ) {
				try {
					try {
						PropertyResourceBundle pres = new PropertyResourceBundle(istream);
						addResources(pres);
						found = true;
					} finally {
						try {
							istream.close();
						} catch (Throwable t) {
							if (logger.level >= 9) logger.lvlBuild(9,"fetchProperties(String,Locale,Class)",285).add("t",t).log();
						}
					}
				} catch (java.io.IOException ex) {
					// could not load properties
					if (logger.level >= 1) logger.lvlBuild(1,"fetchProperties(String,Locale,Class)",289).add("ex",ex).log();
				}
			}
			istream = null;
			if (hasClassLoader) {
				istream = resolve.getClassLoader().getResourceAsStream(cpBase + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".properties");
			}
			if (istream == null) {
				istream = resolve.getResourceAsStream(basename + "_" + locale.getLanguage() + "_" + locale.getCountry()+ ".properties");
			}
			if (istream != null ) {
				try {
					try {
						PropertyResourceBundle pres = new PropertyResourceBundle(istream);
						addResources(pres);
						found = true;
					} finally {
						try {
							istream.close();
						} catch (Throwable t) {
							if (logger.level >= 9) logger.lvlBuild(9,"fetchProperties(String,Locale,Class)",325).add("t",t).log();
						}
					}
				} catch (java.io.IOException ex) {
					// could not load properties
					if (logger.level >= 1) logger.lvlBuild(1,"fetchProperties(String,Locale,Class)",329).add("ex",ex).log();
				}
			}
			// Only fails when none of the three files could be read.
			if (!found) {
				throw new MissingResourceException("Can't find resource for " + basename + " locale " + locale,basename,locale.toString());
			}
		} catch (MissingResourceException ex) {
			// Rethrown as is so the Throwable branch below does not wrap it again.
			throw ex;
		} catch (java.lang.NullPointerException ex) {
			// A null resolve, basename or locale ends here. It is only logged, so the method
			// returns without loading anything and without throwing.
			if (logger.level >= 5) logger.lvlBuild(5,"fetchProperties(String,Locale,Class)",343).add("ex",ex).log();
		} catch (Throwable t) {
			if (logger.level >= 1) logger.lvlBuild(1,"fetchProperties(String,Locale,Class)",346).add("ex",t).log();
			// Any other failure is reported as a missing resource.
			throw new MissingResourceException("Can't find resource for " + basename + " locale " + locale,basename,locale.toString());
		}
 	}

	/**
	 * Reads a Property-List in this ResourceBundle
	 * @param basename The Property file's name, w/o locale-specific modifications
	 * @param resolve Class from which the resources are searched
	 * @throws MissingResourceException If the resources cannot be found
	 */
	public void fetchProperties(String basename, Class resolve)
			throws MissingResourceException {
		fetchProperties(basename, Locale.getDefault(), resolve);
	}

	/**
	 * Return all of the available keys
	 * @return Enumeration
	 */
	public Enumeration getKeys() {
		if (logger.level >= 7) logger.lvlBuild(7,"getKeys()",388).log();
		return map.keys();
	}

	/**
	 * Get an object resource
	 * @param key The key for the object
	 * @throws MissingResourceException If no object has been set for that key
	 * @return Object The resource's value
	 */
	public Object handleGetObject(String key)
		throws MissingResourceException {

		if (logger.level >= 7) logger.lvlBuild(7,"handleGetObject(String)",406).addDetail("key",key).log();
		if (map.containsKey(key)) {
			return map.get(key);
		} else {
			// Throwing here rather than returning null keeps ResourceBundle.getObject from
			// consulting a parent bundle.
			throw new MissingResourceException("Missing resource: " + key, "de.selsaren.lib.util.MapResourceBundle", key);
		}
	}

	/**
	 * Get a String resource
	 * @param key The key for the String
	 * @param def The String value for that key when no such resource exists
	 * @return String The resource's value
	 */
	public String getString(String key, String def) {
		if (logger.level >= 7) logger.lvlBuild(7,"getString(String,String)",431).addDetail("key",key).addDetail("def",def).log();
		if (map.containsKey(key)) {
			// Throws ClassCastException if the value is not a String, for example one added
			// through addResource.
			return (String)map.get(key);
		} else {
			if (logger.level >= 5) logger.lvlBuild(5,"getString(String,String)",436).add("Warning - unknown resource: ").add(key).log();
			return def;
		}
	}

	/**
	 * Get an extended String resource. This will return the value for the given
	 * key on the current OS, but will revert to the general value
	 * when there is no OS-specific version.
	 * @param key The key for the String
	 * @param def The String value for that key when no such resource exists
	 * @return String The resource's value
	 */
	public String getExtendedString(String key, @Nullable String extension, String def) {
		if (logger.level >= 7) logger.lvlBuild(7,"getExtendedString(String,String,String)",455).addDetail("key",key).addDetail("ext",extension).addDetail("def",def).log();
		// With OS_NAME "linux", key "open" and extension "tip", this tries "open.linux.tip", then
		// "open.tip", then def.
		String osspecific = key+"."+OS_NAME;
		if (extension != null) {
			osspecific += "." + extension;
			key += "." + extension;
		}
		if (map.containsKey(osspecific)) {
			return (String)map.get(osspecific);
		} else {
			if (map.containsKey(key)) {
				return (String)map.get(key);
			} else {
				if (logger.level >= 5) logger.lvlBuild(5,"getExtendedString(String,String,String)",468).add("Warning - unknown resource: ").add(key).log();
				return def;
			}
		}
	}

	/**
	 * Returns the value of an int resource.
	 * @param key The key for the resource
	 * @param def A default value if no proper resource was found
	 * @return int value
	 */
	public int getInteger(String key, int def) {
		if (logger.level >= 7) logger.lvlBuild(7,"getInteger(String,int)",489).addDetail("key",key).addDetail("def",def).log();
		if (map.containsKey(key)) {
			try {
				// parseInt does not trim, so " 12" falls back to def. A non-String value throws
				// ClassCastException, which is not caught.
				return Integer.parseInt((String)map.get(key));
			} catch (NumberFormatException ex) {
				if (logger.level >= 3) logger.lvlBuild(3,"getInteger(String,int)",495).add("ex",ex).log();
				return def;
			}
		} else {
			if (logger.level >= 5) logger.lvlBuild(5,"getInteger(String,int)",499).add("Warning - unknown resource: ").add(key).log();
			return def;
		}
	}

	/**
	 * Returns the value of an int resource.
	 * @param key The key for the resource
	 * @param def A default value if no proper resource was found
	 * @return int value
	 */
	public int getInt(String key, int def) {
		if (logger.level >= 7) logger.lvlBuild(7,"getInt(String,int)",517).addDetail("key",key).addDetail("def",def).log();
		if (map.containsKey(key)) {
			try {
				return Integer.parseInt((String)map.get(key));
			} catch (NumberFormatException ex) {
				if (logger.level >= 3) logger.lvlBuild(3,"getInt(String,int)",523).add("ex",ex).log();
				return def;
			}
		} else {
			if (logger.level >= 5) logger.lvlBuild(5,"getInt(String,int)",527).add("Warning - unknown resource: ").add(key).log();
			return def;
		}
	}

	/**
	 * Returns the value of a boolean resource.
	 * @param key The key for the resource
	 * @param def A default value if no proper resource was found
	 * @return boolean value
	 */
	public boolean getBoolean(String key, boolean def) {
		if (logger.level >= 7) logger.lvlBuild(7,"getBoolean(String,boolean)",544).addDetail("key",key).addDetail("def",def).log();
		if (map.containsKey(key)) {
			// Only "true", ignoring case, yields true. Any other present value yields false, not
			// def.
			return (new Boolean((String)map.get(key))).booleanValue();
		} else {
			if (logger.level >= 5) logger.lvlBuild(5,"getBoolean(String,boolean)",549).add("Warning - unknown resource: ").add(key).log();
			return def;
		}
	}

	/**
	 * Defines the class to be used as a reference on which resources are
	 * retrieved.
	 * To fit a Package.class structure, this is used for URLs which are not
	 * absolute, but relative to the package. By default, the resolving is
	 * done on the root-package.
	 * @param resolve The class to be used for resolving resources.
	 */
	public void setResolvingClass(Class resolve) {
		if (logger.level >= 7) logger.lvlBuild(7,"setResolvingClass(Class)",563).addDetail("clazz",resolve).log();
		resolver = resolve;
	}

	/**
	 * Returns a property for the icon. In contrast to the previous/general getXXX()
	 * methods, this looks after a file in the classpath.
	 *
	 * @param key The property key to directly look after.
	 * @param def A default icon when no icon was specified in the properties.
	 *
	 * @return An Icon.
	 */
	public Icon getIcon(String key, Icon def) {
		if (logger.level >= 7) logger.lvlBuild(7,"getIcon(String,Icon)",582).addDetail("key",key).addDetail("def",def).log();
		// A setIcon entry or an earlier result wins over the map, even if the map entry changed
		// since.
		if (icons.containsKey(key)) {
			if (logger.level >= 9) logger.lvlBuild(9,"getIcon(String,Icon)",585).add("Cache hit").log();
			return (Icon)icons.get(key);
		}

		String requestedKey = key;
		double scale = 1.0;
		if (!map.containsKey(key)) {
			// only if there is no definition for the actual key, we are looking for
			// a scaling variant.
			try {
				// an optional '@\d+.\d+x' is allowed
				Matcher matcher = Pattern.compile("(.+)@(\\d+(\\.\\d+)?)x").matcher(key);
				if (matcher.matches()) {
					scale = Double.parseDouble(matcher.group(2));
					key = matcher.group(1);
				}
			} catch (Throwable ex) {
				if (logger.level >= 3) logger.lvlBuild(3,"getIcon(String,Icon)",599).add("ex",ex).log();
			}
		}

		if (map.containsKey(key)) {
			String imageName = (String)map.get(key);
			if (logger.level >= 9) logger.lvlBuild(9,"getIcon(String,Icon)",604).add("Icon name: ").add(imageName).log();
			URL imgURL = null;
			boolean svg = imageName.endsWith(".svg");
			// Raster images first try an "@2x" file; SVGs scale themselves and skip this.
			boolean retina = !svg;

			if (retina) {
				String retinaName = retinaIconName(imageName);
				if (retinaName != null) {
					imgURL = getResource(retinaName);
				}
			}

			if (imgURL == null) {
				// The plain file must not be halved like a retina image.
				retina = false;
				imgURL = getResource(imageName);
			}

			if (imgURL == null && svg) {
				Matcher matcher = Pattern.compile("(.+)@(\\d+(\\.\\d+)?)x.svg").matcher(imageName);
				if (matcher.matches()) {
					scale *= Double.parseDouble(matcher.group(2));
					imgURL = getResource(matcher.group(1)+".svg");
				}
			}
			if (imgURL == null) {
				if (logger.level >= 5) logger.lvlBuild(5,"getIcon(String,Icon)",629).add("Cannot get URL for ").add(imageName).log();
				return def;
			}

			Icon result;
			// Decided by the URL actually found, not the configured name, because of the fallback
			// above.
			if (imgURL.toString().endsWith(".svg")) {
				result = new SVGIcon(imgURL, false, scale);
			} else {
				if (logger.level >= 5) logger.lvlBuild(5,"getIcon(String,Icon)",639).add("Old-style Icon: ").add(imgURL).log();
				Icon icon = new ImageIcon(imgURL);
				// Copies the loaded image into an ARGB buffer of the icon's size.
				BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics g = image.getGraphics();
				g.drawImage(((ImageIcon)icon).getImage(), 0, 0, null);
				g.dispose();
				result = retina ?
						new RetinaIcon(image)
						: new ImageIcon(image);
			}
			// Cached under the requested key, scale suffix included. Results that return def are
			// not cached, so those lookups repeat on every call.
			icons.put(requestedKey, result);
			return result;

		} else {
			if (logger.level >= 5) logger.lvlBuild(5,"getIcon(String,Icon)",656).add("Warning - unknown resource: ").add(key).log();
			return def;
		}
	}

	@Nullable
	private String retinaIconName(@NonNull String iconName)
	{
		int pos = iconName.lastIndexOf('.');
		if (pos < 0) return null;
		return iconName.substring(0, pos) + "@2x" + iconName.substring(pos);
	}

	@Nullable
	private URL getResource(@NonNull String imageName)
	{
		URL result;
		// Class.getResource resolves relative to the class's package unless the name starts with a
		// slash.
		if (resolver != null) {
			result = resolver.getResource(imageName);
		} else {
			result = ClassLoader.getSystemResource(imageName);
		}

		if (logger.level >= 9) logger.lvlBuild(9,"getResource(String)",690).add("resource: ").add(result).log();
		return result;
	}

	@Nullable
	public InputStream getResourceStream(@NonNull String key)
	{
		// An unknown key gives null, as a missing resource does; getResource's Lombok @NonNull
		// check would throw NullPointerException for it.
		if (map.get(key) == null) return null;
		URL url = getResource((String)map.get(key));
		if (url == null) return null;
		try {
			return url.openStream();
		} catch (Exception ex) {
			if (logger.level >= 3) logger.lvlBuild(3,"getResourceStream(String)",706).add("ex",ex).log();
			return null;
		}
	}

	/**
	 * Wraps an image holding twice the logical pixels. It reports half its size and paints at half
	 * scale, so a 32x32 file shows as a 16x16 icon drawing at full resolution.
	 */
	private static final class RetinaIcon extends ImageIcon
	{
		public RetinaIcon(Image image)
		{
			super(image);
		}

		@Override
		public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
			ImageObserver obs = getImageObserver();
			// Without an observer set on the icon, the painted component receives image updates.
			if (obs == null) obs = c;
			Image img = getImage();
			// The clip uses the full pixel size; after the 0.5 scale the image fills only the
			// top-left half-size area.
			Graphics2D g2 = (Graphics2D) g.create(x, y, img.getWidth(obs), img.getHeight(obs));
			g2.scale(0.5, 0.5);
			g2.drawImage(img, 0,0,obs);
			g2.scale(1,1);
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			// Integer division rounds down: a width of 33 reports 16.
			return getImage().getWidth(null) / 2;
		}

		@Override
		public int getIconHeight() {
			return getImage().getHeight(null) / 2;
		}
	}

	/**
	 * Set an Icon in the icons repository.
	 * The repository will be referenced by the keyName. The trigger for both
	 * directions (e.g. <code>getIcon()</code> <code>setIcon()</code>) is a common key name (e.g. "apply.icon").
	 *
	 * @param key The key name of the property
	 * @param icon The Icon
	 */
	public void setIcon(String key, Icon icon) {
		if (logger.level >= 7) logger.lvlBuild(7,"setIcon(String,Icon)",770).addDetail("key",key).addDetail("icon",icon).log();
		// Overrides whatever getIcon would build for this key.
		icons.put(key, icon);
	}

}
