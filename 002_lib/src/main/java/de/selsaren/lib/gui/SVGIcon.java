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

/**
 * An icon renderable from an SVG file.
 */
public class SVGIcon implements Cloneable, Icon
{
  private static final QFLogger logger = new QFLogger(SVGIcon.class.getName());

  /**
   * Total milliseconds spent building icons on cache misses, summed over all instances.
   */
  public static long renderingTime = 0L;

  private static ImageIconConverter iconConverter;
  /**
   * Keyed by the scale pair after the scale override has been applied.
   */
  private Map<Pair<Double, Double>, ImageIcon> cache = new HashMap<>();
  private static int globalCacheReset = 0;// incremented to invalidate the caches of all SVGIcons
  private int myCacheReset;// is compared to globalCacheReset, if they differ the cache is cleared
  private URL resource;
  private boolean disabled;
  private double scale = 1.0;
  private int width, height;

  public SVGIcon(URL resource)
  {
    this(resource, false, 1.0);
  }

  public SVGIcon(URL resource, boolean disabled)
  {
    this(resource, disabled, 1.0);
  }

  public SVGIcon(URL resource, boolean disabled, double scale)
  {
    this.resource = resource;
    this.disabled = disabled;
    this.scale = scale;
    // Starting in step with the global counter means only later converter changes clear this
    // cache.
    this.myCacheReset = globalCacheReset;
    // the very first cache entry, also initializes width and height
    getScaledIcon(1, 1, false);
  }

  /**
   * Returns a new icon with its own cache. The given scale replaces this icon's override rather
   * than multiplying it.
   */
  public SVGIcon forScale(double scale)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "forScale(double)", 152).addDetail("scale", scale).log();

    return new SVGIcon(resource, disabled, scale);
  }

  public SVGIcon getDisabledIcon()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getDisabledIcon()", 165).log();

    return new SVGIcon(resource, true, scale);
  }

  /**
   * Public lookups use free scaling, so the size is rounded exactly and factors below 1.0 shrink
   * the icon.
   */
  public ImageIcon getScaledIcon(double scalex, double scaley)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getScaledIcon(double,double)", 173).addDetail("scalex", scalex).addDetail("scaley", scaley).log();

    return getScaledIcon(scalex, scaley, true);
  }

  public void paintIcon(final Component c, Graphics g, final int x, final int y)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "paintIcon(Component,Graphics,int,int)", 185)
        .addDetail("c", c).addDetail("g", g).addDetail("x", x).addDetail("y", y).log();

    final SwingUtil.GraphicsScaleData gsd = SwingUtil.getGraphicsScaleData(c, g);
    // Fixed scaling here snaps painted sizes to even pixels and never goes below the base size.
    // The origin is multiplied by the same factors passed to the callback.
    gsd.onScaledGraphics((g2, sx, sy) -> getScaledIcon(gsd.x, gsd.y, false).paintIcon(c, g2, (int) Math.round(x * sx), (int) Math.round(y * sy)));
  }

  /**
   * Logical size: the SVG's size times the scale override, set on the first render in the
   * constructor.
   */
  public int getIconWidth()
  {
    return width;
  }

  public int getIconHeight()
  {
    return height;
  }

  public Image getImage(double scaleX, double scaleY)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getImage(double,double)", 227).addDetail("scaleX", scaleX).addDetail("scaleY", scaleY).log();

    return getScaledIcon(scaleX, scaleY, false).getImage();
  }

  private ImageIcon getScaledIcon(double scaleX, double scaleY, boolean freeScaling)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getScaledIcon(double,double,boolean)", 235).addDetail("scalex", scaleX).addDetail("scaley", scaleY).addDetail("freeScaling", freeScaling).log();

    // apply the scale override of this icon
    if (scale != 1.0)
    {
      scaleX *= scale;
      scaleY *= scale;
      if (logger.level >= 9)
        logger.lvlBuild(9, "getScaledIcon(double,double,boolean)", 240).add("Scale adjusted for override").add("scale", scale).add("scalex", scaleX).add("scaley", scaleY).log();
    }
    if (myCacheReset != globalCacheReset)
    {
      cache.clear();
      myCacheReset = globalCacheReset;
    }
    Pair<Double, Double> key = new Pair<Double, Double>(scaleX, scaleY);
    ImageIcon ii = cache.get(key);
    if (ii == null)
    {
      long before = System.currentTimeMillis();
      // A fresh converter is created per miss, since convertSVG writes size attributes into its
      // document.
      SVGConverter converter = new SVGConverter(this.resource);
      // in case it is not initially set 
      if (width == 0 && height == 0)
      {
        // Rounded from the document size times the override, so 16 at scale 1.5 gives 24.
        width = (int) Math.round(scale * converter.getOriginalWidth());
        height = (int) Math.round(scale * converter.getOriginalHeight());
      }
      ii = converter.convertSVG(scaleX, scaleY, freeScaling);
      // Any error from the converter is logged, and the unconverted icon is kept.
      if (iconConverter != null)
      {
        try
        {
          ii = iconConverter.convertIcon(ii);
        }
        catch (Throwable exc)
        {
          if (logger.level >= 3)
            logger.lvlBuild(3, "getScaledIcon(double,double,boolean)", 261).add("Exception in IconConverter", exc).log();
        }
      }
      // Graying runs after the converter, so its output is grayed as well.
      if (disabled)
        ii = new ImageIcon(GrayFilter.createDisabledImage(ii.getImage()));
      cache.put(key, ii);
      renderingTime += System.currentTimeMillis() - before;
    }
    return ii;
  }

  public static void setIconConverter(final ImageIconConverter _iconConverter)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "setIconConverter(ImageIconConverter)", 279).addDetail("_iconConverter", _iconConverter).log();

    // The fields change and the windows repaint on the Swing event thread, where icons are
    // painted. Each cache is cleared on its next lookup.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        if (logger.level >= 7)
          logger.lvlBuild(7, "setIconConverter(ImageIconConverter).Runnable.run()", 282).log();

        iconConverter = _iconConverter;
        globalCacheReset++;// invalidate all caches in all SVGIcons
        // repaint all windows so the icons get rendered again
        Window[] widows = Window.getWindows();
        for (Window w : widows)
          w.repaint();
      }
    });
  }

  public boolean isDisabled()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "isDisabled()", 86).log();

    return disabled;
  }

  /**
   * May return a replacement icon. Any Throwable it throws is caught and logged by getScaledIcon.
   */
  public static interface ImageIconConverter
  {
    ImageIcon convertIcon(ImageIcon in);
  }
}
