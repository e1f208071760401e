/*
 * A multi-line text editor for a string option, built on the inner JTextArea subclass Text and set
 * up from option keys in init. init builds the text area, may wrap it in a scroll pane, may add a
 * line-number gutter, loads the option value and registers popup handlers. getPreferredSize keeps
 * the height between the configured bounds. reshape and a caret listener scroll the control inside
 * an enclosing viewport when the text grows or the caret moves to another line. Text paints tab
 * and line-break icons when showwhitespaces is set. LineNumbersObserver hides or shows the gutter
 * from a boolean option.
 */
package de.selsaren.lib.option;

import de.selsaren.lib.gui.BetterScrollPane;
import de.selsaren.lib.gui.PopupHandler;
import de.selsaren.lib.gui.PopupManager;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.edit.Gutter;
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
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.Utilities;

/**
 * <p><u>Configuration options</u></p>
 *
 * <p>This class reads the following configuration options:</p>
 *
 * <dl>
 *   <dd>canescaperegex</dd>
 *     <dt>Type: boolean. Default: false.</dt>
 *     <dd>If true, a RegexEscaper is created for the text.</dd>
 *   <dd>canisearch</dd>
 *     <dt>Type: boolean. Default: true.</dt>
 *     <dd>If true, incremental searching is enabled. False disables incremental searching.</dd>
 *   <dd>font</dd>
 *     <dt>Type: String. Default: Auto.</dt>
 *     <dd>Font for this control. The font will be used if it is available, otherwise the default will be used.</dd>
 *   <dd>height</dd>
 *     <dt>Type: integer. Default: None.</dt>
 *     <dd>Number of rows of the text area.</dd>
 *   <dd>maxheight</dd>
 *     <dt>Type: integer. Default: None.</dt>
 *     <dd>Specify a maximum preferred height in pixels for this control.
 *         If zero, no maximum is applied.</dd>
 *   <dd>minheight</dd>
 *     <dt>Type: integer. Default: None.</dt>
 *     <dd>Specify a minimum preferred height in pixels for this control.</dd>
 *   <dd>numbers</dd>
 *     <dt>Type: boolean. Default: false.</dt>
 *     <dd>If true, the text area will display line numbers.</dd>
 *   <dd>scroll</dd>
 *     <dt>Type: boolean. Default: true.</dt>
 *     <dd>If true, a JScrollPane is placed around the text area.</dd>
 *   <dd>showwhitespaces</dd>
 *     <dt>Type: boolean. Default: false.</dt>
 *     <dd>If true, the text area will display icons for line breaks and tabs.</dd>
 *   <dd>width</dd>
 *     <dt>Type: integer. Default: None.</dt>
 *     <dd>Number of columns of the text area.</dd>
 *   <dd>wrap</dd>
 *     <dt>Type: String ({word,line}) or boolean. Default: False.</dt>
 *     <dd>Defines if and how word wrapping is performed. If the value of this string matches {@code "word"}, wrap
 *         lines on word boundaries. Else if the value of this string is {@code true} or boolean {@code true}, wrap
 *         lines on any boundaries. Else or if the value is {@code false} or boolean {@code false}, do not wrap.</dd>
 * </dl>
 */
public class TextOptionEdit extends SimpleOptionEdit implements PopupHandler {

	private static final QFLogger logger = new QFLogger (
			"de.selsaren.lib.option.TextOptionEdit"
			);

	// Members
	private double weight;
	private JScrollPane scroll;
	/**
	 * Created only when numbers is true. hideGutter and unhideGutter check for null, and fillPopup
	 * is registered as a handler only in that same case.
	 */
	private Gutter gutter;
	private IncrementalSearch isearch;
	private RegexEscaper regexEscaper;
	protected LineNumbersObserver lineNumbersObserver;
	protected boolean showWhitespaces = false;
	/**
	 * A value of 0 means no minimum height is applied.
	 */
	private int minPrefHeight;
	/**
	 * A value of 0 means no maximum. A negative value removes the final cap and is used as an
	 * offset from the enclosing viewport's height in getPreferredSize.
	 */
	private int maxPrefHeight;
	/**
	 * Line count seen at the last reshape, used to notice that the text gained lines.
	 */
	private int textLines;
	/**
	 * Caret line at the last caret-driven scroll. Starting at -1 makes the first caret update
	 * always scroll.
	 */
	private int caretLine = -1;

