/*
 * Builds a multi-line text editor for an option from per-option settings read through getInt,
 * getString and getBoolean, wrapping the inner Text area in a scroll pane and optionally adding a
 * line-number Gutter. init must run first: it creates the text area, the scroll pane and the
 * gutter that later methods use, and it registers the popup handlers. getPreferredSize keeps the
 * height within the minheight and maxheight settings and within any enclosing viewport. reshape
 * and a deferred caret listener scroll the enclosing view so new lines and the caret line stay
 * visible. Text can paint tab and line-break icons, and LineNumbersObserver and the popup checkbox
 * both show or hide the gutter.
 */
package de.selsaren.lib.option.edit;

import de.selsaren.lib.gui.BetterScrollPane;
import de.selsaren.lib.gui.PopupHandler;
import de.selsaren.lib.gui.PopupManager;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.BooleanOption;
import de.selsaren.lib.option.IncrementalSearch;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.RegexEscaper;
import de.selsaren.lib.util.MapResourceBundle;
import de.selsaren.lib.util.Misc;
import de.selsaren.lib.util.Observable;
import de.selsaren.lib.util.Observer;
import de.selsaren.lib.util.Reflector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.Utilities;
import javax.swing.text.View;

/**
* Textoptionsbearbeitung (Multiline - kein Password!)
*/

