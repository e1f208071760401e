package de.selsaren.lib.option.edit;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;
import de.selsaren.lib.option.group.OptionGroup;
import de.selsaren.lib.util.ClassWrapper;
import de.selsaren.lib.util.Misc;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.AbstractUndoableEdit;

/**
 * Base class for the Swing editors of an Option.
 */
public abstract class OptionEdit extends JPanel {
	private static final QFLogger logger = new QFLogger(
			"de.selsaren.lib.option.edit.OptionEdit");

	public static final Color DEFAULT_HIGHLIGHTING_COLOR = new Color(223,
			195, 195, 142);
	public static final Color DEFAULT_SEARCH_MARK_COLOR = new Color(24, 61, 140);

	private static ClassWrapper wrapper = new ClassWrapper(
			"de.selsaren.lib.option.edit", "Edit", false);

	protected boolean disabled;

	protected Option option;

	/**
	 * Create a new OptionEdit.
	 */
	protected OptionEdit() {
	}

	/**
	 * Instantiate the appropriate OptionEdit for the given Option. First the
	 * resource "option.&lt;optionname&gt;.edit.class" is looked up. If it is
	 * set, it is taken as the name of a class with a zero-argument
	 * constructor, and an instance of that class is used. Otherwise the
	 * registered packages are searched for a class named
	 * "(package).(name of option class)Edit".
	 * Returns null if no OptionEdit could be created.
	 */
	public static OptionEdit makeEdit(Option option) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "makeEdit(Option)", 230).
					addDetail("option", option).
					log();
		}
		// Stays null when option is null, so a null option yields null without any lookup.
		OptionEdit edit = null;
		if (option != null) {
			String opt = "option." + option.getName() + ".edit.class";
			String loadclass = Option.getResources().getString(opt, null);
			if (loadclass != null) {
				// need to load class
				try {
					// Any failure, including a class that is not an OptionEdit, is only logged at
					// level 1, and makeEdit then returns null.
					edit = (OptionEdit) Class.forName(loadclass).newInstance();
				}
				catch (Exception ex) {
					if (logger.level >= 1) {
						logger.lvlBuild(1, "makeEdit(Option)", 241).
								add("ex", ex).
								log();
					}
				}
			}
			else {
				// Used only when no explicit class resource is set. The packages searched are the
				// ones given to addPackage.
				edit = (OptionEdit) wrapper.makeWrapper(option);
			}
		}
		if (edit != null) {
			// The option must be assigned before init(), because init and the
			// getString/getBoolean/getInt helpers build resource keys from option.getName().
			edit.option = option;
			edit.setName("OptionEdit-" + option.getName());
			edit.init();
		}
		return edit;
	}

	/**
	 * Add a package to be used by makeEdit to find an edit class for an option class (using
	 * "(package).(name of option class)Edit").
	 * 
	 * @param name
	 *            The name of the package, "de.selsaren.lib.option.edit" for example
	 */
	public static void addPackage(String name) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "addPackage(String)", 270).
					addDetail("packagename", name).
					log();
		}
		wrapper.addPackage(name);
	}

	/**
	 * The init method is called by makeEdit after the instance is
	 * instantiated to construct the Gui. The option field has been initialized
	 * to the correct Option.
	 */
	protected abstract void init();

	/**
	 * Set the option instance dynamically. This should generally not be done
	 * externally, since an OptionEdit is supposed to be a gui for one option
	 * only.
	 */
	public OptionEdit setOption(Option option) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "setOption(Option)", 124).
					addDetail("option", option).
					log();
		}
		this.option = option;
		return this;
	}

	/**
	 * Return the Option instance of which this is the Gui.
	 */
	public Option getOption() {
		return option;
	}

	/**
	 * From the OptionSet the Option instance of which this is the Gui is
	 * taken, and its value is used to update the GUI Editor. The highlighting
	 * is removed.
	 */
	public void update(OptionSet optionSet) {
		if (option != null) {
			// If the set lacks this option, the editor keeps its value, but the highlighting is
			// still removed.
			Option newopt = optionSet.getOption(option.getName());
			if (newopt != null) {
				update(newopt);
			}
			dehighlight();
		}
	}

	/** Return true if this instance is disabled. */
	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * Set this instance to be disabled. Disabling it also sets it to not
	 * enabled.
	 */
	public void setDisabled(boolean newvalue) {
		// Passing false does not re-enable the edit; setEnabled(true) must be called separately.
		this.disabled = newvalue;
		if (newvalue)
			setEnabled(false);
	}

	protected OptionGroup group;

	public OptionGroup getOptionGroup() {
		return group;
	}

	public void setOptionGroup(OptionGroup group) {
		this.group = group;
	}

	/**
	 * Return an optional weight for layouting in the view.
	 */
	public double getWeight() {
		return 0.0;
	}

	/**
	 * Do housekeeping.
	 */
	public void cleanup() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "cleanup()", 410).log();
		}
	}

	/**
	 * Update for a new Option. The Option to be displayed has changed.
	 */
	public abstract void update(Option option);

	/**
	 * Return if the data has been modified since the last reading or update.
	 */
	public abstract boolean isModified();

	/**
	 * Return whether the value is suspect. Is called even for disabled
	 * options (isDisabled() == true).
	 */
	public boolean isSuspect() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "isSuspect()", 822).log();
		}
		return false; // override this
	}

	/**
	 * Returns true if this value is verified, false otherwise.
	 */
	public abstract boolean checkValue();

	/**
	 * Reads the Value from the interface and stores it.
	 */
	public abstract void readValue();

	/**
	 * The registered undoable edit listeners.
	 */
	protected ArrayList<UndoableEditListener> listeners;

	/**
	 * Add a new UndoableEditListener to this component.
	 * 
	 * @param listener
	 *            The listener to add
	 */
	public synchronized void addUndoableEditListener(UndoableEditListener listener) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "addUndoableEditListener(UndoableEditListener)", 425).
					addDetail("listener", listener).
					log();
		}
		if (listeners == null) {
			listeners = new ArrayList<UndoableEditListener>();
		}
		// Removing first means a listener added twice is registered once and moves to the end of
		// the notification order.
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
		if (logger.level >= 7) {
			logger.lvlBuild(7, "removeUndoableEditListener(UndoableEditListener)", 442).
					addDetail("listener", listener).
					log();
		}
		if (listeners != null) {
			listeners.remove(listener);
		}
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

		// Iterating over a snapshot lets a listener add or remove listeners while it is being
		// notified.
		UndoableEditListener[] tmp = listeners.toArray(new UndoableEditListener[0]);
		if (logger.level >= 9) {
			logger.lvlBuild(9, "fireUndoableEditHappened(UndoableEditEvent)", 463).
					add("tmp", tmp).
					log();
		}
		for (int i = 0; i < tmp.length; ++i) {
			tmp[i].undoableEditHappened(e);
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

		public UndoContextSwitch(boolean entering) {
			this.enter = entering;
		}

		/**
		 * An insignificant edit does not count as an undo step of its own for the UndoManager. It
		 * only marks where a context begins or ends.
		 */
		public boolean isSignificant() {
			return false;
		}

		public final boolean isEnter() {
			return enter;
		}
	}

	/**
	 * Marker object for the UndoManager.
	 */
	public static class UndoBlocker extends AbstractUndoableEdit {
		private boolean block;

		public UndoBlocker(boolean block) {
			this.block = block;
		}

		/**
		 * Not significant, so the marker never forms an undo step by itself.
		 */
		public boolean isSignificant() {
			return false;
		}

		public final boolean isBlock() {
			return block;
		}
	}

	/**
	 * Highlight this OptionEdit. Stub, to be overridden by implementations
	 * which support highlighting.
	 */
	public void highlight(int searchflags, int highlightingFlags) {
		// to be overriden
	}

	/**
	 * Return whether the current OptionEdit matches a given text to filter
	 * the options. The label, title and comma separated aliases are tested.
	 */
	public boolean matchesFilterText(Predicate<String> regex) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "matchesFilterText(Predicate<String>)", 496).
					addDetail("matcher", regex).
					log();
		}
		// A null predicate matches every edit.
		if (regex == null) {
			return true;
		}
		String label = getString("label", null);
		if (label != null && regex.test(label)) {
			return true;
		}
		label = getString("title", null);
		if (label != null && regex.test(label)) {
			return true;
		}
		String aliases = getString("aliases", null);
		if (aliases != null) {
			// Each comma separated alias is tested on its own, so one matching alias is enough.
			String[] parts = Misc.fastSplit(aliases, ',');
			for (String a : parts) {
				if (regex.test(a)) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean isMarked = false;

	protected Border originalBorder;
	protected Border highlightingBorder;

	protected JPopupMenu popup = null;
	protected transient JMenuItem pmiCut;
	protected transient JMenuItem pmiCopy;
	protected transient JMenuItem pmiPaste;
	protected transient JMenuItem pmiDelete;
	protected transient JMenuItem pmiSelectAll;

	protected Color highlightingColor = DEFAULT_HIGHLIGHTING_COLOR;

	/**
	 * Mark or unmark this OptionEdit as a search hit by swapping its border.
	 */
	public void markSearchHit(boolean doMark) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "markSearchHit(boolean)", 537).
					addDetail("doMark", doMark).
					log();
		}
		// Repeated calls with the same state do nothing, so the border is swapped only on a real
		// change.
		if (doMark == isMarked)
			return;
		// setupHighlightingBorder must run first. Otherwise both borders are null and marking
		// leaves the edit without a border.
		if (doMark) {
			setBorder(highlightingBorder);
		}
		else {
			setBorder(originalBorder);
		}
		isMarked = doMark;
	}

	/**
	 * Return the mark state of this OptionEdit in the search context.
	 */
	public boolean isMarked() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "isMarked()", 555).log();
		}
		return isMarked;
	}

	/**
	 * Prepare the borders used for marking search hits.
	 */
	public void setupHighlightingBorder() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "setupHighlightingBorder()", 562).log();
		}
		// Runs only once. Later calls keep the borders captured on the first call.
		if (highlightingBorder == null) {
			originalBorder = getBorder();
			// An empty 1 pixel border is installed so that swapping in the 1 pixel line border
			// does not change the edit's size.
			if (originalBorder == null) {
				highlightingBorder = BorderFactory.createLineBorder(DEFAULT_SEARCH_MARK_COLOR);
				originalBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
				setBorder(originalBorder);
			}
			else {
				// A matte border with the same insets keeps the layout unchanged while marked.
				Insets i = originalBorder.getBorderInsets(this);
				highlightingBorder = BorderFactory.createMatteBorder(i.top, i.left, i.bottom,
						i.right, DEFAULT_SEARCH_MARK_COLOR);
			}
		}
	}

	/**
	 * Set the color used for highlighting.
	 */
	void setHighlightingColor(Color highlightingColor) {
		this.highlightingColor = highlightingColor;
	}

	/**
	 * Return the current color used for highlighting.
	 */
	public Color getHighlightingColor() {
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

	/**
	 * Remove highlighting. Stub, must be overriden in OptionEdit
	 * implementations which support the highlighting API.
	 */
	public void dehighlight() {
	}

	/**
	 * Looks up "option.<option name>.<where>", so option must be set.
	 */
	protected String getString(String where, String defverdef) {
		return Option.getResources().getString("option." + option.getName() + "." + where, defverdef);
	}

	protected boolean getBoolean(String where, boolean defverdef) {
		return Option.getResources().getBoolean("option." + option.getName() + "." + where, defverdef);
	}

	protected int getInt(String where, int defverdef) {
		return Option.getResources().getInt("option." + option.getName() + "." + where, defverdef);
	}

	/**
	 * Ignore default keyboard shortcuts: Ctrl+H and Ctrl+Backspace on Mac OS X,
	 * and Ctrl together with the keys of the resources "keystroke.ignore0" to
	 * "keystroke.ignore9".
	 */
	protected void ignoreDefaultShortcuts(JTextComponent text) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "ignoreDefaultShortcuts(JTextComponent)", 859).
					addDetail("text", text).
					log();
		}
		if (Misc.OS_IS_MAC_OS_X) {
			// disable Ctrl+H in the text field
			text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.CTRL_DOWN_MASK), "none");
			// disable Ctrl+Backspace in the text field
			text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_DOWN_MASK), "none");
		}
		// Checks at most the ten resources keystroke.ignore0 to keystroke.ignore9. The scan stops
		// at the first one that is null or missing, so a gap ends it.
		for (int i = 0; i < 10; ++i) {
			try {
				KeyStroke ks = KeyOptionEdit.getKeyStrokeForResource("keystroke.ignore" + i);
				if (ks == null)
					break;
				// Only the key code of the resource is used, always combined with Ctrl; any
				// modifiers of the resource are dropped.
				text.registerKeyboardAction(null, "dummy", KeyStroke.getKeyStroke(ks.getKeyCode(),
						KeyEvent.CTRL_MASK), JComponent.WHEN_FOCUSED);
			}
			catch (MissingResourceException e) {
				break;
			}
		}
	}
}