	// SimpleOptionEdit interface
	protected boolean isMultiLine () {
		// Always true, so SimpleOptionEdit treats this control as multi-line.
		if (logger.level >= 7) {
			logger.lvlBuild (7, "isMultiLine()", 250)
					.log ();
		}
		return true;
	}

	public void init () {
		super.init ();

		int width  = getInt ("width" , -1);
		int height = getInt ("height", -1);
		minPrefHeight = getInt ("minheight", 0);
		maxPrefHeight = getInt ("maxheight", 0);
		showWhitespaces = getBoolean ("showwhitespaces", false);
		// text is replaced by a Text instance here. Every later cast to Text depends on this.
		text = new Text ();
		label.setLabelFor (text);
		if (height > 0) ((Text)text).setRows (height);
		if (width  > 0) ((Text)text).setColumns (width);
		text.setName ("Text-" + option.getName ());
		if (selectOnFocus && !disabled) {
			text.addFocusListener (this);
		}
		int border = getInt ("border", 0);
		// A positive border adds an inner line border of that many pixels, drawn in the background
		// colour, as padding inside the TextField border.
		if (border > 0) {
			text.setBorder (BorderFactory.createCompoundBorder (
					UIManager.getBorder ("TextField.border"),
					BorderFactory.createLineBorder (text.getBackground (), border)
					));
		} else {
			text.setBorder (UIManager.getBorder ("TextField.border"));
		}
		text.setFont (UIManager.getFont ("TextField.font"));
		boolean hasFont = false;
		String fontName = getString ("font", null);
		if (fontName != null) {
			// The toolkit's font list is fetched reflectively. A null result leaves hasFont false,
			// so the TextField font is kept.
			String[] fonts = (String[])Reflector.safeCall (text.getToolkit (), "getFontList");
			if (fonts != null) {
				for (int i = 0; i < fonts.length; i ++) {
					if (fonts[i].equals (fontName)) {
						hasFont = true;
						break;
					}
				}
			}
		}
		if (hasFont) {
			Font old = text.getFont ();
			// Only the font family changes. Style and size come from the TextField font set above.
			text.setFont (new Font (fontName, old.getStyle (), old.getSize ()));
		}
		boolean needScroll = getBoolean ("scroll", true);
		if (needScroll) {
			// BetterScrollPane is used only when a height bound is set. isValidateRoot returning
			// false lets revalidation reach the parents, so getPreferredSize is asked again as the
			// text changes.
			if (minPrefHeight > 0 || maxPrefHeight != 0) {
				scroll = new BetterScrollPane (text) {
					public boolean isValidateRoot () {
						return false;
					}
				};
				this.putClientProperty ("BetterScrollPane.Parent", Boolean.TRUE);

				((Text)text).addCaretListener (new CaretListener () {
					public void caretUpdate (CaretEvent e) {
						// The scroll is deferred to a later event so it runs after the caret
						// update has been handled. It only happens while the text has focus.
						SwingUtilities.invokeLater (new Runnable () {
							public void run () {
								if (text.hasFocus ()) {
									scrollCaretVisible ();
								}
							}
						});
					}
				});
			} else {
				scroll = new JScrollPane (text);
			}
			scroll.setName ("ScrollPane-" + option.getName ());
			// The border moves from the text to the scroll pane, so it frames the visible area
			// instead of scrolling with the text.
			scroll.setBorder (text.getBorder ());
			text.setBorder (null);
			add (scroll, BorderLayout.CENTER);
			if (width < 0) {
				// small preferred width, the layout determines the actual width
				setPreferredSize (new Dimension (10, getPreferredSize ().height));
			}
		} else {
			scroll = null;
			add (text, BorderLayout.CENTER);
		}
		boolean canNumbers = getBoolean ("numbers", false);
		if (canNumbers) {
			gutter = new Gutter ((Text)text);
			if (needScroll) {
				// As the row header, the gutter scrolls vertically together with the text.
				scroll.setRowHeaderView (gutter);
			} else {
				add (gutter, BorderLayout.WEST);
			}
		}
		// The value is cast to String. Putting the caret at 0 shows the start of the text.
		if (option.getValue () != null) {
			text.setText ((String)option.getValue ());
			((Text)text).setCaretPosition (0);
		}

		String temp = getString ("weight", null);
		if (temp != null) {
			try {
				// An unparsable weight is only logged, so weight stays 0.0.
				weight = new Double (temp).doubleValue ();
			} catch (NumberFormatException e) {
				if (logger.level >= 3) {
					logger.lvlBuild (3, "init()", 388)
							.add ("ex", e)
							.log ();
				}
			}
		}

		temp = getString ("wrap", null);
		// "word" turns on wrapping at word boundaries. Any other value that getBoolean reads as
		// true turns on line wrap without word style. A missing or false value leaves wrapping
		// off.
		if ("word".equals (temp)) {
			((Text)text).setLineWrap (true);
			((Text)text).setWrapStyleWord (true);
		} else if (getBoolean ("wrap", false)) {
			((Text)text).setLineWrap (true);
		}

		if (disabled) setEnabled (false);

		canIsearch = getBoolean ("canisearch", true);
		if (canIsearch) isearch = new IncrementalSearch (text);
		canEscapeRegex = getBoolean ("canescaperegex", false);
		if (canEscapeRegex) createRegexEscaper ();
		if (canPopup) {
			// Each handler is registered on the text component. This object is added only when
			// numbers is true, because fillPopup uses the gutter.
			PopupManager.instance ().registerPopupHandler (PopupManager.instance (), text);
			if (canIsearch) PopupManager.instance ().registerPopupHandler (isearch, text);
			if (canEscapeRegex) PopupManager.instance ().registerPopupHandler (regexEscaper, text);
			if (canNumbers) PopupManager.instance ().registerPopupHandler (this, text);
		}
		maybeCommonPostInitSteps ();
	}

