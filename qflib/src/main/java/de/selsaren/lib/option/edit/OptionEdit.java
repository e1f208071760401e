package de.selsaren.lib.option.edit;

import de.selsaren.lib.gui.AWTTreeAdapter;
import de.selsaren.lib.gui.SwingUtil;
import de.selsaren.lib.gui.ThemeAwareJLabel;
import de.selsaren.lib.gui.ThemeSupport;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;
import de.selsaren.lib.option.group.OptionGroup;
import de.selsaren.lib.tree.ReturnFromTraversalException;
import de.selsaren.lib.tree.Traversal;
import de.selsaren.lib.tree.TraversalCallback;
import de.selsaren.lib.tree.TreeUtil;
import de.selsaren.lib.util.ClassWrapper;
import de.selsaren.lib.util.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.plaf.PanelUI;
import javax.swing.text.JTextComponent;
import javax.swing.undo.AbstractUndoableEdit;

import lombok.Generated;

/**
 * Part of the package <code>de.selsaren.lib.option.edit</code>, this class wraps an
 * <code>Option</code> object as a graphical object.
 * 
 */
@SuppressWarnings("serial")
public abstract class OptionEdit extends JPanel {
	@Generated
	private static final QFLogger logger= new QFLogger("de.selsaren.lib.option.edit.OptionEdit");
	/**
	 * This pattern is for the {@link #highlight(int,int,int,String)}
	 * implementations to read the <code>class</code> attribute from and html
	 * tooltip string's <code>body</code> tag.
	 */
	public static final Pattern BODY_CLASS_PATTERN= Pattern.compile("(?s)<body [^>]*class=[\"']?([^\"' >]+)[\"'][^>]*>.*");
	
	public static final int ERROR_HIGHLIGHT= 0;
	public static final int INFORMATION_HIGHLIGHT= 1;
	public static final int WARNING_HIGHLIGHT= 2;
	public static final int QUESTION_HIGHLIGHT= 3;
	public static final int PLAIN_HIGHLIGHT= -1;
	public static final int SEARCH_HIGHLIGHT= -2;
	
	public static final Color DEFAULT_HIGHLIGHTING_COLOR= new Color(223,195,195,142);
	public static final Color DEFAULT_SEARCH_MARK_COLOR= new Color(24, 61, 140);
	
	private static ClassWrapper wrapper= new ClassWrapper("de.selsaren.lib.option.edit", //
			"Edit", false);
	
	protected static boolean highlightOnCheckOnly= false;
	protected static boolean highlightWhileEditing= false;
	protected static boolean showInvalidAttributeTooltip= false;
	
	protected boolean disabled;
	/**
	 * This might be <code>null</code> in case more than one option is handled
	 * within an <code>OptionEdit</code> object.
	 * 
	 */
	protected Option option;
	protected boolean isValid= true;
	protected OptionGroup group;
	protected ArrayList<UndoableEditListener> listeners;
	
	protected Border originalBorder;
	/**
	 * The mark of a search hit where the look and feel has no "OptionGroup.markBorder".
	 */
	protected Border highlightingBorder= BorderFactory.createLineBorder(DEFAULT_SEARCH_MARK_COLOR);
	
	protected boolean highlightingSetUp;
	
	protected JPopupMenu popup= null;
	
	protected transient JMenuItem pmiCut;
	protected transient JMenuItem pmiCopy;
	protected transient JMenuItem pmiPaste;
	protected transient JMenuItem pmiDelete;
	protected transient JMenuItem pmiSelectAll;
	
	protected Color highlightingColor= DEFAULT_HIGHLIGHTING_COLOR;
	
	protected boolean isMarked= false; // Used for marking search hits
	
	
	protected String themeSuffix;
	protected Double fontFactor;
	protected Color origBackgroundColor;
	
	protected AbstractButton clipboardButton;
	
	
	protected Icon copyIcon;
	protected Icon copyIconDisabled;
	protected Icon checkIcon;
	
	protected AbstractButton aiDatagenButton;
	protected Icon aiDatagenIcon;
	protected Icon aiDatagenIconDisabled;
	
