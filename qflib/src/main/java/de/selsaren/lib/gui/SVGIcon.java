/*
 * Renders an SVG resource into Swing icons at the scale a component paints with, caching one
 * ImageIcon per pair of scale factors and scaling mode. Each lookup multiplies the requested
 * factors by the instance's override scale and renders through SVGConverter on a cache miss. The
 * result then passes through the optional global converter and is grayed when the icon is
 * disabled. A static counter bumped by setIconConverter makes every instance drop its cache lazily
 * on its next lookup. The reported width and height come from the first render, which the
 * constructor forces.
 */
package de.selsaren.lib.gui;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.util.Pair;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class SVGIcon implements Cloneable, Icon {

	private static final QFLogger logger = new QFLogger("de.selsaren.lib.gui.SVGIcon");

	public interface ImageIconConverter {
		ImageIcon convertIcon(ImageIcon _icon);
	}

	/**
	 * Total milliseconds spent on cache misses across all instances, summed from wall-clock time
	 * around each render; nothing here resets it.
	 */
	public static long renderingTime = 0;

	/**
	 * Shared by all instances; null means rendered icons are used as they are. setIconConverter
	 * replaces it only on the event dispatch thread.
	 */
	private static ImageIconConverter iconConverter;

	/**
	 * Keyed by the effective factors after the override scale is applied. Entries stay until the
	 * next global reset.
	 * The free-scaling flag is part of the key as well.
	 */
	private Map<Pair<Pair<Double, Double>, Boolean>, ImageIcon> cache = new HashMap<>();

	/**
	 * Bumped once per setIconConverter; an instance whose myCacheReset lags behind clears its
	 * cache on its next lookup.
	 */
	private static int globalCacheReset = 0;

	private int myCacheReset;

	private URL resource;

	private boolean disabled;

	private double scale = 1d;

	/**
	 * Logical icon size, set on the first render from the SVG's original size times the override
	 * scale, e.g. 16 x 24 at scale 1.5 gives 24 x 36.
	 */
	private int width, height;

	public SVGIcon(URL _rsc) {
		this(_rsc, false);
	}

	public SVGIcon(URL _rsc, boolean _disabled) {
		this(_rsc, _disabled, 1d);
	}

	public SVGIcon(URL _rsc, boolean _disabled, double _scale) {
		resource = _rsc;
		disabled = _disabled;
		scale = _scale;
		myCacheReset = globalCacheReset;

		// Renders once at factor 1 so width and height are known before the icon is laid out, and
		// seeds the cache with that entry.
		getScaledIcon(1d, 1d, false);
	}

	public SVGIcon forScale(double _scale) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "forScale(double)", 153).addDetail("scale", _scale).log();
		}

		// A new instance with its own empty cache, so it renders again rather than sharing this
		// icon's images.
		return new SVGIcon(resource, disabled, _scale);
	}

	public SVGIcon getDisabledIcon() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "getDisabledIcon()", 166).log();
		}

		// Keeps this icon's resource and override scale; graying happens on each render of the new
		// instance.
		return new SVGIcon(resource, true, scale);
	}

	public ImageIcon getScaledIcon(double _scalex, double _scaley) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "getScaledIcon(double,double)", 174).addDetail("scalex", _scalex)
					.addDetail("scaley", _scaley).log();
		}

		// Free scaling is a separate cache key from the false used by painting, so both variants
		// can be held for the same factors.
		return getScaledIcon(_scalex, _scaley, true);
	}

	@Override
	public void paintIcon(Component _c, Graphics _g, int _x, int _y) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "paintIcon(Component,Graphics,int,int)", 186).addDetail("c", _c)
					.addDetail("g", _g).addDetail("x", _x).addDetail("y", _y).log();
		}

		// The icon is rendered at the factors SwingUtil reports for this component and graphics,
		// then painted inside onScaledGraphics with the position multiplied by the factors it
		// supplies: x = 10 at fx = 1.5 paints at 15.
		SwingUtil.GraphicsScaleData sd = SwingUtil.getGraphicsScaleData(_c, _g);

		ImageIcon icon = getScaledIcon(sd.x, sd.y, false);

		sd.onScaledGraphics((fx, fy) -> icon.paintIcon(_c, _g, (int) Math.round(_x * fx), (int) Math.round(_y * fy)));
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}

	public Image getImage(double _scaleX, double _scaleY) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "getImage(double,double)", 229).addDetail("scaleX", _scaleX)
					.addDetail("scaleY", _scaleY).log();
		}

		return getScaledIcon(_scaleX, _scaleY, false).getImage();
	}

	private ImageIcon getScaledIcon(double _scalex, double _scaley, boolean _freeScaling) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "getScaledIcon(double,double,boolean)", 237)
					.addDetail("scalex", _scalex).addDetail("scaley", _scaley)
					.addDetail("freeScaling", _freeScaling).log();
		}

		// The override scale compounds with the requested factors, so scale 2 at factor 1.5
		// renders and caches under 3.0.
		if (scale != 1d) {
			_scalex *= scale;
			_scaley *= scale;

			if (logger.level >= 9) {
				logger.lvlBuild(9, "getScaledIcon(double,double,boolean)", 242)
						.add("Scale adjusted for override").add("scale", scale).add("scalex", _scalex).add("scaley", _scaley)
						.log();
			}
		}

		// The first lookup after a converter change drops every size rendered under the old
		// converter.
		if (myCacheReset != globalCacheReset) {
			cache.clear();

			myCacheReset = globalCacheReset;
		}

		ImageIcon result = cache.get(new Pair<>(new Pair<Double, Double>(_scalex, _scaley), _freeScaling));
		if (result == null) {
			long start = System.currentTimeMillis();
			SVGConverter conv = new SVGConverter(resource);

			// Set only while both are still zero, which the constructor's first render fills.
			if (width == 0 && height == 0) {
				width = (int) Math.round(scale * conv.getOriginalWidth());
				height = (int) Math.round(scale * conv.getOriginalHeight());
			}

			result = conv.convertSVG(_scalex, _scaley, _freeScaling);
			if (iconConverter != null) {
				// A failing converter is logged at level 3 and the unconverted icon is cached
				// instead.
				try {
					result = iconConverter.convertIcon(result);
				} catch (Throwable e) {
					if (logger.level >= 3) {
						logger.lvlBuild(3, "getScaledIcon(double,double,boolean)", 263)
								.add("Exception in IconConverter", e).log();
					}
				}
			}

			// Graying runs after the converter, so a disabled icon shows the converted image in
			// gray.
			if (disabled) {
				Image grayImage = GrayFilter.createDisabledImage(result.getImage());

				result = new ImageIcon(grayImage);
			}

			cache.put(new Pair<>(new Pair<Double, Double>(_scalex, _scaley), _freeScaling), result);

			renderingTime += System.currentTimeMillis() - start;
		}

		return result;
	}

	public boolean isDisabled() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "isDisabled()", 87).log();
		}

		return disabled;
	}

	public static void setIconConverter(ImageIconConverter _iconConverter) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "setIconConverter(ImageIconConverter)", 281)
					.addDetail("_iconConverter", _iconConverter).log();
		}

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (logger.level >= 7) {
					logger.lvlBuild(7, "setIconConverter(ImageIconConverter).Runnable.run()", 284).log();
				}

				iconConverter = _iconConverter;
				// Invalidates the caches of all icons, then repaints with the new converter
				globalCacheReset++;
				Window[] windows = Window.getWindows();
				for (Window window : windows) {
					window.repaint();
				}
			}
		});
	}
}