	/**
	 * 0.0 unless a weight was configured and parsed.
	 */
	public double getWeight () {
		return weight;
	}

	public void hideGutter () {
		if (gutter != null) {
			gutter.hide ();
		}
	}

	public void unhideGutter () {
		if (gutter != null) {
			gutter.unhide ();
		}
	}

	/**
	 * Get the configuration of {@code showwhitespaces}.
	 */
	public boolean doShowWhitespaces () {
		// The configuration is read again on each call. Text.paintComponent calls this on every
		// paint.
		return getBoolean ("showwhitespaces", false);
	}

	public ImageIcon getLineBreakIcon () {
		// A new bundle is built and its properties are fetched on each call, including once per
		// painted tab. The icon is requested with a null default.
		MapResourceBundle res = new MapResourceBundle ();
		res.fetchProperties (
				"/de/selsaren/lib/resources/properties/qflib",
				this.getClass ()
				);
		return (ImageIcon)res.getIcon ("icon.showLineBreakImage", null);
	}

	public ImageIcon getTabIcon () {
		MapResourceBundle res = new MapResourceBundle ();
		res.fetchProperties (
				"/de/selsaren/lib/resources/properties/qflib",
				this.getClass ()
				);
		return (ImageIcon)res.getIcon ("icon.showTabImage", null);
	}

	public void createRegexEscaper () {
		if (logger.level >= 7) {
			logger.lvlBuild (7, "createRegexEscaper()", 531)
					.log ();
		}

		regexEscaper = new RegexEscaper (
				this,
				text
				);
	}