public class TextOptionEdit extends SimpleOptionEdit
         implements PopupHandler {

  private static final QFLogger logger = new QFLogger(TextOptionEdit.class.getName());

  /**
   * Parsed from the "weight" setting in init and again in update; stays 0.0 when the setting is
   * missing or cannot be parsed.
   */
  private double weight;

  private JScrollPane scroll;
  private Gutter gutter;
  private IncrementalSearch isearch;
  private RegexEscaper regexEscaper;
  protected LineNumbersObserver lineNumbersObserver;
  protected boolean showWhitespaces = false;
  /**
   * Both icons are loaded once, when the class is initialized, from the same resource bundle, and
   * are shared by every instance.
   */
  private static final Icon LINEBREAK_ICON = getLineBreakIcon();
  private static final Icon TAB_ICON = getTabIcon();

  /**
   * minPrefHeight 0 means no lower bound; maxPrefHeight 0 means no upper bound, a positive value
   * caps the height, and a negative value lets the height grow to the viewport height minus its
   * absolute value. textLines is the line count last seen by reshape.
   */
  private int minPrefHeight, maxPrefHeight, textLines;

  /**
   * Always true: this edit is the multi-line variant.
   */
  protected boolean isMultiLine() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "isMultiLine()", 257).
              log();

    return true;
  }

  public TextOptionEdit() {
  }

  public void init() {
    super.init();
    int width = getInt("width", -1);
    int height = getInt("height", -1);
    minPrefHeight = getInt("minheight", 0);
    maxPrefHeight = getInt("maxheight", 0);
    showWhitespaces = getBoolean("showwhitespaces", false);
    // The text area must exist before the label, sizes, border and font below are applied to it.
    text = new Text();
    label.setLabelFor(text);
    // Rows and columns are set only for positive values, so the -1 defaults leave the JTextArea
    // sizing unchanged.
    if (height > 0) ((JTextArea) text).setRows(height);
    if (width > 0) ((JTextArea) text).setColumns(width);
    text.setName("Text-" + option.getName());
    if (selectOnFocus == true && disabled == false) text.addFocusListener(this);
    int border = getInt("border", 0);
    // The inner line border is drawn in the text background colour, so it acts as padding of the
    // given thickness inside the normal field border.
    if (border > 0)
      text.setBorder(BorderFactory.createCompoundBorder(UIManager.getBorder("TextField.border"),
                     BorderFactory.createLineBorder(text.getBackground(),
                                                    border)));
    else
      /* Normaler Rand */
      text.setBorder(UIManager.getBorder("TextField.border"));
    /* Normale Schrift */

    text.setFont(UIManager.getFont("TextField.font"));

    boolean useFont = false;
    String fontName = getString("font", null);
    if (fontName != null) {
      // The font list is fetched reflectively; if it comes back null or lacks the name, the
      // text-field font stays in use.
      String[] flist
               = (String[]) Reflector.safeCall(text.getToolkit(), "getFontList");

      if (flist != null) {
        for (int i = 0; i < flist.length; i++) {
          if (flist[i].equals(fontName)) {
            useFont = true;
            break;
          }
        }
      }
    }

    if (useFont) {
      Font f = text.getFont();
      // Only the family changes; style and size come from the text-field font set above.
      text.setFont(new Font(fontName, f.getStyle(), f.getSize()));
    }

    boolean withScroll = getBoolean("scroll", true);
    if (withScroll == true) {
      // With a height bound, isValidateRoot returns false so revalidation passes up to the
      // ancestors and a changed preferred height from getPreferredSize reaches the enclosing
      // layout.
      if (minPrefHeight > 0
          || maxPrefHeight != 0)
        scroll = new BetterScrollPane(text) {
          public boolean isValidateRoot() {
            return false;
          }

        };
      else
        scroll = new JScrollPane(text);

      if (minPrefHeight > 0
          || maxPrefHeight != 0) {
        putClientProperty("BetterScrollPane.Parent", Boolean.TRUE);

        // invokeLater defers the scroll until the current event has finished, so modelToView sees
        // the updated text; the focus check keeps changes made while the field is not focused from
        // scrolling the view.
        text.addCaretListener(new CaretListener() {
          public void caretUpdate(CaretEvent e) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                if (text.hasFocus()) {
                  scrollCaretVisible();
                }
              }

            });
          }

        });
      }

      scroll.setName("ScrollPane-" + option.getName());
      // The border moves from the text to the scroll pane so it frames the viewport and row header
      // rather than scrolling with the text.
      scroll.setBorder(text.getBorder());
      text.setBorder(null);
      add(scroll, BorderLayout.CENTER);
      // With no width setting, the preferred width is set to 10 so the surrounding layout, not the
      // text columns, decides the width; the height is kept.
      if (width < 0)
        setPreferredSize(new Dimension(10, getPreferredSize().height));
    } else {
      scroll = null;
      add(text, BorderLayout.CENTER);
    }

    boolean numbers = getBoolean("numbers", false);
    if (numbers == true) {
      // The gutter becomes the scroll pane's row header so it scrolls with the text; without a
      // scroll pane it sits west of the text.
      gutter = new Gutter((JTextArea) text);
      if (withScroll == true)
        scroll.setRowHeaderView(gutter);
      else
        add(gutter, BorderLayout.WEST);
    }

    if (option.getValue() != null) {
      text.setText((String) option.getValue());
      // Puts the caret at the start so the view shows the beginning of the text instead of its
      // end.
      text.setCaretPosition(0);
    }

    String sweight = getString("weight", null);
    if (sweight != null) {
      try {
        // A malformed value such as "1,5" throws NumberFormatException; it is logged and the
        // weight keeps its previous value.
        weight = new Double(sweight).doubleValue();
      } catch (NumberFormatException ex) {
        if (logger.level >= 3)
          logger.lvlBuild(3, "init()", 395).
                  add("ex", ex).
                  log();

      }
    }

    String wrap = getString("wrap", null);
    // "word" turns on line wrap with word boundaries; any other value is read as a boolean, so
    // "true" wraps at any character and a missing value means no wrap.
    if ("word".equals(wrap)) {
      ((JTextArea) text).setLineWrap(true);
      ((JTextArea) text).setWrapStyleWord(true);
    } else {
      ((JTextArea) text).setLineWrap(getBoolean("wrap", false));
    }

    if (disabled) setEnabled(false);

    canIsearch = getBoolean("canisearch", true);
    if (canIsearch) {
      isearch = new IncrementalSearch(text);
    }

    canEscapeRegex = getBoolean("canescaperegex", false);
    if (canEscapeRegex) {
      createRegexEscaper();
    }

    // This edit registers itself only when line numbers are on, because fillPopup dereferences the
    // gutter.
    if (canPopup) {
      PopupManager.instance().registerPopupHandler(
               PopupManager.instance(), text);
      if (canIsearch)
        PopupManager.instance().registerPopupHandler(isearch, text);
      if (canEscapeRegex)
        PopupManager.instance().registerPopupHandler(regexEscaper, text);
      if (numbers)
        PopupManager.instance().registerPopupHandler(this, text);
    }

    maybeCommonPostInitSteps();
  }

  /**
   * Re-applies weight and wrap the same way init does before handing over to the superclass.
   */
  public void update(Option option) {
    String sweight = getString("weight", null);
    if (sweight != null) {
      try {
        weight = new Double(sweight).doubleValue();
      } catch (NumberFormatException ex) {
        if (logger.level >= 3)
          logger.lvlBuild(3, "update(Option)", 457).
                  add("ex", ex).
                  log();

      }
    }

    String wrap = getString("wrap", null);
    if ("word".equals(wrap)) {
      ((JTextArea) text).setLineWrap(true);
      ((JTextArea) text).setWrapStyleWord(true);
    } else {
      ((JTextArea) text).setLineWrap(getBoolean("wrap", false));
    }
    super.update(option);
  }

  public double getWeight() {
    return weight;
  }

  /**
   * Both gutter toggles do nothing when line numbers are off and no gutter exists.
   */
  public void hideGutter() {
    if (gutter != null)
      gutter.hide();
  }

  public void unhideGutter() {
    if (gutter != null)
      gutter.unhide();
  }

  /**
   * Reads the setting on each call, and paintComponent calls it on every paint.
   */
  public boolean doShowWhitespaces() {
    return getBoolean("showwhitespaces", false);
  }

  private static Icon getLineBreakIcon() {
    MapResourceBundle res = new MapResourceBundle();
    res.fetchProperties("/de/selsaren/lib/resources/properties/qflib", TextOptionEdit.class);
    return res.getIcon("icon.showLineBreakImage", null);

  }

  private static Icon getTabIcon() {
    MapResourceBundle res = new MapResourceBundle();
    res.fetchProperties("/de/selsaren/lib/resources/properties/qflib", TextOptionEdit.class);
    return res.getIcon("icon.showTabImage", null);

  }

  public void createRegexEscaper() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "createRegexEscaper()", 568).
              log();

    regexEscaper = new RegexEscaper(this, text);
  }

  /* We can handly preferred-/minimum-/maximumsize much better instead of letting
   * this nasty layout manager handle this stuff.
   */

  public Dimension getPreferredSize() {
    // Example with minheight 60, maxheight 200, default height 100, text height 300, adjust 4 and
    // an enclosing viewport 180 high: 304 exceeds 100, so the height becomes min(304, 200) = 200;
    // then 180 - 50 = 130 is below 200, so it becomes max(60, 130) = 130, which passes the final
    // clamps.
    if (logger.level >= 7)
      logger.lvlBuild(7, "getPreferredSize()", 584).
              log();

    Dimension ret = super.getPreferredSize();
    if (logger.level >= 9)
      logger.lvlBuild(9, "getPreferredSize()", 587).
              add("default ret", ret).
              log();

    if (text != null) {
      Dimension tsize = text.getPreferredSize();
      Dimension size = getSize();
      Dimension vpsize = scroll != null ? scroll.getViewport().getSize() : new Dimension();
      /* Hmm. I don't know what's the reason, but for some components, the
       * preferred size is not the total size. Therefore, we need to get the
       * difference between the size and the viewport size...size.width/height
       * should allways be bigger than vpsize.width/height !
       */
      int adjust = 0;
      // adjust is the extra height of this component beyond the scroll viewport, such as borders
      // or a horizontal scroll bar, so the text height converts to a whole-component height.
      if (vpsize.height > 0 && size.height > vpsize.height)
        adjust = size.height - vpsize.height;
      if (logger.level >= 9)
        logger.lvlBuild(9, "getPreferredSize()", 596).
                add("tsize", tsize).
                add("size", size).
                add("vpsize", vpsize).
                add("adjust", adjust).
                log();

      /* Check the minimum height */
      if (minPrefHeight > 0
          && (tsize.height + adjust) < ret.height)
        ret.height = Math.max(tsize.height + adjust, minPrefHeight);
      // Growth toward the text height is allowed only when a maximum is set; a negative maximum
      // uses 10000 as the ceiling.
      if (maxPrefHeight != 0) {
        if ((tsize.height + adjust) > ret.height)
          ret.height = Math.min(tsize.height + adjust,
                                (maxPrefHeight < 0 ? 10000
                                                    : maxPrefHeight));
        /* Limit the height to the size of an enclosing viewport minus a
         * rest, so the whole edit stays inside the visible area.
         */
        Component parent = SwingUtilities.getAncestorOfClass(
                 JViewport.class, this);

        if (parent != null) {
          Dimension psize = parent.getSize();
          // A negative maxheight doubles as the margin: -30 keeps the edit 30 pixels shorter than
          // the viewport; a positive maxheight uses a fixed 50-pixel margin.
          int rest = (maxPrefHeight < 0) ? maxPrefHeight : -50;
          if (logger.level >= 9)
            logger.lvlBuild(9, "getPreferredSize()", 611).
                    add("vsize", psize).
                    add("rest", rest).
                    log();

          // When the viewport margin wins, minheight still takes precedence, so a small viewport
          // cannot push the edit below its minimum.
          if (psize.height > 0
              && (psize.height + rest) < ret.height) {
            if (minPrefHeight > 0)
              ret.height = Math.max(minPrefHeight, psize.height + rest);
            else
              ret.height = psize.height + rest;
          }
        }

      }

    }

    /* One, we has a minheight, and two, the normal preferredsize is smaller
     * we use the minheight as preferred size.
     */
    if (minPrefHeight > 0
        && ret.height < minPrefHeight)
      ret.height = minPrefHeight;
    // The last two clamps hold even when text is null or no maximum was set in the branch above.
    if (maxPrefHeight > 0
        && ret.height > maxPrefHeight)
      ret.height = maxPrefHeight;

    if (logger.level >= 9)
      logger.lvlBuild(9, "getPreferredSize()", 628).
              add("ret", ret).
              log();

    return ret;
  }

  /* We keep track on the line number, and the reshape-operation. If the get
   * bigger, we try a scrollRectToVisible() command in order to get the new text
   * to the visible area
   */

  public void reshape(int x, int y, int w, int h) {
    // Example: with textLines at 5 and the focused text now at 6 lines, textLines becomes 6 and
    // the whole component rectangle is passed to scrollRectToVisible, so the enclosing view
    // follows the growing edit; shrinking or unfocused changes only record the count.
    if (logger.level >= 7)
      logger.lvlBuild(7, "reshape(int,int,int,int)", 640).
              addDetail("x", x).
              addDetail("y", y).
              addDetail("w", w).
              addDetail("h", h).
              log();

    super.reshape(x, y, w, h);
    if (text == null)
      return;
    // getLineCount counts newline-separated lines, not wrapped display rows, so growth from
    // wrapping alone does not trigger the scroll.
    int lines = ((Text) text).getLineCount();
    if (logger.level >= 9)
      logger.lvlBuild(9, "reshape(int,int,int,int)", 645).
              add("new line count", lines).
              log();

    if (lines > textLines
        && text.isFocusOwner()) {
      textLines = lines;
      if (logger.level >= 9)
        logger.lvlBuild(9, "reshape(int,int,int,int)", 648).
                add("Scrolling...").log();

      Dimension size = getSize();
      scrollRectToVisible(new Rectangle(0, 0, size.width,
                          size.height));
    } else
      textLines = lines;
  }

  /**
   * Inner text area that limits keyboard focus traversal, recovers from one kind of paint failure
   * and can draw whitespace markers over the painted text.
   */
  protected class Text extends JTextArea {

    protected Text() {
      if (logger.level >= 7)
        logger.lvlBuild(7, "Text.Text()", 808).
                log();

    }

    /* Some focus stuff: As this textarea supports multiple lines, we can't
     * really let the component receive focus as a whole (no keyboard input!,
     * which is definite no good!). We need to only get focus, if the text is
     * also editable.
     */

    public boolean isFocusTraversable() {
      // Keyboard traversal reaches the area only when it is both editable and enabled, while
      // isFocusable stays true so focus can still be requested otherwise.
      return isEditable() && isEnabled();
    }

    public boolean isFocusable() {
      return true;
    }

    /**
     * On an ArrayIndexOutOfBoundsException the highlighter is removed and painting is retried
     * once; if that also fails, the method returns before drawing any whitespace markers.
     */
    public void paintComponent(Graphics g) {
      try {
        super.paintComponent(g);
      } catch (ArrayIndexOutOfBoundsException ex) {
        /* An error has occured, which we can be can catch, and can still use
         * the TextArea.
         */
        if (logger.level >= 5)
          logger.lvlBuild(5, "Text.paintComponent(Graphics)", 840).
                  add("ex", ex).
                  log();

        /* It doesn't seem to be possible, to delete a custom highlighter
         * extension definitely. Not even the addition of null removes it from
         * the list of highlighters !
         */
        setHighlighter(null);
        try {
          super.paintComponent(g);
        } catch (Throwable th) {
          if (logger.level >= 3)
            logger.lvlBuild(3, "Text.paintComponent(Graphics)", 846).
                    add("ex2", th).
                    log();

          /* Give up painting for now instead of retrying; a later repaint
           * may succeed.
           */
          return;
        }
      }
      // The markers need the root view's first child as a TabExpander for getTabbedTextWidth;
      // other views get no markers.
      View v = getUI().getRootView(this).getView(0);
      if (!(v instanceof javax.swing.text.TabExpander))
        return;

      if (doShowWhitespaces()) {
        // Drawing goes to a copy of the Graphics, disposed in the finally block, so the caller's
        // Graphics is left unchanged.
        Graphics gr = g.create();

        try {
          // Icons are placed at row i * row height, counting newline-separated lines, with each
          // icon centred vertically in its row.
          int fontHeight = getRowHeight();
          String text = getText();

          /* Grab Tab Size ( we assume it is _evenly_ ) */

          Utilities.getTabbedTextWidth(new Segment(new char[]{'\t'}, 0, 1),
                                       getFontMetrics(getFont()),
                                       0,
                                       (TabExpander) getUI().getRootView(this).getView(0),
                                       0);

          // Each substring includes its trailing newline, which the line-break check below relies
          // on.
          for (int i = 0; i < getLineCount(); i++) {
            String line = "";
            try {
              line = text.substring(getLineStartOffset(i),
                                    getLineEndOffset(i));
            } catch (BadLocationException ex) {
              break;
            }

            if (Misc.emptyOrNull(line)) /* Empty line. Nothing to do */
              continue;

            String pre = "";
            // String.split drops trailing empty pieces, so "a\t" would split to just ["a"] and
            // lose the tab; with the added space it splits to ["a", " "] and the tab is marked.
            if (line.endsWith("\t"))
              line = line + " ";

            String[] splitArray = line.split("\t");
            int xpos;

            if (splitArray == null)
              continue;

            int k;
            // Example for "ab\tc\n": the pieces are "ab" and "c\n"; for "ab", xpos is the width of
            // "ab" and tab is the width of "ab\t" minus that, and the icon's left edge goes at the
            // middle of the tab span if it fits; the last piece "c\n" ends the loop.
            for (k = 0; k < splitArray.length; k++) {
              /* The last part is not followed by a tab */
              if (k != (splitArray.length - 1)
                  || Misc.emptyOrNull(splitArray[k])) {
                pre = pre + splitArray[k];
                xpos = Utilities.getTabbedTextWidth(new Segment(pre.toCharArray(),
                                                                0,
                                                                pre.length()),
                                                    getFontMetrics(getFont()),
                                                    0,
                                                    (TabExpander) getUI().getRootView(this).getView(0),
                                                    0);
                pre = pre + '\t';

                int tab = Utilities.getTabbedTextWidth(new Segment(pre.toCharArray(),
                                                                   0,
                                                                   pre.length()),
                                                       getFontMetrics(getFont()),
                                                       0,
                                                       (TabExpander) getUI().getRootView(this).getView(0),
                                                       0) - xpos;

                int tabpos = xpos + tab / 2;

                if (xpos == -1) break;
                // The icon is skipped when it is wider than the tab span it would mark.
                if (TAB_ICON.getIconWidth() <= tab) {
                  TAB_ICON.paintIcon(this,
                                     gr,
                                     tabpos,
                                     i * fontHeight + fontHeight / 2 - TAB_ICON.getIconHeight() / 2);
                }
              } else {
                break;
              }

            }

            // Only lines that end in a newline get the icon, so the last line of the text never
            // gets one; x is the width of the line without its newline.
            if (line.endsWith("\n")) {
              /* the newline has been matched, because the string ends with
               * "\n".
               */
              line = line.substring(0, line.length() - 1);
              xpos = Utilities.getTabbedTextWidth(new Segment(line.toCharArray(),
                                                              0,
                                                              line.length()),
                                                  getFontMetrics(getFont()),
                                                  0,
                                                  (TabExpander) getUI().getRootView(this).getView(0),
                                                  0);
              if (xpos == -1)
                break;

              LINEBREAK_ICON.paintIcon(this,
                                       gr,
                                       xpos,
                                       i * fontHeight
                                                             + fontHeight / 2 - LINEBREAK_ICON.getIconHeight() / 2);
            }

          }
        } finally

        {
          if (gr != null)
            gr.dispose();
        }
      }

    }

    /**
     * Widens the protected JTextArea method to public.
     */
    public int getRowHeight() {
      return super.getRowHeight();
    }

  }

  /**
   * Reacts only to a BooleanOption named "LineNumbersScripts", showing the gutter when its value
   * is true and hiding it otherwise; the casts need the observable to be a BooleanOption with a
   * non-null Boolean value.
   */
  protected class LineNumbersObserver
           implements Observer {

    public LineNumbersObserver() {
    }

    public void update(Observable o, Object arg) {
      if (logger.level >= 7)
        logger.lvlBuild(7, "LineNumbersObserver.update(Observable,Object)", 784).
                addDetail("o", o).
                addDetail("arg", arg).
                log();

      boolean state
              = (Boolean) ((BooleanOption) o).getValue();
      if ("LineNumbersScripts".equals(((BooleanOption) o).getName())) {
        if (state)
          unhideGutter();
        else
          hideGutter();
      }
    }

  }

  /**
   * For any text component, appends a separator and a checkbox item whose state mirrors the
   * gutter's visibility, then returns true; other targets add nothing and return false.
   */
  public boolean fillPopup(final PopupManager manager, Component target,
                           final javax.swing.JPopupMenu pop,
                           MapResourceBundle res, int x, int y, boolean dry) {
    if (target instanceof javax.swing.text.JTextComponent) {
      /* Checkbox item for showing or hiding the line numbers */

      javax.swing.AbstractAction act = new javax.swing.AbstractAction() {

        public void actionPerformed(java.awt.event.ActionEvent ev) {
          if (ev.getSource() instanceof javax.swing.JCheckBoxMenuItem) {
            if (((JCheckBoxMenuItem) ev.getSource()).getState() == true)
              gutter.unhide();
            else
              gutter.hide();
          }
        }

      };
      // The action is set up from the resource bundle before the menu item is built from it.
      manager.setupAction(act, res, "popup.linenumbers");
      JMenuItem menu = manager.createMenuItem("linenumbers", res,
                                              "popup.linenumbers", act, true);

      ((JCheckBoxMenuItem) menu).setState(gutter.isHidden() == false);
      manager.addSeparator(-1, "");
      manager.addMenuItem(menu, -1, "");
      return true;
    }

    return false;
  }

  private void scrollCaretVisible() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "scrollCaretVisible()", 724).
              log();

    int pos = text.getCaret().getDot();
    try {
      int line = ((Text) text).getLineOfOffset(pos);
      if (line != caretLine) {
        Rectangle rect = text.modelToView(pos);
        if (logger.level >= 9)
          logger.lvlBuild(9, "scrollCaretVisible()", 731).
                  add("rect", rect).
                  log();

        if (rect != null) {
          rect = SwingUtilities.convertRectangle(text,
                                                 rect,
                                                 this);
          if (logger.level >= 9)
            logger.lvlBuild(9, "scrollCaretVisible()", 734).
                    add("converted rect", rect).
                    log();

          /* Only handle horizontal off upper/lower border of this current
           * visible area
           */
          Dimension size = getSize();
          rect.x = 0;
          rect.width = getWidth();
          rect.height = ((Text) text).getRowHeight();
          SwingUtilities.computeIntersection(0, 0, size.width, size.height,
                                             rect);
          if (logger.level >= 9)
            logger.lvlBuild(9, "scrollCaretVisible()", 740).
                    add("intersected rect", rect).
                    log();

          scrollRectToVisible(rect);
        }

      }
      // caretLine is updated even when modelToView returned null, so the same line is not tried
      // again.
      caretLine = line;
    } catch (BadLocationException ex) {
      if (logger.level >= 3)
        logger.lvlBuild(3, "scrollCaretVisible()", 747).
                add("ex", ex).
                log();

    }
  }

  /**
   * Starts at -1, so the first caret update always scrolls.
   */
  private int caretLine = -1;

  /**
   * getRegexEscaper
   *
   * @return RegexEscaper
   */
  public RegexEscaper getRegexEscaper() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getRegexEscaper()", 202).
              log();

    return this.regexEscaper;
  }

  /**
   * setRegexEscaper
   *
   * @param regexEscaper RegexEscaper
   * @return TextOptionEdit
   */
  public TextOptionEdit setRegexEscaper(RegexEscaper regexEscaper) {
    if (logger.level >= 7)
      logger.
              lvlBuild(7,
                       "setRegexEscaper(RegexEscaper)", 203).
              addDetail("regexEscaper", regexEscaper).
              log();

    this.regexEscaper = regexEscaper;
    return this;
  }

}
