/*
 * Tests SVGIcon with SVG files written to a temporary directory. The icon size must come from the
 * SVG's width and height, and painting must render at the scale of the Graphics so edges fall on
 * device pixels. A missing or unrenderable file must give a 16-wide placeholder. A global icon
 * converter must replace renderings unless it throws.
 */
package de.selsaren.lib.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SVGIconTest {

	/**
	 * Opaque pure red in ARGB, the fill of each generated rectangle.
	 */
	static final int RED = 0xffff0000;

	@TempDir
	Path dir;

	URL svg(int w, int h) throws Exception {
		// Each call overwrites red.svg with one rectangle covering the whole w by h canvas, so
		// every pixel inside the icon is RED.
		return Files.writeString(dir.resolve("red.svg"), "<svg xmlns='http://www.w3.org/2000/svg' width='" + w + "' height='" + h
				+ "'><rect width='" + w + "' height='" + h + "' fill='#ff0000'/></svg>").toUri().toURL();
	}

	static BufferedImage paint(SVGIcon icon, double scale, int x) {
		// A new ARGB image is fully transparent, so a getRGB of 0 marks an unpainted pixel.
		BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.scale(scale, scale);
		icon.paintIcon(null, g, x, 0);
		g.dispose();
		return img;
	}

	@Test
	void rendersSharpAtTheScaleOfTheGraphics() throws Exception {
		SVGIcon icon = new SVGIcon(svg(24, 12));
		assertEquals(24, icon.getIconWidth());
		assertEquals(12, icon.getIconHeight());

		BufferedImage one = paint(icon, 1, 0);
		assertEquals(RED, one.getRGB(23, 11));
		// Column 24 lies just past the 24-wide icon and stays transparent.
		assertEquals(0, one.getRGB(24, 11));

		// at scale 2 a 48x24 rendering lands on device pixels, from x = 2 * 4
		BufferedImage two = paint(icon, 2, 4);
		assertEquals(48, icon.getImage(2, 2).getWidth(null));
		// At scale 2 the 48x24 rendering covers device columns 8 to 55 and rows 0 to 23; the
		// checks below probe both edges.
		assertEquals(0, two.getRGB(7, 0));
		assertEquals(RED, two.getRGB(8, 0));
		assertEquals(RED, two.getRGB(55, 23));
		assertEquals(0, two.getRGB(56, 23));

		// fixed scaling rounds to even pixels and never shrinks; free scaling rounds exactly
		assertEquals(32, icon.getImage(1.3, 1.3).getWidth(null));
		// 0.5 × 24 = 12 would shrink the icon, so the width stays 24; above, 1.3 × 24 = 31.2 comes
		// out as 32.
		assertEquals(24, icon.getImage(0.5, 0.5).getWidth(null));
		// 0.75 × 24 = 18 exactly, with no rounding.
		assertEquals(18, icon.getScaledIcon(0.75, 0.75).getIconWidth());
		assertEquals(48, icon.forScale(2).getIconWidth());
	}

	@Test
	void missingOrUnrenderableFileGivesThePlaceholder() throws Exception {
		SVGIcon icon = new SVGIcon(dir.resolve("missing.svg").toUri().toURL());
		// The placeholder is 16 wide, and its image at scale 2 is 32 high.
		assertEquals(16, icon.getIconWidth());
		assertEquals(32, icon.getImage(2, 2).getHeight(null));
		// The top right pixel (15, 0) of the placeholder must have the colour built from 0xfc,
		// 0xe8, 0x03.
		assertEquals(new Color(0xfc, 0xe8, 0x03).getRGB(), ((BufferedImage) icon.getImage(1, 1)).getRGB(15, 0));
		// a negative width is an error to the renderer
		SVGIcon bad = new SVGIcon(Files.writeString(dir.resolve("bad.svg"),
				"<svg xmlns='http://www.w3.org/2000/svg' width='16' height='16'><rect width='-5' height='10'/></svg>").toUri().toURL());
		// The bad file must give the same placeholder pixel as the missing one.
		assertEquals(new Color(0xfc, 0xe8, 0x03).getRGB(), ((BufferedImage) bad.getImage(1, 1)).getRGB(15, 0));
	}

	@Test
	void disabledAndConvertedIcons() throws Exception {
		SVGIcon icon = new SVGIcon(svg(8, 8));
		int gray = toBuffered(icon.getDisabledIcon().getImage(1, 1)).getRGB(4, 4);
		Color c = new Color(gray, true);
		// (4, 4) is the centre of the 8x8 icon; equal red and blue show that the disabled icon
		// turned the red fill gray.
		assertEquals(c.getRed(), c.getBlue());

		// a converter that fails keeps the rendering; one that works replaces it in every icon
		SVGIcon.setIconConverter(in -> {
			throw new IllegalStateException("broken");
		});
		// The event queue is flushed before the check, as after each converter change below.
		SwingUtilities.invokeAndWait(() -> { });
		// With the throwing converter, forScale(1.5) must still paint the plain red rendering.
		assertEquals(RED, paint(icon.forScale(1.5), 1, 0).getRGB(0, 0));
		SVGIcon.setIconConverter(in -> new ImageIcon(new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB)));
		SwingUtilities.invokeAndWait(() -> { });
		try {
			// The working converter's 3x3 image must be what getImage returns.
			assertEquals(3, icon.getImage(1, 1).getWidth(null));
		} finally {
			// Resetting to null in finally keeps the converter out of the other tests; afterwards
			// the width is no longer 3.
			SVGIcon.setIconConverter(null);
			SwingUtilities.invokeAndWait(() -> { });
		}
		assertNotEquals(3, icon.getImage(1, 1).getWidth(null));
	}

	static BufferedImage toBuffered(java.awt.Image img) {
		// getImage returns an Image, not necessarily a BufferedImage, so it is drawn into one of
		// the same size to read single pixels.
		BufferedImage b = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		b.getGraphics().drawImage(img, 0, 0, null);
		return b;
	}
}