	/**
	 * Get the preferred size of this control.
	 * The preferred height follows the preferred height of the text, bounded by
	 * minPrefHeight and maxPrefHeight. If maxPrefHeight is set, the height is also
	 * limited by the height of an enclosing JViewport.
	 */
	public Dimension getPreferredSize () {
		if (logger.level >= 7) {
			logger.lvlBuild (7, "getPreferredSize()", 547)
					.log ();
		}

		// super's preferred height is then bent toward the text's height. Example: super gives
		// 200, the text needs 80, adjust is 4 and minPrefHeight is 50, so 84 < 200 and the height
		// becomes max(84, 50) = 84.
		Dimension d = super.getPreferredSize ();

		if (logger.level >= 9) {
			logger.lvlBuild (9, "getPreferredSize()", 550)
					.add ("default ret", d)
					.log ();
		}

		if (text != null) {
			Dimension tsize = text.getPreferredSize ();
			Dimension size  = getSize ();
			Dimension vpsize = scroll != null ? scroll.getViewport ().getSize () : new Dimension ();
			int adjust = 0;
			// adjust is how much taller the control is than its scroll viewport. Adding it to the
			// text height estimates the control height needed to show all of the text.
			if (vpsize.height > 0 && size.height > vpsize.height) {
				adjust = size.height - vpsize.height;
			}
			if (logger.level >= 9) {
				logger.lvlBuild (9, "getPreferredSize()", 559)
						.add ("tsize",      tsize  )
						.add ("size",       size   )
						.add ("vpsize",     vpsize )
						.add ("adjust",     adjust )
						.log ();
			}
			// Shrinks toward the text's height, but never below minPrefHeight.
			if (minPrefHeight > 0 && tsize.height + adjust < d.height) {
				d.height = Math.max (tsize.height + adjust, minPrefHeight);
			}
			if (maxPrefHeight != 0) {
				// Grows toward the text's height, capped at maxPrefHeight, or at 10000 when
				// maxPrefHeight is negative.
				if (tsize.height + adjust > d.height) {
					d.height = Math.min (tsize.height + adjust, maxPrefHeight < 0 ? 10000 : maxPrefHeight);
				}
				JViewport vp = (JViewport)SwingUtilities.getAncestorOfClass (JViewport.class, this);
				if (vp != null) {
					Dimension vsize = vp.getSize ();
					// A negative maxPrefHeight is used as the offset itself. Otherwise 50 pixels
					// of the enclosing viewport are kept free. Example: a viewport 400 high with
					// rest -50 limits the height to 350.
					final int rest = maxPrefHeight < 0 ? maxPrefHeight : -50;
					if (logger.level >= 9) {
						logger.lvlBuild (9, "getPreferredSize()", 574)
								.add ("vsize", vsize)
								.add ("rest",  rest )
								.log ();
					}
					if (vsize.height > 0 && vsize.height + rest < d.height) {
						if (minPrefHeight > 0) {
							d.height = Math.max (minPrefHeight, vsize.height + rest);
						} else {
							d.height = vsize.height + rest;
						}
					}
				}
			}
		}
		// These final clamps run even without text. A negative maxPrefHeight gets no final cap.
		if (minPrefHeight > 0 && d.height < minPrefHeight) {
			d.height = minPrefHeight;
		}
		if (maxPrefHeight > 0 && d.height > maxPrefHeight) {
			d.height = maxPrefHeight;
		}
		if (logger.level >= 9) {
			logger.lvlBuild (9, "getPreferredSize()", 591)
					.add ("ret", d)
					.log ();
		}
		return d;
	}

	public void reshape (int x, int y, int w, int h) {
		if (logger.level >= 7) {
			logger.lvlBuild (7, "reshape(int,int,int,int)", 603)
					.addDetail ("x", x)
					.addDetail ("y", y)
					.addDetail ("w", w)
					.addDetail ("h", h)
					.log ();
		}

		// After the resize, a focused text that gained lines scrolls the whole control into view
		// in its enclosing viewport. Example: typing a fourth line into three. textLines is
		// updated on both branches, so each growth scrolls only once.
		super.reshape (x, y, w, h);
		if (text != null) {
			int lc = ((Text)text).getLineCount ();
			if (logger.level >= 9) {
				logger.lvlBuild (9, "reshape(int,int,int,int)", 608)
						.add ("new line count", lc)
						.log ();
			}

			if (lc > textLines && text.isFocusOwner ()) {
				textLines = lc;
				if (logger.level >= 9) {
					logger.lvlBuild (9, "reshape(int,int,int,int)", 611)
							.add ("Scrolling...")
							.log ();
				}
				Dimension size = getSize ();
				scrollRectToVisible (
						new Rectangle (0, 0, size.width, size.height)
						);
			} else {
				textLines = lc;
			}
		}
	}

	// PopupHandler interface
	public boolean fillPopup (PopupManager manager, Component source, JPopupMenu popUp, MapResourceBundle res, int x, int y, boolean keyboard) {
		// Handles only text components. It adds a checkbox item whose state shows whether the
		// gutter is visible and which hides or shows it when toggled. Returning true reports that
		// items were added.
		if (source instanceof JTextComponent) {
			AbstractAction action;
			JMenuItem item;
			action = new AbstractAction () {
				public void actionPerformed (ActionEvent e) {
					if (e.getSource () instanceof JCheckBoxMenuItem) {
						if (((JCheckBoxMenuItem)e.getSource ()).getState ()) {
							gutter.unhide ();
						} else {
							gutter.hide ();
						}
					}
				}
			};
			manager.setupAction (action, res, "popup.linenumbers");
			item = manager.createMenuItem (
					"linenumbers",
					res,
					"popup.linenumbers", action,
					true
					);
			((JCheckBoxMenuItem)item).setState (!gutter.isHidden ());
			manager.addSeparator (-1, "");
			manager.addMenuItem (item, -1, "");
			return true;
		}
		return false;
	}

