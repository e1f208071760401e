/*
 * Writes property files for three locales, an SVG file and two PNG files beside the test class
 * before all tests. Each test then builds a MapResourceBundle for a locale from the base name. The
 * tests check that the most specific locale file wins, that a key variant for the current
 * operating system is preferred, and how icons are loaded, cached and scaled. They also check that
 * missing files and keys give exceptions or the given defaults.
 */
package de.selsaren.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.selsaren.lib.gui.SVGIcon;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MapResourceBundleTest {

	static final String BASE = "/de/selsaren/lib/util/mrbtest";

	/** The files are written beside this class, where the class path finds them. */
	@BeforeAll
	static void files() throws Exception {
		// The folder of this class's compiled file, which assumes the test classes lie in a
		// directory rather than a jar.
		Path dir = Path.of(MapResourceBundleTest.class.getResource("").toURI());
		// open.<os>.tip holds the variant for the current operating system, next to the general
		// open.tip.
		Files.writeString(dir.resolve("mrbtest.properties"), "a=base\nb=base\nc=base\nopen.tip=general\nopen." + Misc.getOsShortName()
				+ ".tip=here\nsvg=pic.svg\nscaled=pic@3x.svg\npng=pic.png\nlost=nothing.png\n");
		Files.writeString(dir.resolve("mrbtest_de.properties"), "b=de\nc=de\n");
		Files.writeString(dir.resolve("mrbtest_de_AT.properties"), "c=at\n");
		Files.writeString(dir.resolve("pic.svg"), "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='6'/>");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("pic.png").toFile());
		// A 16-pixel @2x version of pic.png, next to the 8-pixel plain file.
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("pic@2x.png").toFile());
	}

	static MapResourceBundle bundle(Locale locale) {
		MapResourceBundle res = new MapResourceBundle();
		res.fetchProperties(BASE, locale, MapResourceBundleTest.class);
		// Lets icon file names such as pic.svg be found relative to this class's package.
		res.setResolvingClass(MapResourceBundleTest.class);
		return res;
	}

	@Test
	void mostSpecificLocaleFileWinsAndIconsAreBuilt() {
		MapResourceBundle res = bundle(new Locale("de", "AT"));
		// For de_AT, "a" exists only in the base file, "b" comes from the German file and "c" from
		// the Austrian one.
		assertEquals("base de at", res.getString("a") + " " + res.getString("b") + " " + res.getString("c"));
		assertEquals("de", bundle(Locale.GERMAN).getString("c"));
		assertEquals("base", bundle(Locale.FRENCH).getString("c"));
		// getExtendedString prefers the key with the operating system's short name between its two
		// parts. For "close" neither key exists, so the default comes back.
		assertEquals("here", res.getExtendedString("open", "tip", "def"));
		assertEquals("def", res.getExtendedString("close", "tip", "def"));

		Icon svg = res.getIcon("svg", null);
		assertInstanceOf(SVGIcon.class, svg);
		assertEquals(10, svg.getIconWidth());
		// A second request for the same key gives the same icon object, so icons are cached.
		assertSame(svg, res.getIcon("svg", null));
		// a scale as key suffix, or as file suffix over the plain file
		assertEquals(20, res.getIcon("svg@2x", null).getIconWidth());
		assertEquals(30, res.getIcon("scaled", null).getIconWidth());
		// the @2x raster file shows at half its pixel size
		assertEquals(8, res.getIcon("png", null).getIconWidth());
	}

	@Test
	void missingFilesAndKeys() {
		// fetchProperties throws MissingResourceException when no file exists for the base name.
		assertThrows(MissingResourceException.class, () -> bundle(Locale.ROOT).fetchProperties("/no/such", MapResourceBundleTest.class));
		MapResourceBundle res = bundle(Locale.ROOT);
		Icon def = new ImageIcon();
		// A key that names a missing file gives the default, just like a key that does not exist.
		assertSame(def, res.getIcon("lost", def));
		assertSame(def, res.getIcon("unknown", def));
		assertEquals("x", res.getString("unknown", "x"));
		// "a" holds "base", which is not a number, so getInt gives the default 7.
		assertEquals(7, res.getInt("a", 7));
	}
}