	protected OptionEdit() {
	
	}
	/**
	 * Returns the display object of the specified <code>Option</code> type.
	 * 
	 * @param option
	 *        an option to be wrapped.
	 * 
	 * @return the embedding display object.
	 */
	public static OptionEdit makeEdit(Option option) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "makeEdit(Option)", 317).addDetail("option", option).log();
		OptionEdit edit= null;
		
		final String name= option.getName();
		
		if (!filterOption(option))
			return null;
		
		if (option != null) {
			String s= Option.getResources().getString("option." + name + ".edit.class", null);
			if (s != null) {
				try {
					edit= (OptionEdit) Class.forName(s).newInstance();
				} catch (Exception e) {
					if (logger.level >= 1)
						logger.lvlBuild(1, "makeEdit(Option)", 331).add("ex", e).log();
				}
			} else
				edit= (OptionEdit) wrapper.makeWrapper(option);
		}
		
		if (edit != null) {
			edit.option= option;
			edit.setName("OptionEdit-" + name);
			
			edit.init();
			edit.finishInit();
			// check the initial value so the highlighting reflects it
			
			boolean old= highlightOnCheckOnly;
			try {
				highlightOnCheckOnly= true;
				edit.checkValue();
			} finally {
				highlightOnCheckOnly= old;
			}
		}
		return edit;
	}
	
	/**
	 * Add optional filter to generate entries for the AppPreferences
	 * 
	 * @param option
	 *        The Option-Edit.
	 * @return true, if this {@link Option} is to be worked with.
	 */
	public static boolean filterOption(Option option) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "filterOption(Option)", 358).addDetail("option", option).log();
		return OptionEditCallbacks.makeOptionEditFilter == null
				|| OptionEditCallbacks.makeOptionEditFilter.test("option." + option.getName());
	}
	
	/**
	 * Adds a package in which edit implementations are looked up. Edit classes
	 * are named after the option type with the suffix <code>Edit</code> and
	 * extend {@link OptionEdit}.
	 * 
	 * @param packagename
	 *        the name of the package to add.
	 */
	public static void addPackage(String packagename) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "addPackage(String)", 376).addDetail("packagename", packagename).log();
		wrapper.addPackage(packagename);
	}
	
	/**
	 * Returns the highlightOnCheckOnly.
	 * 
	 * @return Returns the highlightOnCheckOnly.
	 */
	public static final boolean isHighlightOnCheckOnly() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "isHighlightOnCheckOnly()", 393).log();
		return highlightOnCheckOnly;
	}
	
	/**
	 * Sets the highlightOnCheckOnly to <tt>_highlightOnCheckOnly</tt>.
	 * 
	 * @param _highlightOnCheckOnly
	 *        The highlightOnCheckOnly to set.
	 */
	public static final void setHighlightOnCheckOnly(boolean _highlightOnCheckOnly) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "setHighlightOnCheckOnly(boolean)", 406).addDetail("_highlightOnCheckOnly", _highlightOnCheckOnly).log();
		highlightOnCheckOnly= _highlightOnCheckOnly;
	}
	
	/**
	 * Returns the highlightWhileEditing.
	 * 
	 * @return Returns the highlightWhileEditing.
	 */
	public static final boolean isHighlightWhileEditing() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "isHighlightWhileEditing()", 419).log();
		return highlightWhileEditing;
	}
	
	/**
	 * Sets the highlightWhileEditing to <tt>_highlightWhileEditing</tt>.
	 * 
	 * @param _highlightWhileEditing
	 *        The highlightWhileEditing to set.
	 */
	public static final void setHighlightWhileEditing(boolean _highlightWhileEditing) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "setHighlightWhileEditing(boolean)", 432).addDetail("_highlightWhileEditing", _highlightWhileEditing).log();
		highlightWhileEditing= _highlightWhileEditing;
	}
	
	/**
	 * Returns the showInvalidAttributeTooltip.
	 * 
	 * @return Returns the showInvalidAttributeTooltip.
	 */
	public static final boolean isShowInvalidAttributeTooltip() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "isShowInvalidAttributeTooltip()", 445).log();
		return showInvalidAttributeTooltip;
	}
	
	/**
	 * Sets the showInvalidAttributeTooltip to
	 * <tt>_showInvalidAttributeTooltip</tt>.
	 * 
	 * @param _showInvalidAttributeTooltip
	 *        The showInvalidAttributeTooltip to set.
	 */
	public static final void setShowInvalidAttributeTooltip(boolean _showInvalidAttributeTooltip) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "setShowInvalidAttributeTooltip(boolean)", 458).addDetail("_showInvalidAttributeTooltip", _showInvalidAttributeTooltip).log();
		showInvalidAttributeTooltip= _showInvalidAttributeTooltip;
	}
	
	/**
	 * Returns an option which is handled by the wrapper.
	 * 
	 * @return the embedding <code>Option</code> object or <code>null</code> if
	 *         more than one value is handled.
	 */
	public Option getOption() {
		return option;
	}
	
	/**
	 * Sets the option handled by this edit.
	 * 
	 * @param option
	 *        the option to set.
	 * @return this edit.
	 */
	public OptionEdit setOption(Option option) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "setOption(Option)", 177).addDetail("option", option).log();
		this.option= option;
		return this;
	}
	
	/**
	 * From the OptionSet the Option instance of which this is the Gui is
	 * taken, and its value is used to update the GUI Editor. The highlighting
	 * is removed.
	 * A value that the option refuses is then marked as an error.
	 */
	public void update(OptionSet options) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "update(OptionSet)", 489).addDetail("options", options).log();
		if (this.option != null) {
			Option option= options.getOption(this.option.getName());
			if (option != null)
				update(option);
			dehighlight();
			boolean old= highlightOnCheckOnly;
			highlightOnCheckOnly= true;
			try {
				if (!checkValue())
					highlight(ERROR_HIGHLIGHT, 0, 0);
			} finally {
				highlightOnCheckOnly= old;
			}
		}
	}
	
	/**
	 * Returns <code>true</code> if this edit shall be disabled.
	 * 
	 * @see #setDisabled(boolean)
	 * 
	 * @return <code>true</code> if this edit shall be disabled.
	 */
	public boolean isDisabled() {
		return disabled;
	}
	
	/**
	 * Set to <code>true</code> if this edit shall be disabled.
	 * 
	 * @see #isDisabled()
	 * 
	 * @param disabled
	 *        set to <code>true</code> if this edit shall be disabled.
	 */
	public void setDisabled(boolean disabled) {
		this.disabled= disabled;
		/*
		 * Implementation comment: By default, we don't disable a control. However, if
		 * it shall be disabled, we advice the Java GUI to disable it.
		 */
		if (disabled) {
			setEnabled(false);
		}
	}
	
	public OptionGroup getOptionGroup() {
		return group;
	}
	
	/**
	 * Sets the group this edit belongs to.
	 * 
	 * @param optionGroup
	 *        the group of this edit.
	 */
	public void setOptionGroup(OptionGroup optionGroup) {
		group= optionGroup;
	}
	
	/**
	 * Returns the weight of the edit for constructing a grid bag layout. A weight of
	 * <code>0.0</code> means that the corresponding edit shall not be resized.<br>
	 * The default is <code>0.0</code>.
	 * 
	 * @return the weight to be used for the GBC.
	 */
	public double getWeight() {
		return 0.0;
	}
	
	/**
	 * Is called when the component is after usage. Unnecessary references,
	 * especially listeners, shall be removed in order to have a safe garbage
	 * collection.
	 * 
	 */
	public void cleanup() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "cleanup()", 605).log();
		
	}
	
	/**
	 * Updates the UI and restores the mark or original border if highlighting
	 * has been set up.
	 * 
	 * @see javax.swing.JComponent#updateUI()
	 */
	@Override
	public void updateUI() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "updateUI()", 620).dumpStack();
		super.updateUI();
		if (highlightingSetUp) {
			if (isMarked)
				setBorder(getMarkBorder());
			else
				setBorder(originalBorder);
		}
	}
	
	/**
	 * This method is only overridden for debugging purpose.
	 * 
	 * @see javax.swing.plaf.PanelUI
	 */
	@Override
	public void setUI(PanelUI newUI) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "setUI(PanelUI)", 638).addDetail("newUI", newUI).dumpStack();
		super.setUI(newUI);
	}
	
	/**
	 * Scrolls the contents of this edit so that its contents are visible.
	 */
	public void scrollVisible() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "scrollVisible()", 648).log();
		scrollRectToVisible(new Rectangle(0, 0, getWidth(), getHeight()));
	}
	
	/**
	 * Sets the input focus to <tt>com</tt>. If <tt>com</tt> is contained in an
	 * <tt>OptionEdit</tt>, this method scrolls the <tt>OptionEdit</tt> to be
	 * visible.
	 * 
	 * @param com
	 *        the component to set focus
	 * @see #focusNextAndScrollVisible(Component)
	 */
	public static void focusAndScrollVisible(Component com) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "focusAndScrollVisible(Component)", 656).addDetail("com", com).log();
		com.requestFocusInWindow();
		if (com.isShowing()) {
			OptionEdit oe= (OptionEdit) SwingUtilities.getAncestorOfClass(OptionEdit.class, com);
			if (oe != null)
				oe.scrollVisible();
		}
	}
	
	/**
	 * Moves the input focus to the next component using
	 * <code>FocusManager.focusNextComponent(current))</code>. If the new component
	 * is an instance of <code>JTextComponent</code>, and is contained in an
	 * <code>OptionEdit</code>, this method scrolls the <code>OptionEdit</code> to
	 * be visible.
	 * 
	 * @see FocusManager#focusNextComponent(Component)
	 * @param current
	 *        the component to set focus to
	 */
	public static void focusNextAndScrollVisible(Component current) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "focusNextAndScrollVisible(Component)", 670).addDetail("current", current).log();
		FocusManager.getCurrentManager().focusNextComponent(current);
		Window w= SwingUtilities.getWindowAncestor(current);
		SwingUtilities.invokeLater(() -> {
			Component focusOwner= w.getFocusOwner();
			if (logger.level >= 9)
				logger.lvlBuild(9, "focusNextAndScrollVisible(Component)", 676).add("com", focusOwner).log();
			if (focusOwner instanceof JTextComponent && focusOwner.isShowing()) {
				OptionEdit oe= (OptionEdit) SwingUtilities.getAncestorOfClass(OptionEdit.class, focusOwner);
				if (oe != null)
					oe.scrollVisible();
			}
		});
	}
	
	/**
	 * Registers an {@link UndoableEditListener}.
	 * 
	 * @param listener
	 *        the listener to add.
	 */
	public synchronized void addUndoableEditListener(UndoableEditListener listener) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "addUndoableEditListener(UndoableEditListener)", 699).addDetail("listener", listener).log();
		if (listeners == null)
			listeners= new ArrayList<>();
		listeners.remove(listener);
		listeners.add(listener);
	}
	
	/**
	 * Remove an UndoableEditListener.
	 *
	 * @param listener
	 *            The listener to remove
	 */
	public void removeUndoableEditListener(UndoableEditListener listener) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "removeUndoableEditListener(UndoableEditListener)", 716).addDetail("listener", listener).log();
		if (listeners != null)
			listeners.remove(listener);
	}
	
	/**
	 * Hook to fire an undoable edit event.
	 *
	 * @param e
	 *            The event
	 */
	public void fireUndoableEditHappened(UndoableEditEvent e) {
		if (listeners == null)
			return;
		UndoableEditListener[] tmp= listeners.toArray(new UndoableEditListener[0]);
		if (logger.level >= 9)
			logger.lvlBuild(9, "fireUndoableEditHappened(UndoableEditEvent)", 737).add("tmp", tmp).log();
		for (int i= 0; i < tmp.length; i++)
			tmp[i].undoableEditHappened(e);
	}
	
	/**
	 * Tells you, if this Edit is marked.
	 * 
	 * @return true, <i>Edit</i> marked.
	 */
	public boolean isMarked() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "isMarked()", 746).log();
		return isMarked;
	}
	
	/**
	 * Marks the <i>edit</i> with the color, specified in <code>type</code>.
	 * 
	 * @apiNote The implementations of this class need to implement the color
	 *          themselves. By default this calls {@link #highlight(int, int)},
	 *          which edits that know no types override.
	 * 
	 * @param type
	 *        is the color to be used.
	 * @param xOffset
	 *        is an offset for the <tt>x</tt> coordinate of the highlighted area.
	 * @param yOffset
	 *        is an offset for the <tt>y</tt> coordinate of the highlighted area.
	 * 
	 * @see #ERROR_HIGHLIGHT
	 * @see #INFORMATION_HIGHLIGHT
	 * @see #PLAIN_HIGHLIGHT
	 * @see #QUESTION_HIGHLIGHT
	 * @see #WARNING_HIGHLIGHT
	 * @see #SEARCH_HIGHLIGHT
	 */
	public void highlight(int type, int xOffset, int yOffset) {
		highlight(xOffset, yOffset);
	}
	
	/**
	 * Highlight this OptionEdit. Stub, to be overridden by implementations
	 * which support highlighting.
	 */
	public void highlight(int start, int end) {
		// to be overriden
	}
	
	public void highlight(int type, int xOffset, int yOffset, String toolTip) {
		this.highlight(type, xOffset, yOffset);
		if (showInvalidAttributeTooltip && type == ERROR_HIGHLIGHT && xOffset == 0 && yOffset == 0 && !Misc.emptyOrNull(toolTip)) {
			TreeUtil.traverse(new AWTTreeAdapter(), this, new TraversalCallback() {
				
				@Override
				public boolean nodeEntered(Traversal node) throws ReturnFromTraversalException {
					if (node.getNode() instanceof JComponent)
						((JComponent) node.getNode()).setToolTipText(toolTip);
					return true;
				}
				
				@Override
				public void nodeExited(Traversal node) throws ReturnFromTraversalException {}
			});
		}
	}
	
	/**
	 * This test is made to add any match to a filter. Only if one match the filter
	 * pattern, the {@link OptionEdit} will pass.
	 * <p>
	 * Available matches are:
	 * <ul>
	 * <li>The value of property `label`, specified in
	 * `option.<<i>optionName</i>>.label`</li>
	 * <li>The value of property `title`, specified in
	 * `option.<<i>optionName</i>>.title`</li>
	 * <li>The value of property `aliases`, specified in
	 * `option.<<i>optionName</i>>.aliases`</li>
	 * </ul>
	 * 
	 * @param matcher
	 *        accepts any {@linkplain String} in a test check method.
	 * @return true, if at least one of the above listed properties match the
	 *         provided pattern.
	 */
	public boolean matchesFilterText(Predicate<String> matcher) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "matchesFilterText(Predicate<String>)", 951).addDetail("matcher", matcher).log();
		if (matcher == null)
			return true;
		String label= getString("label", null);
		if (label != null && matcher.test(label))
			return true;
		String title= getString("title", null);
		if (title != null && matcher.test(title))
			return true;
		String aliases= getString("aliases", null);
		if (aliases != null)
			for (String s : Misc.fastSplit(aliases, ','))
				if (matcher.test(s))
					return true;
		return false;
	}
	
	/**
	 * Marks or unmarks the <i>edit</i> as a search hit by setting the mark
	 * border or restoring the original border.
	 * 
	 * @param doMark
	 *        <code>true</code> to mark the edit.
	 * 
	 * @see #highlight(int, int, int)
	 */
	public void markSearchHit(boolean doMark) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "markSearchHit(boolean)", 991).addDetail("doMark", doMark).log();
		if (doMark == this.isMarked)
			return;
		
		if (doMark) {
			setBorder(getMarkBorder());
		} else {
			setBorder(originalBorder);
		}
		this.isMarked= doMark;
	}
	
	private Border getMarkBorder() {
		Border mark= UIManager.getBorder("OptionGroup.markBorder");
		return mark != null ? mark : highlightingBorder;
	}
	
	/**
	 * Remembers the original border, so that it can be restored after
	 * highlighting.
	 * 
	 * @see #ERROR_HIGHLIGHT
	 * @see #INFORMATION_HIGHLIGHT
	 * @see #WARNING_HIGHLIGHT
	 * @see #QUESTION_HIGHLIGHT
	 * @see #PLAIN_HIGHLIGHT
	 * @see #SEARCH_HIGHLIGHT
	 */
	public void setupHighlightingBorder() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "setupHighlightingBorder()", 1008).log();
		if (!highlightingSetUp) {
			highlightingSetUp= true;
			originalBorder= getBorder();
			if (originalBorder == null)
				originalBorder= BorderFactory.createEmptyBorder(1, 1, 1, 1);
		}
	}
	
	/**
	 * Set the color for the searched marks.
	 * 
	 * @param newSearchMarkColor
	 *        is the new color to set.
	 * 
	 * @see #getHighlightingColor()
	 */
	void setHighlightingColor(Color newSearchMarkColor) {
		this.highlightingColor= newSearchMarkColor;
	}
	
	/**
	 * Return the current color used for highlighting.
	 */
	public Color getHighlightingColor() {
		if (UIManager.getColor("searchHighlight") != null)
			return UIManager.getColor("searchHighlight");
		return highlightingColor;
	}
	
	/**
	 * Return a copy of the highlighting color with non-transparent alpha
	 * channel.
	 */
	public Color getHighlightingColorNonTransparent() {
		// The single int constructor ignores the alpha bits. The default (223,195,195,142) becomes
		// (223,195,195,255).
		return new Color(highlightingColor.getRGB());
	}
	
	public Color getHighlightingColorNonTransparent(int highlighttype) {
		Color c= null;
		if (highlighttype == ERROR_HIGHLIGHT) {
			c= UIManager.getColor("highlightError");
		} else if (highlighttype == WARNING_HIGHLIGHT) {
			
			c= UIManager.getColor("highlightWarning");
		} else {
			c= UIManager.getColor("searchHighlight");
		}
		if (c != null) {
			return new Color(c.getRGB());
		}
		
		return new Color(highlightingColor.getRGB());
	}
	
	/**
	 * Removes the tooltips set on invalid values.
	 * 
	 * @see #highlight(int,int,int,String)
	 */
	public void dehighlight() {
		if (!Misc.emptyOrNull(getToolTipText())) {
			TreeUtil.traverse(new AWTTreeAdapter(), this, new TraversalCallback() {
				
				@Override
				public boolean nodeEntered(Traversal node) throws ReturnFromTraversalException {
					if (node.getNode() instanceof JComponent)
						((JComponent) node.getNode()).setToolTipText(null);
					return true;
				}
				
				@Override
				public void nodeExited(Traversal node) throws ReturnFromTraversalException {}
			});
		}
	}
	
	/**
	 * This method gets the value from the option and converts it to the string
	 * representation in the UI.<br>
	 * Please note that this method is called <em>after</em> the UI for the edit has
	 * been established. Hence, while on the one side the <code>update(Option)</code>
	 * has to perform initializations, it may rely on the establishment of UI
	 * elements.
	 * <p>
	 * <b>Note:</b> in some cases it might be necessary that the value is evaluated
	 * during the layout of the GUI with <code>init()</code> in order to avoid a
	 * graphical flickering that pops up if <code>highlight(int,int,int)</code> is
	 * called during <code>update(Option)</code>.
	 * 
	 * @see #finishInit()
	 * @see #getOption()
	 * @see #update(OptionSet)
	 * 
	 * @param option
	 *        the option object to be converted to the string representation.
	 */
	public abstract void update(Option option);
	
	/**
	 * Returns <code>true</code> if there is a value different to the input set by
	 * the user.<br>
	 * This is used by the <code>OptionGroup</code> to determine whether insurance
	 * shall be asked upon closing or leaving a tab etc. In most cases, the method
	 * can easily return <code>true</code> after the user has touched the edit's
	 * input object.
	 * <p>
	 * The one case when it shall not be modification is when the input object is
	 * focused and the user changes the context while the content has not been
	 * modified.
	 * 
	 * @return <code>true</code> if the user has modified the content.
	 */
	public abstract boolean isModified();
	
	/**
	 * Return whether the value is suspect. Is called even for disabled
	 * options (isDisabled() == true).
	 */
	public boolean isSuspect() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "isSuspect()", 1168).log();
		return false;
	}
	
	/**
	 * Type-checks for the current value and returns whether it is correct.<br>
	 * This method also highlights the edit A) when a correct value is entered after
	 * an incorrect one and B) when an invalid value is found upon a call of
	 * <code>update(OptionSet)</code>.
	 * 
	 * @see #checkValue(boolean)
	 * @return <code>true</code> if the value can be transferred to the
	 *         <code>Option</code> object.
	 */
	public abstract boolean checkValue();
	
	/**
	 * Calls <code>checkValue()</code> with <code>highlightOnCheckOnly</code>
	 * temporarily set to <code>highlightOnly</code>.
	 * 
	 * @param highlightOnly
	 *        the value of <code>highlightOnCheckOnly</code> during the check.
	 * 
	 * @see #checkValue()
	 * 
	 * @return <code>true</code> if the value can be transferred to the
	 *         <code>Option</code> object.
	 */
	public boolean checkValue(boolean highlightOnly) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "checkValue(boolean)", 1201).addDetail("highlightOnly", highlightOnly).log();
		boolean old= highlightOnCheckOnly;
		try {
			highlightOnCheckOnly= highlightOnly;
			return checkValue();
		} finally {
			highlightOnCheckOnly= old;
		}
	}
	
	/**
	 * Transfers the new value from a possibly incorrect UI state to the
	 * <code>Option</code> object.
	 */
	public abstract void readValue();
	
	/**
	 * This install keyboard actions, overwriting the default actions for a text
	 * component.
	 * 
	 * @see KeyOptionEdit#getKeyStrokeForResource(String)
	 * @see KeyStroke#getKeyStroke(String)
	 * 
	 * @param text
	 *        the text component to modify.
	 */
	protected void ignoreDefaultShortcuts(JTextComponent text) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "ignoreDefaultShortcuts(JTextComponent)", 1229).addDetail("text", text).log();
		// On Mac OS X, disable Ctrl+H and Ctrl+Backspace in the text component.
		if (Misc.OS_IS_MAC_OS_X) {
			text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.CTRL_DOWN_MASK), "none");
			text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_DOWN_MASK), "none");
		}
		for (int i= 0; i < 10; ++i)
			try {
				KeyStroke ks= KeyOptionEdit.getKeyStrokeForResource("keystroke.ignore" + i);
				if (ks != null) {
					text.registerKeyboardAction(null, "dummy", KeyStroke.getKeyStroke(ks.getKeyCode(), KeyEvent.CTRL_MASK), JComponent.WHEN_FOCUSED);
				} else
					break;
			} catch (MissingResourceException e) {
				break;
			}
	}
	
	public String getResourceName() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "getResourceName()", 1255).log();
		return "option." + option.getName();
	}
	
	/**
	 * Looks up "option.<option name>.<where>", so option must be set.
	 * The prefix is {@link #getResourceName()}.
	 */
	protected String getString(String suffix, String defValue) {
		return Option.getResources().getString(getResourceName() + "." + suffix, defValue);
	}
	
	protected boolean getBoolean(String suffix, boolean defValue) {
		return Option.getResources().getBoolean(getResourceName() + "." + suffix, defValue);
	}
	
	protected int getInt(String suffix, int defValue) {
		return Option.getResources().getInt(getResourceName() + "." + suffix, defValue);
	}
	
	/**
	 * Computes the preferred size of this edit, adjusted to the size of the
	 * target and of the enclosing viewport and limited by
	 * <code>minPrefHeight</code> and <code>maxPrefHeight</code>.
	 * 
	 * @return the preferred size of this component.
	 **/
	protected Dimension adjustPreferredSize(Component target, Dimension targetSize, Dimension vpsize, int minPrefHeight, int maxPrefHeight) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "adjustPreferredSize(Component,Dimension,Dimension,int,int)", 1329).addDetail("target", target).addDetail("targetSize", targetSize).addDetail("vpsize", vpsize).addDetail("minPrefHeight", minPrefHeight).addDetail("maxPrefHeight", maxPrefHeight).log();
		Dimension size= super.getPreferredSize();
		if (target != null) {
			Dimension currentSize= getSize();
			int offset= 0;
			if (vpsize.height > 0 && currentSize.height > vpsize.height)
				offset= currentSize.height - vpsize.height;
			if (logger.level >= 9)
				logger.lvlBuild(9, "adjustPreferredSize(Component,Dimension,Dimension,int,int)", 1339).add("targetSize", targetSize).add("size", currentSize).add("vpsize", vpsize).add("adjust", offset).log();
			if (minPrefHeight > 0 && targetSize.height + offset < size.height)
			{
				size.height= Math.max(currentSize.height == 0 ? size.height : 0, Math.max(targetSize.height + offset, minPrefHeight));
			}
			if (maxPrefHeight != 0) {
				if (targetSize.height + offset > size.height) {
					size.height= Math.min(targetSize.height + offset, (maxPrefHeight < 0) ? 10000 : maxPrefHeight);
				}
				JViewport vp= (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, OptionEdit.this);
				if (vp != null) {
					Point pos= SwingUtilities.convertPoint(OptionEdit.this, 0, 0, vp.getView());
					if (logger.level >= 9)
						logger.lvlBuild(9, "adjustPreferredSize(Component,Dimension,Dimension,int,int)", 1354).add("pos", pos).log();
					// limit the height to the viewport's height plus the rest
					Dimension vsize= vp.getSize();
					int rest= maxPrefHeight < 0 ? Math.max(-pos.y, maxPrefHeight) : -50;
					if (logger.level >= 9)
						logger.lvlBuild(9, "adjustPreferredSize(Component,Dimension,Dimension,int,int)", 1357).add("vsize", vsize).add("rest", rest).log();
					if (vsize.height > 0 && vsize.height + rest < size.height) {
						if (minPrefHeight > 0)
							size.height= Math.max(minPrefHeight, vsize.height + rest);
						else
							size.height= vsize.height + rest;
					}
				}
			}
		}
		if (minPrefHeight > 0 && size.height < minPrefHeight)
			size.height= minPrefHeight;
		if (maxPrefHeight > 0 && size.height > maxPrefHeight)
			size.height= maxPrefHeight;
		return size;
	}
	
	
	
	protected void initClipboardButton() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "initClipboardButton()", 1379).log();
		double iconScale= ThemeSupport.getIconScale();
		String scale= iconScale != 1.0 ? "@" + iconScale + "x" : "";
		copyIcon= Option.getResources().getIcon("Clipboard.icon" + ThemeSupport.getThemeSuffix() + scale, null);
		copyIconDisabled= Option.getResources().getIcon("Clipboard.icon.disabled" + ThemeSupport.getThemeSuffix() + scale, null);
		checkIcon= Option.getResources().getIcon("icon.checkBoxMenuItem" + ThemeSupport.getThemeSuffix() + scale, null);
		
		clipboardButton.setRequestFocusEnabled(false);
		clipboardButton.setMargin(new Insets(0, 0, 0, 0));
		clipboardButton.setIcon(copyIcon);
		clipboardButton.setDisabledIcon(copyIconDisabled);
		
		String tooltip= Option.getResources().getString("Clipboard.tooltip", null);
		if (tooltip != null) {
			clipboardButton.setToolTipText(tooltip);
		}
	}
	
	
	
	protected void initAiDatagenButton() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "initAiDatagenButton()", 1413).log();
		double fontScale= ThemeSupport.getFontScale();
		String scale= fontScale != 1.0 ? "@" + fontScale + "x" : "";
		aiDatagenIcon= Option.getResources().getIcon("AiDatagen.icon" + ThemeSupport.getThemeSuffix() + scale, null);
		aiDatagenIconDisabled= Option.getResources().getIcon("AiDatagen.icon.disabled" + ThemeSupport.getThemeSuffix() + scale, null);
		
		aiDatagenButton.setRequestFocusEnabled(false);
		aiDatagenButton.setMargin(new Insets(0, 0, 0, 0));
		aiDatagenButton.setIcon(aiDatagenIcon);
		aiDatagenButton.setDisabledIcon(aiDatagenIconDisabled);
		
		String tooltip= Option.getResources().getString("AiDatagen.tooltip", null);
		if (tooltip != null) {
			aiDatagenButton.setToolTipText(tooltip);
		}
	}
	
	protected void onAiDatagenButtonPressed() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "onAiDatagenButtonPressed()", 1446).log();
		
	}
	
	protected void onButtonPressed() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "onButtonPressed()", 1456).log();
		
		// show the check icon for a moment, then restore the button
		clipboardButton.setEnabled(false);
		clipboardButton.setDisabledIcon(checkIcon);
		
		Timer timer= new Timer(1200, (e) -> {
			clipboardButton.setEnabled(true);
			clipboardButton.setDisabledIcon(copyIconDisabled);
		});
		
		
		timer.setRepeats(false);
		timer.start();
	}
	
	public boolean isActive() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "isActive()", 1478).log();
		return !disabled;
	}
	
	/**
	 * Sets up the UI after the <code>Option</code> has been assigned to the
	 * edit.
	 */
	protected abstract void init();
	
	/**
	 * Called after <code>init()</code> to complete the setup of the UI.<br>
	 * By default, this does nothing.
	 */
	protected void finishInit() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "finishInit()", 1128).log();
	}
	
	
	
	protected class OptionJLabel extends ThemeAwareJLabel {
		String rawText;
		boolean initialized;
		
		public OptionJLabel(String t) {
			super(OptionEdit.this.getResourceName(), t);
			if (logger.level >= 7)
				logger.lvlBuild(7, "OptionJLabel.OptionJLabel(String)", 1493).addDetail("text", t).log();
		}
		
		
		@Override
		public void adjustTextColor() {
			if (logger.level >= 7)
				logger.lvlBuild(7, "OptionJLabel.adjustTextColor()", 1498).log();
			setForeground(UIManager.getColor(OptionEdit.this.isActive() ? "textText" : "textInactiveText"));
		}
	}
	
	/**
	 * Modifies the text to set proper wrapping of the source code and sets the
	 * colors (Text color and background colors) such that a proper visual feedback
	 * is given to the user.
	 * 
	 * 
	 */
	
	protected class OptionJCheckBox extends JCheckBox {
		String rawText;
		boolean initialized;
		
		public OptionJCheckBox(String t) {
			super(ThemeSupport.extendHtmlWrapping(OptionEdit.this.getResourceName(), t));
			if (logger.level >= 7)
				logger.lvlBuild(7, "OptionJCheckBox.OptionJCheckBox(String)", 1514).addDetail("text", t).log();
			rawText= Misc.equalOrNull(getText(), t) ? null : t;
			adjustTextColor();
			initialized= true;
		}
		
		public void adjustTextColor() {
			if (logger.level >= 7)
				logger.lvlBuild(7, "OptionJCheckBox.adjustTextColor()", 1522).log();
			setForeground(UIManager.getColor(isActive() ? "textText" : "textInactiveText"));
		}
		
		@Override
		public void setText(String string) {
			if (logger.level >= 7)
				logger.lvlBuild(7, "OptionJCheckBox.setText(String)", 1527).addDetail("text", string).log();
			if (!initialized)
				super.setText(string);
			else {
				super.setText(ThemeSupport.extendHtmlWrapping(OptionEdit.this.getResourceName(), string));
				rawText= Misc.equalOrNull(getText(), string) ? null : string;
			}
		}
		
		@Override
		public void updateUI() {
			if (logger.level >= 7)
				logger.lvlBuild(7, "OptionJCheckBox.updateUI()", 1538).log();
			SwingUtil.cleanupKeyHandlers(this);
			super.updateUI();
			adjustTextColor();
			if (rawText != null)
				super.setText(ThemeSupport.extendHtmlWrapping(OptionEdit.this.getResourceName(), rawText));
		}
		
	}
	
	/**
	 * Modifies the text to set proper wrapping of the source code and sets the
	 * colors (Text color and background colors) such that a proper visual feedback
	 * is given to the user.
	 * 
	 * 
	 */
	
	protected class OptionJRadioButton extends JRadioButton {
		String rawText;
		boolean initialized;
		
		public OptionJRadioButton(String t) {
			super(ThemeSupport.extendHtmlWrapping(OptionEdit.this.getResourceName(), t));
			if (logger.level >= 7)
				logger.lvlBuild(7, "OptionJRadioButton.OptionJRadioButton(String)", 1560).addDetail("text", t).log();
			rawText= Misc.equalOrNull(getText(), t) ? null : t;
			adjustTextColor();
			initialized= true;
		}
		
		public void adjustTextColor() {
			if (logger.level >= 7)
				logger.lvlBuild(7, "OptionJRadioButton.adjustTextColor()", 1568).log();
			setForeground(UIManager.getColor(isActive() ? "textText" : "textInactiveText"));
		}
		
		@Override
		public void setText(String string) {
			if (logger.level >= 7)
				logger.lvlBuild(7, "OptionJRadioButton.setText(String)", 1573).addDetail("text", string).log();
			if (!initialized)
				super.setText(string);
			else {
				super.setText(ThemeSupport.extendHtmlWrapping(OptionEdit.this.getResourceName(), string));
				rawText= Misc.equalOrNull(getText(), string) ? null : string;
			}
		}
		
		@Override
		public void updateUI() {
			if (logger.level >= 7)
				logger.lvlBuild(7, "OptionJRadioButton.updateUI()", 1584).log();
			SwingUtil.cleanupKeyHandlers(this);
			super.updateUI();
			adjustTextColor();
			if (rawText != null)
				super.setText(ThemeSupport.extendHtmlWrapping(OptionEdit.this.getResourceName(), rawText));
		}
		
		
		
	}
	
	/**
	 * Marker object for the UndoManager.
	 */
	public static class UndoBlocker extends AbstractUndoableEdit {
		private boolean block;
		
		public UndoBlocker(boolean block) {
			this.block= block;
		}
		
		@Override
		public boolean isSignificant() {
			return false;
		}
		
		public final boolean isBlock() {
			return block;
		}
	}
	
	/**
	 * Context switch marker for UndoableEditEvents which are not to be collapsed into any other
	 * events.
	 * <br><br>
	 * The "entering" parameter indicates whether this
	 * marker indicates the start (<code>true</code>) or end (<code>false</code>) of a context.
	 */
	public static class UndoContextSwitch extends AbstractUndoableEdit {
		private boolean enter;
		
		public UndoContextSwitch(boolean enter) {
			this.enter= enter;
		}
		
		@Override
		public boolean isSignificant() {
			return false;
		}
		
		public final boolean isEnter() {
			return enter;
		}
	}
	
	
	
}
