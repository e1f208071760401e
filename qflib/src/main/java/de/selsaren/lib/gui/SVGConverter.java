/*
 * Renders an SVG resource into a Swing ImageIcon with Batik, at a pixel size derived from UI scale
 * factors. The constructor parses the document once and records the width and height declared on
 * its root. During that parse it swaps the SAX parser factory system property and restores it
 * afterwards, and it falls back to a built-in placeholder SVG when the URL cannot be read.
 * convertSVG computes target sizes through findIconSize and rewrites root attributes when the
 * scales differ. It then hands the shared DOM to a fresh BufferedImageTranscoder, whose writeImage
 * captures the raster in memory. The last result stays in convertedBufferedImage, and
 * printDocument is a standalone static helper that serializes a DOM.
 */
package de.selsaren.lib.gui;

import de.selsaren.lib.log.QFLogger;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.gvt.renderer.ImageRenderer;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A utility class converting an SVG icon into a buffered image.
 */
public class SVGConverter
{
  /**
   * Static, so the inner transcoder shares it; every method checks the level before building a
   * message, 7 for call traces and 1 for load failures, so no detail objects are created when
   * tracing is off.
   */
  private static final QFLogger logger = new QFLogger(SVGConverter.class.getName());

  /**
   * Name of the JVM-wide property that selects the JAXP SAX parser factory; loadSVGDocument sets
   * it only while parsing.
   */
  private static final String XML_PARSER_FACTORY_SYSPROP_KEY = "javax.xml.parsers.SAXParserFactory";
  private static final String XML_PARSER_FACTORY_SYSPROP_DEFAULT = "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl";

  private final URL svgResource;
  /**
   * Read from the root's width and height attributes at load time and never updated, so they keep
   * the declared size even after convertSVG overwrites those attributes.
   */
  private double originalWidth, originalHeight;
  /**
   * Parsed once and reused by every convertSVG call; attributes that convertSVG sets on its root
   * persist into later calls.
   */
  private Document svgDocument;
  private Element svgRoot;
  /**
   * Result of the most recent convertSVG call; null until convertSVG has run.
   */
  BufferedImage convertedBufferedImage = null;