	private void scrollCaretVisible () {
		if (logger.level >= 7) {
			logger.lvlBuild (7, "scrollCaretVisible()", 687)
					.log ();
		}

		// Scrolls only when the caret has moved to another line. It turns the caret offset into a
		// rectangle in this control's coordinates and asks the enclosing viewport to show it.
		int dot = text.getCaret ().getDot ();
		int line;
		try {
			line = ((Text)text).getLineOfOffset (dot);
			if (line != caretLine) {
				Rectangle r = text.modelToView (dot);
				if (logger.level >= 9) {
					logger.lvlBuild (9, "scrollCaretVisible()", 694)
							.add ("rect", r)
							.log ();
				}
				if (r != null) {
					r = SwingUtilities.convertRectangle (text, r, this);
					if (logger.level >= 9) {
						logger.lvlBuild (9, "scrollCaretVisible()", 697)
								.add ("converted rect", r)
								.log ();
					}
					Dimension size = getSize ();
					// The rectangle spans the control's full width and one row height, so the
					// caret's column never drives horizontal scrolling.
					r.x = 0;
					r.width = getWidth ();
					r.height = ((Text)text).getRowHeight ();
					// Clipping to the control's own bounds keeps the request inside the control.
					r = SwingUtilities.computeIntersection (
							0, 0, size.width, size.height, r
							);
					if (logger.level >= 9) {
						logger.lvlBuild (9, "scrollCaretVisible()", 703)
								.add ("intersected rect", r)
								.log ();
					}
					scrollRectToVisible (r);
				}
			}
			// caretLine is updated even when modelToView returned null. On BadLocationException it
			// keeps its old value.
			caretLine = line;
		} catch (BadLocationException e) {
			if (logger.level >= 3) {
				logger.lvlBuild (3, "scrollCaretVisible()", 710)
						.add ("ex", e)
						.log ();
			}
		}
	}