  /**
   * Parsing happens here, so a root whose width or height is not a plain number makes
   * Double.parseDouble throw NumberFormatException out of the constructor.
   */
  public SVGConverter(URL svgResource)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "SVGConverter(URL)", 117).addDetail("svgResource", svgResource).log();

    this.svgResource = svgResource;
    loadSVGDocument();
  }

  /**
   * Example without freeScaling: a 16 by 16 document at uiScaleX 1.25 and uiScaleY 1.5 gives 20 by
   * 24. Because the scales differ, the root is resized and its aspect ratio unlocked before
   * rendering. A scale below 1 keeps the declared size.
   */
  public ImageIcon convertSVG(double uiScaleX, double uiScaleY, boolean freeScaling)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "convertSVG(double,double,boolean)", 130)
        .addDetail("uiScaleX", uiScaleX).addDetail("uiScaleY", uiScaleY).addDetail("freeScaling", freeScaling).add("svgResource", svgResource).log();

    int widthIconSize = findIconSize(originalWidth, uiScaleX, false, freeScaling);
    int heightIconSize = findIconSize(originalHeight, uiScaleY, false, freeScaling);
    // With equal scales the root is untouched and only the transcoder's width and height hints
    // size the output; unequal scales need preserveAspectRatio none so the drawing stretches to
    // both sizes instead of keeping its shape.
    if (uiScaleX != uiScaleY)
    {
      svgRoot.setAttributeNS(null, "width", String.valueOf(widthIconSize));
      svgRoot.setAttributeNS(null, "height", String.valueOf(heightIconSize));
      svgRoot.setAttributeNS(null, "preserveAspectRatio", "none");
    }
    // create bufferedImage from svg xml and render svg icon on the image
    convertedBufferedImage = generateBufferedImage(new TranscoderInput(svgDocument), widthIconSize, heightIconSize);
    // A document that cannot be rendered shows the placeholder, as one that cannot be read does.
    if (convertedBufferedImage == null)
      convertedBufferedImage = generateBufferedImage(new TranscoderInput(new StringReader(getMissingIcon())), widthIconSize, heightIconSize);
    return new ImageIcon(convertedBufferedImage);
  }

  /**
   * Every parse runs inside the try while the property is set; the finally restores the caller's
   * value, or removes the key if there was none, even when parsing throws.
   */
  private void loadSVGDocument()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "loadSVGDocument()", 157).log();

    // Temporarily select the JDK's SAX parser factory for batik, the previous value is restored afterwards
    final String previousParserFactory = System.getProperty(XML_PARSER_FACTORY_SYSPROP_KEY);
    try
    {
      // The property is global to the JVM, so while it is set any other thread creating a
      // SAXParserFactory also gets this implementation.
      System.setProperty(XML_PARSER_FACTORY_SYSPROP_KEY, XML_PARSER_FACTORY_SYSPROP_DEFAULT);
      String xmlParserClassName = XMLResourceDescriptor.getXMLParserClassName();
      SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(xmlParserClassName);

      try
      {
        // load icon from the resource URL
        this.svgDocument = factory.createDocument(svgResource.toString());
      }
      catch (IOException e)
      {
        // Only an IOException from the parse leads to the placeholder; unchecked exceptions pass
        // through to the constructor.
        if (logger.level >= 1)
          logger.lvlBuild(1, "loadSVGDocument()", 170).add("e", e).log();

        // use missing icon if icon was not found
        try
        {
          // The placeholder is parsed from the string but keeps the resource URL as its document
          // URI.
          this.svgDocument = factory.createDocument(svgResource.toString(), new StringReader(getMissingIcon()));

        }
        catch (IOException e1)
        {
          if (logger.level >= 1)
            logger.lvlBuild(1, "loadSVGDocument()", 177).add("e", e1).log();
        }
      }

      // The placeholder declares width and height 16, so a missing icon yields a 16 by 16 base
      // size.
      this.svgRoot = svgDocument.getDocumentElement();
      this.originalWidth = Double.parseDouble(svgRoot.getAttributeNS(null, "width"));
      this.originalHeight = Double.parseDouble(svgRoot.getAttributeNS(null, "height"));
    }
    finally
    {
      if (previousParserFactory == null)
        System.getProperties().remove(XML_PARSER_FACTORY_SYSPROP_KEY);
      else
        System.setProperty(XML_PARSER_FACTORY_SYSPROP_KEY, previousParserFactory);
    }
  }

  /**
   * Builds the SVG text on each call; it is parsed from a StringReader both when the resource
   * cannot be read and when the loaded document fails to render.
   */
  private String getMissingIcon()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getMissingIcon()", 201).log();

    // SVG source of the placeholder shown when the icon cannot be loaded
    return 
      """
              <svg version="1.1" baseProfile="full" xmlns="http://www.w3.org/2000/svg" width="16" height="16" viewbox = "0 0 16 16">
                  <rect x="0.0" y="0.0" width="16" height="16" style="stroke:#5050aa;stroke-width:0;fill:#fce803;shape-rendering=geometricPrecision;" transform="rotate(0,8.0,8.0)"/>
                  <line x1="8.5" y1="8.5" x2="14.0" y2="14.0" style="stroke:#000000;stroke-width:2.0;stroke-linecap:round;shape-rendering=geometricPrecision;" transform="rotate(0,11.25,11.25)"/>
                  <circle cx="5.333333333333333" cy="5.333333333333333" r="4.0" style="stroke:#808080;stroke-width:1.75;fill:none;stroke-linecap:round;shape-rendering=geometricPrecision;"/>
                  <text x="5.333333333333333" y="5.333333333333333" writing-mode="lr" dy="+.4em" text-anchor="middle" rotate="0" style="stroke:#000000;stroke-width:0;fill:#aa0000;letter-spacing:0;font-family:sans-serif;font-size:2.0;font-weight:normal;" >Icon?</text>
                  <text x="12.0" y="4.0" writing-mode="lr" dy="+.4em" text-anchor="middle" rotate="0" style="stroke:#000000;stroke-width:0;fill:#aa0000;letter-spacing:1;font-family:sans-serif;font-size:8.0;font-weight:normal;" >?</text>
                  <text x="4.0" y="13.0" writing-mode="lr" dy="+.4em" text-anchor="middle" rotate="0" style="stroke:#000000;stroke-width:0;fill:#aa0000;letter-spacing:1;font-family:sans-serif;font-size:5.333333333333333;font-weight:normal;" >!</text>
              </svg>""";
  }

  /**
   * Example with baseSize 16 and scaling 1.3: even rounding gives 20 (20.8 / 2 = 10.4, rounded to
   * 10), freeScaling gives 21, and base2Mode gives 16. In base2Mode, scaling 3.5 passes thresholds
   * 1.5 and 3 but not 6, giving 64.
   */
  private int findIconSize(double baseSize, double scaling, boolean base2Mode, boolean freeScaling)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "findIconSize(double,double,boolean,boolean)", 225)
        .addDetail("baseSize", baseSize).addDetail("scaling", scaling).addDetail("base2Mode", base2Mode).addDetail("freeScaling", freeScaling).log();

    // Without freeScaling an icon is never shrunk; with freeScaling a scale below 1 falls through,
    // so 16 at 0.5 becomes 8. The early return and base2Mode truncate the base size, so 15.9
    // becomes 15.
    if (scaling < 1.0 && !freeScaling)
      return (int) baseSize;

    int size = (int) baseSize;
    if (base2Mode)
    {
      // Double the base size once for each doubling of the threshold, starting at 1.5, that the scaling exceeds.
      for (double threshold = 1.5; scaling > threshold; threshold *= 2)
        size *= 2;
    }
    else if (freeScaling)
      size = (int) Math.round(baseSize * scaling);
    else
      size = roundToNearestEvenNumber(baseSize * scaling);
    return size;
  }

  /**
   * Writes doc as indented UTF-8 XML with a declaration; the writer uses the same UTF-8 encoding
   * as the declared one, and the indent-amount key sets four spaces per level on transformers that
   * recognise it.
   */
  public static void printDocument(Document doc, OutputStream out) throws IOException, TransformerException
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "printDocument(Document,OutputStream)", 258).addDetail("doc", doc).addDetail("out", out).log();

    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer = tf.newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

    transformer.transform(new DOMSource(doc), new StreamResult(new OutputStreamWriter(out, "UTF-8")));
  }

  /**
   * Returns the bufferedImage of the svg if the transcoding of the document is successful.
   *
   * @param in
   *          the transcoder input
   * @param w
   *          the width of the bufferedImage
   * @param h
   *          the height of the bufferedImage
   * @return the bufferedImage of the transcoded document
   */
  protected BufferedImage generateBufferedImage(TranscoderInput in, int w, int h)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "generateBufferedImage(TranscoderInput,int,int)", 278).addDetail("in", in).addDetail("w", w).addDetail("h", h).log();

    // A new transcoder per call, so hints and the captured image never carry over between renders.
    BufferedImageTranscoder transcoder = new BufferedImageTranscoder();
    // A zero in either dimension leaves both hints unset, and the transcoder then uses the
    // document's own size.
    if (w != 0 && h != 0)
      transcoder.setDimensions(w, h);
    try
    {
      // The output is null because writeImage keeps the image in the transcoder instead of writing
      // it anywhere.
      transcoder.transcode(in, null);
    }
    catch (TranscoderException e)
    {
      // After a failure the stack trace goes to standard error and the method returns whatever
      // writeImage stored, null if it never ran; convertSVG relies on that null to switch to the
      // placeholder.
      e.printStackTrace();
    }
    return transcoder.getBufferedImage();
  }

  /**
   * Math.round rounds halves up, so 15 gives 7.5, then 8, then 16, and 13 gives 6.5, then 7, then
   * 14.
   */
  private int roundToNearestEvenNumber(double number)
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "roundToNearestEvenNumber(double)", 301).addDetail("number", number).log();

    return(int) Math.round(number / 2.0) * 2;
  }

  /**
   * Returns the original width of the svg document.
   *
   * @return the original width of the svg document
   */
  public double getOriginalWidth()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getOriginalWidth()", 87).log();

    return originalWidth;
  }

  /**
   * Returns the original height of the svg document.
   *
   * @return the original height of the svg document
   */
  public double getOriginalHeight()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getOriginalHeight()", 93).log();

    return originalHeight;
  }

  public BufferedImage getConvertedBufferedImage()
  {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getConvertedBufferedImage()", 110).log();

    return convertedBufferedImage;
  }

  /**
   * Turns Batik's file-producing image transcoder into an in-memory one: createImage supplies the
   * raster, writeImage captures it, and getBufferedImage hands it back.
   */
  protected class BufferedImageTranscoder extends ImageTranscoder
  {
    protected BufferedImage bufferedImage;

    protected BufferedImageTranscoder()
    {
      super();
      if (logger.level >= 7)
        logger.lvlBuild(7, "BufferedImageTranscoder.BufferedImageTranscoder()", 319).log();
    }

    @Override
    public BufferedImage createImage(int width, int height)
    {
      if (logger.level >= 7)
        logger.lvlBuild(7, "BufferedImageTranscoder.createImage(int,int)", 333).addDetail("width", width).addDetail("height", height).log();

      // TYPE_INT_ARGB keeps an alpha channel, so transparent areas of the icon stay transparent.
      return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    @Override
    public void writeImage(BufferedImage bufferedImage, TranscoderOutput output) throws TranscoderException
    {
      if (logger.level >= 7)
        logger.lvlBuild(7, "BufferedImageTranscoder.writeImage(BufferedImage,TranscoderOutput)", 345).addDetail("img", bufferedImage)
          .addDetail("output", output).log();

      // The TranscoderOutput is ignored, which is why generateBufferedImage can pass null.
      this.bufferedImage = bufferedImage;
    }

    /**
     * Creates the ImageRenderer with high quality rendering hints.
     */
    @Override
    protected ImageRenderer createRenderer()
    {
      if (logger.level >= 7)
        logger.lvlBuild(7, "BufferedImageTranscoder.createRenderer()", 355).log();

      ImageRenderer ir = super.createRenderer();
      RenderingHints rh = ir.getRenderingHints();

      rh.add(new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY));
      rh.add(new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC));
      rh.add(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
      rh.add(new RenderingHints(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY));
      rh.add(new RenderingHints(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE));
      rh.add(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
      rh.add(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE));
      rh.add(new RenderingHints(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON));
      rh.add(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
      // RenderingHints.add replaces an existing key, so this GASP value overrides the
      // VALUE_TEXT_ANTIALIAS_ON added just above.
      rh.add(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP));
      ir.setRenderingHints(rh);
      return ir;
    }

    public BufferedImage getBufferedImage()
    {
      if (logger.level >= 7)
        logger.lvlBuild(7, "BufferedImageTranscoder.getBufferedImage()", 395).log();

      return bufferedImage;
    }

    public void setDimensions(int w, int h)
    {
      if (logger.level >= 7)
        logger.lvlBuild(7, "BufferedImageTranscoder.setDimensions(int,int)", 403).addDetail("w", w).addDetail("h", h).log();

      // Batik's width and height keys take Float values; with both set, the output is exactly w by
      // h pixels and the drawing is fitted according to the root's preserveAspectRatio.
      hints.put(KEY_WIDTH, new Float(w));
      hints.put(KEY_HEIGHT, new Float(h));
    }

    /**
     * Only writes the trace entry; sizes reach the transcoder through setDimensions.
     */
    public void setTranscodingHints()
    {
      if (logger.level >= 7)
        logger.lvlBuild(7, "BufferedImageTranscoder.setTranscodingHints()", 413).log();
    }
  }
}