	public RegexEscaper getRegexEscaper() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "getRegexEscaper()", 195)
					.log();
		}

		return regexEscaper;
	}

	public TextOptionEdit setRegexEscaper(final RegexEscaper regexEscaper) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "setRegexEscaper(RegexEscaper)", 196)
					.addDetail("regexEscaper", regexEscaper)
					.log();
		}

		// Only the field is replaced. Popup registration made in init still refers to the escaper
		// that existed then. Returns this for chaining.
		this.regexEscaper = regexEscaper;
		return this;
	}

	// extensions
	protected class Text extends JTextArea {

		protected Text () {
			if (logger.level >= 7) {
				logger.lvlBuild (7, "Text.Text()", 771)
						.log ();
			}
		}

		/**
		 * Keyboard traversal is reported only for editable, enabled text, while isFocusable always
		 * returns true.
		 */
		public boolean isFocusTraversable () {
			return isEditable () && isEnabled ();
		}

		public boolean isFocusable () {
			return true;
		}

		public void paintComponent (Graphics g) {
			super.paintComponent (g);

			// Icons are drawn only when the root view's first child is a TabExpander, since tab
			// widths are measured through that view.
			if (getUI ().getRootView (this).getView (0) instanceof TabExpander) {

				if (TextOptionEdit.this.doShowWhitespaces ()) {
					Graphics g2 = g.create ();
					try {
						// Each model line is placed at row h * line.
						int h = this.getRowHeight ();
						String whole = getText ();
						Utilities.getTabbedTextWidth (
								new Segment (new char[]{'\t'}, 0, 1),
								getFontMetrics (getFont ()),
								0,
								(TabExpander)getUI ().getRootView (this).getView (0),
								0
								);

						lineLoop:
						for (int line = 0; line < getLineCount (); line ++) {

							String lineText = "";
							try {
								lineText = whole.substring (
										getLineStartOffset (line),
										getLineEndOffset   (line)
										);
							} catch (BadLocationException e) {
								break;
							}
							// Empty line text is skipped.
							if (Misc.emptyOrNull (lineText)) {
								continue;
							}

							// Add a space after a trailing TAB so that split keeps it and its icon is painted.
							if (lineText.endsWith ("\t")) {
								lineText = lineText + " ";
							}

							// Draw tab icons at appropriate positions...
							String[] tabs;
							if (lineText != null && (tabs = lineText.split ("\t")) != null) {
								// Position of beginning of current tab
								int tabBegin = 0;
								// Constructed text from beginning of line up to end of current tab
								String acc = "";

								// Every segment except the last is followed by a tab, so the loop
								// visits one segment per tab. Example: "a\tb\n" splits into "a"
								// and "b\n", giving one tab icon after "a".
								for (
										int i = 0;
										i < tabs.length &&
												(i != tabs.length - 1 || Misc.emptyOrNull (tabs[i]));
										i ++
										) {
									acc += tabs[i];
									// tabBegin is the pixel width of the text before this tab.
									// tabEnd is the width the tab itself adds.
									tabBegin = Utilities.getTabbedTextWidth (
											new Segment (acc.toCharArray (), 0, acc.length ()),
											getFontMetrics (getFont ()),
											0,
											(TabExpander)getUI ().getRootView (this).getView (0),
											0
											);
									acc += "\t";
									int tabEnd = Utilities.getTabbedTextWidth (
											new Segment (acc.toCharArray (), 0, acc.length ()),
											getFontMetrics (getFont ()),
											0,
											(TabExpander)getUI ().getRootView (this).getView (0),
											0
											) - tabBegin;

									// error condition, probably
									if (tabBegin == -1) {
										break lineLoop;
									}

									// Paste tab image here
									ImageIcon icon = TextOptionEdit.this.getTabIcon ();
									if (icon == null) {
										break lineLoop;
									}

									// The icon is drawn only if it fits in the tab's width. Its
									// left edge sits at the tab's midpoint. Example: tabBegin 40,
									// tabEnd 24 and an icon 8 wide draws at x = 52.
									if (icon.getIconWidth () <= tabEnd) {
										int iWidth  = icon.getIconWidth ();
										int iHeight = icon.getIconHeight ();
										int top = (h * line) + (h / 2) - (iHeight / 2);
										g2.drawImage (icon.getImage (),
												tabBegin + (tabEnd / 2),
												top,
												iWidth,
												iHeight,
												this
										);
									}
								}
							}

							// Paste linebreak image here...
							if (lineText.endsWith ("\n")) {
								// The break icon is placed just after the last visible character,
								// measured without the newline. A last line with no newline gets
								// no icon.
								int lineEnd;
								lineEnd = Utilities.getTabbedTextWidth (
										new Segment (lineText.substring (0, lineText.length () - 1).toCharArray (), 0, lineText.length () - 1),
										getFontMetrics (getFont ()),
										0,
										(TabExpander)getUI ().getRootView (this).getView (0),
										0
										);
								if (lineEnd == -1) {
									break lineLoop;
								}

								ImageIcon icon = TextOptionEdit.this.getLineBreakIcon ();
								if (icon == null) {
									break lineLoop;
								}
								int iWidth  = icon.getIconWidth ();
								int iHeight = icon.getIconHeight ();
								int top = h * line + (h / 2) - (iHeight / 2);
								g2.drawImage (icon.getImage (),
										lineEnd,
										top,
										iWidth,
										iHeight,
										this
								);
							}

						}
					} finally {
						// g2 is the copy made at the start, so the caller's Graphics state is left
						// unchanged.
						if (g2 != null) {
							g2.dispose ();
						}
					}
				}
			}
		}

		public int getRowHeight () {
			return super.getRowHeight ();
		}

	}

	protected class LineNumbersObserver implements Observer {

		public LineNumbersObserver () { }

		public void update (Observable o, Object arg) {
			if (logger.level >= 7) {
				logger.lvlBuild (7, "LineNumbersObserver.update(Observable,Object)", 747)
						.addDetail ("o",   o  )
						.addDetail ("arg", arg)
						.log ();
			}

			// o must be a BooleanOption with a Boolean value, because both casts run before the
			// name check. Options with any other name are ignored.
			boolean val = ((Boolean)((BooleanOption)o).getValue ()).booleanValue ();
			if ("LineNumbersScripts".equals (((BooleanOption)o).getName ())) {
				if (val) unhideGutter ();
				else     hideGutter ();
			}
		}

	}
}
