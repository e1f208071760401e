/*
 * Defines an option whose value is a key binding, held in a nested Data record of key code, key
 * character and modifier mask. It also holds a long table of named keystroke options, each with a
 * classic default and a system default, some of which are chosen at class load from
 * Misc.OS_IS_MAC_OS_X. Values come in through setValue, which accepts only Data or null, or as
 * text through setConfigurableValue. That method parses the comma-separated form
 * getConfigurableValue writes, so the two round-trip. getKeyStroke and the getKeyStrokeAsString
 * pair turn a stored value into a Swing KeyStroke or display text using only key code and
 * modifiers, while getKeyStrokeForResource reads a binding from the option resources and falls
 * back to a default string there. The static defaults are shared mutable Data objects, and their
 * declaration order matters because later constants read earlier ones during static
 * initialization.
 */
package de.selsaren.lib.option;

import de.selsaren.lib.log.Logger;
import de.selsaren.lib.util.Misc;

import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.MissingResourceException;

import javax.swing.KeyStroke;

/**
 * An option containing the code and modifiers of a key, or key stroke. The value, if set, is a
 * <code>Data</code> instance.
 */
public class KeyOption extends Option implements ConfigurableOption {
	/**
	 * If KeyOption instances are serialized, Java serialization compares this stamp when reading
	 * them back; changing it makes earlier streams unreadable.
	 */
	static final long		serialVersionUID						= 8234204428668829492L;
	/**
	 * Plain string constant naming the keyboard binding option group; nothing in this class reads
	 * it.
	 */
	public static final String		OPT_KEYBINDING_OPTGROUPNAME				= "QF-Test Keyboard Bindings";
	/**
	 * The two strings name the two default families that each keystroke option below carries, one
	 * constant ending in _SYSTEM and one in _CLASSIC; this class itself never compares against
	 * them.
	 */
	public static final String		OPT_KEYBINDING_TYPE_SYSTEM				= "system";
	public static final String		OPT_KEYBINDING_TYPE_CLASSIC				= "classic";
	/**
	 * Platform menu-shortcut mask: META_MASK on macOS, CTRL_MASK elsewhere. The _SYSTEM defaults
	 * built from it follow the platform convention, e.g. the system copy default is Meta+C on
	 * macOS and Ctrl+C otherwise, while the matching _CLASSIC default stays Ctrl+C everywhere.
	 */
	public static final int			VK_MENU_MODIFIER       = Misc.OS_IS_MAC_OS_X ? KeyEvent.META_MASK		: KeyEvent.CTRL_MASK;
	
	/**
	 * From here on each binding is an OPT_ name string followed by its two defaults, and a null
	 * default means no keystroke is bound. Java rejects a simple-name forward reference in a
	 * static initializer, so a default that reuses another constant, such as a _SYSTEM value
	 * defined as its _CLASSIC twin, must stay declared below the constant it reads.
	 */
	public static final String		OPT_KEYSTROKE_DEFAULTBUTTON				= "KeystrokeDefaultButton";
	/**
	 * Uses the two-argument Data constructor, so keyChar is KeyEvent.CHAR_UNDEFINED and only the
	 * key code and modifier mask identify the stroke.
	 */
	public static final Data		DEFVAL_KEYSTROKE_DEFAULTBUTTON_CLASSIC	= new Data(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK);
	/**
	 * On macOS this is a separate Meta+Enter default; elsewhere it is the very same Data object as
	 * the classic default, not a copy.
	 */
	public static final Data		DEFVAL_KEYSTROKE_DEFAULTBUTTON_SYSTEM  	= Misc.OS_IS_MAC_OS_X ? new Data(KeyEvent.VK_ENTER, KeyEvent.META_MASK) : DEFVAL_KEYSTROKE_DEFAULTBUTTON_CLASSIC;
	
	public static final String		OPT_KEYSTROKE_TRIGGER_CONTEXTMENU		= "KeystrokeTriggerContextMenu";
	public static final Data		DEFVAL_KEYSTROKE_TRIGGER_CONTEXTMENU_CLASSIC	= new Data(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK);
	/**
	 * Aliasing: both names refer to one Data instance, and Data's fields are public and mutable,
	 * so a change made through either name is seen through both.
	 */
	public static final Data		DEFVAL_KEYSTROKE_TRIGGER_CONTEXTMENU_SYSTEM		= DEFVAL_KEYSTROKE_TRIGGER_CONTEXTMENU_CLASSIC;

	public static final String		OPT_KEYSTROKE_TRIGGER_EDIT				= "KeystrokeTriggerEdit";
	public static final Data		DEFVAL_KEYSTROKE_TRIGGER_EDIT_CLASSIC		= new Data(KeyEvent.VK_ENTER, KeyEvent.ALT_MASK);
	public static final Data		DEFVAL_KEYSTROKE_TRIGGER_EDIT_SYSTEM		= DEFVAL_KEYSTROKE_TRIGGER_EDIT_CLASSIC;

	public static final String		OPT_KEYSTROKE_TRIGGER_EDIT2				= "KeystrokeTriggerEdit2";
	public static final Data		DEFVAL_KEYSTROKE_TRIGGER_EDIT2_CLASSIC		= new Data(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK);
	public static final Data		DEFVAL_KEYSTROKE_TRIGGER_EDIT2_SYSTEM		= DEFVAL_KEYSTROKE_TRIGGER_EDIT2_CLASSIC;
	
	public static final String		OPT_KEYSTROKE_OPEN_RUNLOG					= "KeystrokeOpenRunLog";
	public static final Data		DEFVAL_KEYSTROKE_OPEN_RUNLOG_CLASSIC	= new Data(KeyEvent.VK_L, KeyEvent.CTRL_MASK);
	public static final Data		DEFVAL_KEYSTROKE_OPEN_RUNLOG_SYSTEM		= DEFVAL_KEYSTROKE_OPEN_RUNLOG_CLASSIC;

	public static final String		OPT_KEYSTROKE_CONTINUE_FROM_HERE			= "KeystrokeContinueFromHere";
	public static final Data		DEFVAL_KEYSTROKE_CONTINUE_FROM_HERE_CLASSIC	= new Data(KeyEvent.VK_COMMA, KeyEvent.CTRL_MASK);
	public static final Data		DEFVAL_KEYSTROKE_CONTINUE_FROM_HERE_SYSTEM	= DEFVAL_KEYSTROKE_CONTINUE_FROM_HERE_CLASSIC;

	public static final String		OPT_KEYSTROKE_NEW_SUITE					= "KeyStrokeNewSuite";
	/**
	 * Differs from the classic default only on macOS, where VK_MENU_MODIFIER is META_MASK; on
	 * other platforms the two are separate objects that compare equal through Data.equals.
	 */
	public static final Data		DEFVAL_KEYSTROKE_NEW_SUITE_SYSTEM		= new Data(KeyEvent.VK_N, VK_MENU_MODIFIER);
	public static final Data		DEFVAL_KEYSTROKE_NEW_SUITE_CLASSIC		= new Data(KeyEvent.VK_N, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_OPEN_FILE					= "KeyStrokeOpenFile";
	public static final Data		DEFVAL_KEYSTROKE_OPEN_FILE_SYSTEM		= new Data(KeyEvent.VK_O, VK_MENU_MODIFIER);
	public static final Data		DEFVAL_KEYSTROKE_OPEN_FILE_CLASSIC		= new Data(KeyEvent.VK_O, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_SAVE_FILE					= "KeyStrokeSaveFile";
	public static final Data		DEFVAL_KEYSTROKE_SAVE_FILE_SYSTEM		= new Data(KeyEvent.VK_S, VK_MENU_MODIFIER);
	public static final Data		DEFVAL_KEYSTROKE_SAVE_FILE_CLASSIC		= new Data(KeyEvent.VK_S, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_SAVE_FILE_AS				= "KeyStrokeSaveFileAs";
	/**
	 * Only macOS gets a default here (Meta+Shift+S); elsewhere both constants are null, meaning no
	 * default binding in either family.
	 */
	public static final Data		DEFVAL_KEYSTROKE_SAVE_FILE_AS_SYSTEM	= Misc.OS_IS_MAC_OS_X ? new Data(KeyEvent.VK_S, KeyEvent.META_MASK | KeyEvent.SHIFT_MASK) : null;
	public static final Data		DEFVAL_KEYSTROKE_SAVE_FILE_AS_CLASSIC	= DEFVAL_KEYSTROKE_SAVE_FILE_AS_SYSTEM;

	public static final String		OPT_KEYSTROKE_COPY					= "KeyStrokeCopy";
	public static final Data		DEFVAL_KEYSTROKE_COPY_SYSTEM		= new Data(KeyEvent.VK_C, VK_MENU_MODIFIER);
	public static final Data		DEFVAL_KEYSTROKE_COPY_CLASSIC		= new Data(KeyEvent.VK_C, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_PASTE					= "KeyStrokePaste";
	public static final Data		DEFVAL_KEYSTROKE_PASTE_SYSTEM		= new Data(KeyEvent.VK_V, VK_MENU_MODIFIER);
	public static final Data		DEFVAL_KEYSTROKE_PASTE_CLASSIC		= new Data(KeyEvent.VK_V, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_CUT					= "KeyStrokeCut";
	public static final Data		DEFVAL_KEYSTROKE_CUT_SYSTEM			= new Data(KeyEvent.VK_X, VK_MENU_MODIFIER);
	public static final Data		DEFVAL_KEYSTROKE_CUT_CLASSIC		= new Data(KeyEvent.VK_X, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_UNDO					= "KeyStrokeUndo";
	public static final Data		DEFVAL_KEYSTROKE_UNDO_SYSTEM		= new Data(KeyEvent.VK_Z, VK_MENU_MODIFIER);
	public static final Data		DEFVAL_KEYSTROKE_UNDO_CLASSIC		= new Data(KeyEvent.VK_Z, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_REDO					= "KeyStrokeRedo";
	/**
	 * The system redo default follows platform convention: Meta+Shift+Z on macOS, Ctrl+Y
	 * elsewhere, where it then equals the classic default.
	 */
	public static final Data		DEFVAL_KEYSTROKE_REDO_SYSTEM		= Misc.OS_IS_MAC_OS_X ? new Data(KeyEvent.VK_Z, KeyEvent.META_MASK | KeyEvent.SHIFT_MASK) : new Data(KeyEvent.VK_Y, KeyEvent.CTRL_MASK);
	public static final Data		DEFVAL_KEYSTROKE_REDO_CLASSIC		= new Data(KeyEvent.VK_Y, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_SEARCH				= "KeyStrokeSearch";
	public static final Data		DEFVAL_KEYSTROKE_SEARCH_SYSTEM		= new Data(KeyEvent.VK_F, VK_MENU_MODIFIER);
	public static final Data		DEFVAL_KEYSTROKE_SEARCH_CLASSIC		= new Data(KeyEvent.VK_F, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_SEARCH_AGAIN			= "KeyStrokeSearchAgain";
	public static final Data		DEFVAL_KEYSTROKE_SEARCH_AGAIN_SYSTEM	= new Data(KeyEvent.VK_G, VK_MENU_MODIFIER);
	public static final Data		DEFVAL_KEYSTROKE_SEARCH_AGAIN_CLASSIC	= new Data(KeyEvent.VK_G, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_SEARCH_CONTINUE				= "KeyStrokeSearchContinue";
	/**
	 * A modifier mask of 0 means the bare key, so getKeyStrokeAsString prints only the key text
	 * with no leading modifier part.
	 */
	public static final Data		DEFVAL_KEYSTROKE_SEARCH_CONTINUE_CLASSIC	= new Data(KeyEvent.VK_F3, 0);
	public static final Data		DEFVAL_KEYSTROKE_SEARCH_CONTINUE_SYSTEM		= DEFVAL_KEYSTROKE_SEARCH_CONTINUE_CLASSIC;

	public static final String		OPT_KEYSTROKE_SEARCH_SWITCH_SEARCHMODE		= "KeyStrokeSearchSwitchSearchMode";
	/**
	 * On macOS the mask is CTRL_MASK | ALT_MASK, i.e. 2 | 8 = 10; elsewhere it is ALT_MASK alone.
	 * Unlike most pairs here, the classic value is the platform-dependent one and the system value
	 * just aliases it.
	 */
	public static final Data		DEFVAL_KEYSTROKE_SEARCH_SWITCH_SEARCHMODE_CLASSIC = Misc.OS_IS_MAC_OS_X ? new Data(KeyEvent.VK_W, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK) : new Data(KeyEvent.VK_W, KeyEvent.ALT_MASK);
	public static final Data		DEFVAL_KEYSTROKE_SEARCH_SWITCH_SEARCHMODE_SYSTEM  =  DEFVAL_KEYSTROKE_SEARCH_SWITCH_SEARCHMODE_CLASSIC;

	public static final String		OPT_KEYSTROKE_SEARCH_SWITCH_REPLACEMODE		= "KeyStrokeSearchSwitchReplaceMode";
	public static final Data		DEFVAL_KEYSTROKE_SEARCH_SWITCH_REPLACEMODE_CLASSIC = Misc.OS_IS_MAC_OS_X ? new Data(KeyEvent.VK_M, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK) : new Data(KeyEvent.VK_M, KeyEvent.ALT_MASK);
	public static final Data		DEFVAL_KEYSTROKE_SEARCH_SWITCH_REPLACEMODE_SYSTEM  =  DEFVAL_KEYSTROKE_SEARCH_SWITCH_REPLACEMODE_CLASSIC;

	public static final String		OPT_KEYSTROKE_SEARCH_RESET				= "KeyStrokeSearchReset";
	public static final Data		DEFVAL_KEYSTROKE_SEARCH_RESET_CLASSIC   = Misc.OS_IS_MAC_OS_X ? new Data(KeyEvent.VK_Z, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK) : new Data(KeyEvent.VK_Z, KeyEvent.ALT_MASK);
	public static final Data		DEFVAL_KEYSTROKE_SEARCH_RESET_SYSTEM    =  DEFVAL_KEYSTROKE_SEARCH_RESET_CLASSIC;

	public static final String		OPT_KEYSTROKE_REPLACE				= "KeyStrokeReplace";
	public static final Data		DEFVAL_KEYSTROKE_REPLACE_CLASSIC	= new Data(KeyEvent.VK_H, KeyEvent.CTRL_MASK);
	public static final Data		DEFVAL_KEYSTROKE_REPLACE_SYSTEM		= DEFVAL_KEYSTROKE_REPLACE_CLASSIC;

	public static final String		OPT_KEYSTROKE_TOGGLE_FULLSCREEN				= "KeyStrokeToggleFullscreen";
	/**
	 * The full-screen toggle has a default only on macOS (Ctrl+Meta+F) and is null elsewhere.
	 */
	public static final Data		DEFVAL_KEYSTROKE_TOGGLE_FULLSCREEN_CLASSIC	= Misc.OS_IS_MAC_OS_X ? new Data(KeyEvent.VK_F, KeyEvent.CTRL_MASK | KeyEvent.META_MASK) : null;
	public static final Data		DEFVAL_KEYSTROKE_TOGGLE_FULLSCREEN_SYSTEM	= DEFVAL_KEYSTROKE_TOGGLE_FULLSCREEN_CLASSIC;

	/**
	 * These two defaults are bare modifier masks of type int, not Data, so they describe only
	 * which modifier is held; KeyOption.setValue refuses anything that is not Data, so they cannot
	 * be stored in a KeyOption as they are.
	 */
	public static final String		OPT_KEYSTROKE_SWITCH_TABS					= "KeyStrokeSwitchTabModifier";
	public static final int			DEFVAL_KEYSTROKE_SWITCH_TABS_SYSTEM			= Misc.OS_IS_MAC_OS_X ? KeyEvent.META_MASK : KeyEvent.ALT_MASK;
	public static final int			DEFVAL_KEYSTROKE_SWITCH_TABS_CLASSIC         = KeyEvent.ALT_MASK;

	public static final String		OPT_KEYSTROKE_SELECT_ALL			= "KeyStrokeSelectAll";
	public static final Data        DEFVAL_KEYSTROKE_SELECT_ALL_SYSTEM	= new Data(KeyEvent.VK_A, VK_MENU_MODIFIER);
	public static final Data        DEFVAL_KEYSTROKE_SELECT_ALL_CLASSIC	= new Data(KeyEvent.VK_A, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_DELETE				= "KeyStrokeDelete";
	/**
	 * On macOS delete maps to Meta+Backspace; elsewhere it maps to the bare Delete key, the same
	 * stroke as the classic default.
	 */
	public static final Data        DEFVAL_KEYSTROKE_DELETE_SYSTEM		= Misc.OS_IS_MAC_OS_X ? new Data(KeyEvent.VK_BACK_SPACE, KeyEvent.META_MASK) : new Data(KeyEvent.VK_DELETE, 0);
	public static final Data        DEFVAL_KEYSTROKE_DELETE_CLASSIC	= new Data(KeyEvent.VK_DELETE, 0);

	public static final String		OPT_KEYSTROKE_DOCUMENT_HOME			= "KeyStrokeDocumentHome";
	/**
	 * Document start is Meta+Up on macOS and Ctrl+Home elsewhere; the select variants below add
	 * SHIFT_MASK to the same strokes.
	 */
	public static final Data        DEFVAL_KEYSTROKE_DOCUMENT_HOME_SYSTEM   = Misc.OS_IS_MAC_OS_X? new Data( KeyEvent.VK_UP  , KeyEvent.META_MASK) : new Data( KeyEvent.VK_HOME , KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_DOCUMENT_HOME_CLASSIC  = new Data( KeyEvent.VK_HOME, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_DOCUMENT_END			= "KeyStrokeDocumentEnd";
	public static final Data        DEFVAL_KEYSTROKE_DOCUMENT_END_SYSTEM    = Misc.OS_IS_MAC_OS_X? new Data( KeyEvent.VK_DOWN, KeyEvent.META_MASK) : new Data( KeyEvent.VK_END, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_DOCUMENT_END_CLASSIC   = new Data( KeyEvent.VK_END, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_SELECT_DOCUMENT_HOME			= "KeyStrokeSelectDocumentHome";
	public static final Data        DEFVAL_KEYSTROKE_SELECT_DOCUMENT_HOME_SYSTEM   = Misc.OS_IS_MAC_OS_X ? new Data( KeyEvent.VK_UP  , KeyEvent.META_MASK | KeyEvent.SHIFT_MASK) : new Data( KeyEvent.VK_HOME , KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_SELECT_DOCUMENT_HOME_CLASSIC  = new Data( KeyEvent.VK_HOME, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);

	public static final String		OPT_KEYSTROKE_SELECT_DOCUMENT_END			= "KeyStrokeSelectDocumentEnd";
	public static final Data        DEFVAL_KEYSTROKE_SELECT_DOCUMENT_END_SYSTEM    = Misc.OS_IS_MAC_OS_X ? new Data( KeyEvent.VK_DOWN, KeyEvent.META_MASK | KeyEvent.SHIFT_MASK) : new Data( KeyEvent.VK_END, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_SELECT_DOCUMENT_END_CLASSIC    = new Data( KeyEvent.VK_END, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);

	public static final String		OPT_KEYSTROKE_HOME			= "KeyStrokeHome";
	/**
	 * Line start and end defaults are platform-dependent even in the classic family: Meta+Left on
	 * macOS, plain Home elsewhere; the system value aliases the classic one.
	 */
	public static final Data        DEFVAL_KEYSTROKE_HOME_CLASSIC   = Misc.OS_IS_MAC_OS_X ? new Data( KeyEvent.VK_LEFT, KeyEvent.META_MASK) : new Data( KeyEvent.VK_HOME, 0);
	public static final Data        DEFVAL_KEYSTROKE_HOME_SYSTEM   = DEFVAL_KEYSTROKE_HOME_CLASSIC;

	public static final String		OPT_KEYSTROKE_END			= "KeyStrokeEnd";
	public static final Data        DEFVAL_KEYSTROKE_END_CLASSIC   = Misc.OS_IS_MAC_OS_X ? new Data( KeyEvent.VK_RIGHT, KeyEvent.META_MASK) : new Data( KeyEvent.VK_END, 0);
	public static final Data        DEFVAL_KEYSTROKE_END_SYSTEM    = DEFVAL_KEYSTROKE_END_CLASSIC;

	public static final String		OPT_KEYSTROKE_SELECT_HOME			= "KeyStrokeSelectHome";
	public static final Data        DEFVAL_KEYSTROKE_SELECT_HOME_CLASSIC   = Misc.OS_IS_MAC_OS_X ? new Data( KeyEvent.VK_LEFT, KeyEvent.META_MASK | KeyEvent.SHIFT_MASK) : new Data( KeyEvent.VK_HOME, KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_SELECT_HOME_SYSTEM    = DEFVAL_KEYSTROKE_SELECT_HOME_CLASSIC;

	public static final String		OPT_KEYSTROKE_SELECT_END			= "KeyStrokeSelectEnd";
	public static final Data        DEFVAL_KEYSTROKE_SELECT_END_CLASSIC   = Misc.OS_IS_MAC_OS_X ? new Data( KeyEvent.VK_RIGHT, KeyEvent.META_MASK | KeyEvent.SHIFT_MASK) : new Data( KeyEvent.VK_END, KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_SELECT_END_SYSTEM    = DEFVAL_KEYSTROKE_SELECT_END_CLASSIC;

	public static final String		OPT_KEYSTROKE_PREV_WORD						= "KeyStrokePreviousWord";
	/**
	 * Word-wise movement uses Alt on macOS and Ctrl elsewhere in the system family, while the
	 * classic default is Ctrl on every platform.
	 */
	public static final Data        DEFVAL_KEYSTROKE_PREV_WORD_SYSTEM           = Misc.OS_IS_MAC_OS_X ? new Data( KeyEvent.VK_LEFT,  KeyEvent.ALT_MASK) : new Data( KeyEvent.VK_LEFT,  KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_PREV_WORD_CLASSIC           = new Data( KeyEvent.VK_LEFT, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_NEXT_WORD						= "KeyStrokeNextWord";
	public static final Data        DEFVAL_KEYSTROKE_NEXT_WORD_SYSTEM           = Misc.OS_IS_MAC_OS_X ? new Data( KeyEvent.VK_RIGHT,  KeyEvent.ALT_MASK) : new Data( KeyEvent.VK_RIGHT,  KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_NEXT_WORD_CLASSIC           = new Data( KeyEvent.VK_RIGHT, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_SELECT_PREV_WORD				= "KeyStrokeSelectPreviousWord";
	public static final Data        DEFVAL_KEYSTROKE_SELECT_PREV_WORD_SYSTEM     = Misc.OS_IS_MAC_OS_X ? new Data( KeyEvent.VK_LEFT,  KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK) : new Data( KeyEvent.VK_LEFT,  KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_SELECT_PREV_WORD_CLASSIC     = new Data( KeyEvent.VK_LEFT, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);

	public static final String		OPT_KEYSTROKE_SELECT_NEXT_WORD							= "KeyStrokeSelectNextWord";
	public static final Data        DEFVAL_KEYSTROKE_SELECT_NEXT_WORD_SYSTEM     = Misc.OS_IS_MAC_OS_X ?  new Data( KeyEvent.VK_RIGHT,  KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK) : new Data( KeyEvent.VK_RIGHT,  KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_SELECT_NEXT_WORD_CLASSIC     = new Data( KeyEvent.VK_RIGHT, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);

	public static final String		OPT_KEYSTROKE_MOVE_LINE_UP				= "KeyStrokeMoveLineUp";
	/**
	 * Move-line defaults are Ctrl+Meta+Up on macOS and Alt+Up elsewhere; the classic value is
	 * Alt+Up everywhere.
	 */
	public static final Data        DEFVAL_KEYSTROKE_MOVE_LINE_UP_SYSTEM    = Misc.OS_IS_MAC_OS_X ? new Data( KeyEvent.VK_UP,  KeyEvent.CTRL_MASK | KeyEvent.META_MASK) : new Data( KeyEvent.VK_UP,  KeyEvent.ALT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_MOVE_LINE_UP_CLASSIC     = new Data( KeyEvent.VK_UP, KeyEvent.ALT_MASK);

	public static final String		OPT_KEYSTROKE_MOVE_LINE_DOWN				= "KeyStrokeMoveLineDown";
	public static final Data        DEFVAL_KEYSTROKE_MOVE_LINE_DOWN_SYSTEM    = Misc.OS_IS_MAC_OS_X ? new Data( KeyEvent.VK_DOWN,  KeyEvent.CTRL_MASK | KeyEvent.META_MASK) : new Data( KeyEvent.VK_DOWN,  KeyEvent.ALT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_MOVE_LINE_DOWN_CLASSIC     = new Data( KeyEvent.VK_DOWN, KeyEvent.ALT_MASK);

	public static final String		OPT_KEYSTROKE_DELETE_WORD				= "KeyStrokeDeleteWord";
	/**
	 * Word deletion follows the word-movement rule: Alt on macOS, Ctrl elsewhere.
	 */
	public static final Data        DEFVAL_KEYSTROKE_DELETE_WORD_SYSTEM		= Misc.OS_IS_MAC_OS_X ? new Data(KeyEvent.VK_DELETE, KeyEvent.ALT_MASK) :  new Data(KeyEvent.VK_DELETE, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_DELETE_WORD_CLASSIC	= new Data(KeyEvent.VK_DELETE, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_BACKSPACE_WORD				= "KeyStrokeBackspaceWord";
	public static final Data        DEFVAL_KEYSTROKE_BACKSPACE_WORD_SYSTEM		= Misc.OS_IS_MAC_OS_X ? new Data(KeyEvent.VK_BACK_SPACE, KeyEvent.ALT_MASK) :  new Data(KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_BACKSPACE_WORD_CLASSIC	= new Data(KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_MASK);

	public static final String		OPT_KEYSTROKE_CLOSESUITE				= "KeyStrokeCloseSuite";
	/**
	 * Here the classic constant aliases the system one, the reverse of most pairs, so the classic
	 * line must stay below this one. The value is Meta+W on macOS and Ctrl+Shift+W elsewhere.
	 */
	public static final Data        DEFVAL_KEYSTROKE_CLOSESUITE_SYSTEM		= Misc.OS_IS_MAC_OS_X ? new Data(KeyEvent.VK_W, KeyEvent.META_MASK) : new Data(KeyEvent.VK_W, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_CLOSESUITE_CLASSIC		= DEFVAL_KEYSTROKE_CLOSESUITE_SYSTEM;

	public static final String		OPT_KEYSTROKE_HIGHLIGHT_COMPONENT			= "KeyStrokeHighlightComponent";
	/**
	 * No default in either family; the binding exists only once a value is set.
	 */
	public static final Data        DEFVAL_KEYSTROKE_HIGHLIGHT_COMPONENT_CLASSIC	= null;
	public static final Data        DEFVAL_KEYSTROKE_HIGHLIGHT_COMPONENT_SYSTEM		= DEFVAL_KEYSTROKE_HIGHLIGHT_COMPONENT_CLASSIC;

	public static final String		OPT_KEYSTROKE_LOCATE_COMPONENT				= "KeyStrokeLocateComponent";
	public static final Data        DEFVAL_KEYSTROKE_LOCATE_COMPONENT_CLASSIC	= new Data(KeyEvent.VK_W, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_LOCATE_COMPONENT_SYSTEM	= DEFVAL_KEYSTROKE_LOCATE_COMPONENT_CLASSIC;

	public static final String		OPT_KEYSTROKE_LOCATE_ANY				= "KeyStrokeLocateAny";
	public static final Data        DEFVAL_KEYSTROKE_LOCATE_ANY_CLASSIC		= new Data(KeyEvent.VK_P, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_LOCATE_ANY_SYSTEM		= DEFVAL_KEYSTROKE_LOCATE_ANY_CLASSIC;

	public static final String		OPT_KEYSTROKE_LOCATE_STEP				= "KeyStrokeLocateStep";
	public static final Data        DEFVAL_KEYSTROKE_LOCATE_STEP_CLASSIC	= new Data(KeyEvent.VK_T, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_LOCATE_STEP_SYSTEM		= DEFVAL_KEYSTROKE_LOCATE_STEP_CLASSIC;

	public static final String		OPT_KEYSTROKE_LOCATE_REFERENCES			= "KeyStrokeLocateReferences";
	public static final Data        DEFVAL_KEYSTROKE_LOCATE_REFERENCES_CLASSIC	= new Data(KeyEvent.VK_I, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_LOCATE_REFERENCES_SYSTEM	= DEFVAL_KEYSTROKE_LOCATE_REFERENCES_CLASSIC;

	public static final String		OPT_KEYSTROKE_UPDATE_CHECK				= "KeyStrokeUpdateCheck";
	public static final Data        DEFVAL_KEYSTROKE_UPDATE_CHECK_CLASSIC	= new Data(KeyEvent.VK_U, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_UPDATE_CHECK_SYSTEM	= DEFVAL_KEYSTROKE_UPDATE_CHECK_CLASSIC;

	public static final String		OPT_KEYSTROKE_INSERT_PROCEDURE_CALL				= "KeyStrokeInsertProcedureCall";
	public static final Data        DEFVAL_KEYSTROKE_INSERT_PROCEDURE_CALL_CLASSIC	= new Data(KeyEvent.VK_A, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_INSERT_PROCEDURE_CALL_SYSTEM	= DEFVAL_KEYSTROKE_INSERT_PROCEDURE_CALL_CLASSIC;

	public static final String		OPT_KEYSTROKE_PACK_IN_SEQUENCE				= "KeyStrokePackInSequence";
	public static final Data        DEFVAL_KEYSTROKE_PACK_IN_SEQUENCE_CLASSIC	= new Data(KeyEvent.VK_S, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_PACK_IN_SEQUENCE_SYSTEM	= DEFVAL_KEYSTROKE_PACK_IN_SEQUENCE_CLASSIC;

	public static final String		OPT_KEYSTROKE_PACK_IN_IF				= "KeyStrokePackInIf";
	public static final Data        DEFVAL_KEYSTROKE_PACK_IN_IF_CLASSIC	= new Data(KeyEvent.VK_I, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_PACK_IN_IF_SYSTEM	= DEFVAL_KEYSTROKE_PACK_IN_IF_CLASSIC;

	public static final String		OPT_KEYSTROKE_PACK_IN_TESTSTEP				= "KeyStrokePackInTestStep";
	public static final Data        DEFVAL_KEYSTROKE_PACK_IN_TESTSTEP_CLASSIC	= new Data(KeyEvent.VK_T, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_PACK_IN_TESTSTEP_SYSTEM	= DEFVAL_KEYSTROKE_PACK_IN_TESTSTEP_CLASSIC;

	public static final String		OPT_KEYSTROKE_PACK_IN_TRY					= "KeyStrokePackInTry";
	public static final Data        DEFVAL_KEYSTROKE_PACK_IN_TRY_CLASSIC	= new Data(KeyEvent.VK_Y, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_PACK_IN_TRY_SYSTEM	= DEFVAL_KEYSTROKE_PACK_IN_TRY_CLASSIC;

	public static final String		OPT_KEYSTROKE_TRANSFROM_IN_PROCEDURE				= "KeyStrokeTransformInProcedure";
	public static final Data        DEFVAL_KEYSTROKE_TRANSFROM_IN_PROCEDURE_CLASSIC	= new Data(KeyEvent.VK_P, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_TRANSFROM_IN_PROCEDURE_SYSTEM	= DEFVAL_KEYSTROKE_TRANSFROM_IN_PROCEDURE_CLASSIC;

	public static final String		OPT_KEYSTROKE_DEBUGGER_SINGLESTEP				= "KeyStrokeDebuggerSingleStep";
	/**
	 * Debugger defaults use function keys, and 0 modifiers means the bare key: F7 alone is single
	 * step, while Ctrl+F7 below is step out.
	 */
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_SINGLESTEP_CLASSIC	= new Data(KeyEvent.VK_F7, 0);
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_SINGLESTEP_SYSTEM		= DEFVAL_KEYSTROKE_DEBUGGER_SINGLESTEP_CLASSIC;

	public static final String		OPT_KEYSTROKE_DEBUGGER_STEPOVER					= "KeyStrokeDebuggerStepOver";
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_STEPOVER_CLASSIC		= new Data(KeyEvent.VK_F8,  0);
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_STEPOVER_SYSTEM		= DEFVAL_KEYSTROKE_DEBUGGER_STEPOVER_CLASSIC;

	public static final String		OPT_KEYSTROKE_DEBUGGER_STEPOUT					= "KeyStrokeDebuggerStepOut";
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_STEPOUT_CLASSIC		= new Data(KeyEvent.VK_F7,KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_STEPOUT_SYSTEM		= DEFVAL_KEYSTROKE_DEBUGGER_STEPOUT_CLASSIC;

	public static final String		OPT_KEYSTROKE_DEBUGGER_SKIPOVER					= "KeyStrokeDebuggerSkipOver";
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_SKIPOVER_CLASSIC		= new Data(KeyEvent.VK_F9, KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_SKIPOVER_SYSTEM		= DEFVAL_KEYSTROKE_DEBUGGER_SKIPOVER_CLASSIC;

	public static final String		OPT_KEYSTROKE_DEBUGGER_SKIPOUT					= "KeyStrokeDebuggerSkipOut";
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_SKIPOUT_CLASSIC		= new Data(KeyEvent.VK_F9, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_SKIPOUT_SYSTEM		= DEFVAL_KEYSTROKE_DEBUGGER_SKIPOUT_CLASSIC;

	public static final String		OPT_KEYSTROKE_DEBUGGER_TOGGLE_BREAKPOINT				= "KeyStrokeDebuggerToggleBreakPoint";
	/**
	 * Toggle-breakpoint is Meta+Shift+B on macOS and Ctrl+F8 elsewhere.
	 */
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_TOGGLE_BREAKPOINT_CLASSIC	= Misc.OS_IS_MAC_OS_X ? new Data(KeyEvent.VK_B, KeyEvent.META_MASK | KeyEvent.SHIFT_MASK) : new Data(KeyEvent.VK_F8, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_TOGGLE_BREAKPOINT_SYSTEM		= DEFVAL_KEYSTROKE_DEBUGGER_TOGGLE_BREAKPOINT_CLASSIC;

	public static final String		OPT_KEYSTROKE_DEBUGGER_JUMP_LOG					= "KeyStrokeDebuggerJumpLog";
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_JUMP_LOG_CLASSIC		= new Data(KeyEvent.VK_J, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_DEBUGGER_JUMP_LOG_SYSTEM		= DEFVAL_KEYSTROKE_DEBUGGER_JUMP_LOG_CLASSIC;

    public static final String		OPT_KEYSTROKE_RUN_PAUSE				= "KeyStrokeRunPause";
    public static final Data        DEFVAL_KEYSTROKE_RUN_PAUSE_CLASSIC	= new Data(KeyEvent.VK_F9, 0);
    public static final Data        DEFVAL_KEYSTROKE_RUN_PAUSE_SYSTEM	= DEFVAL_KEYSTROKE_RUN_PAUSE_CLASSIC;

	public static final String		OPT_KEYSTROKE_ISEARCH           	= "KeyStrokeISearch";
	/**
	 * This classic default is built from VK_MENU_MODIFIER, so unlike most classic values it varies
	 * by platform: Meta+F on macOS, Ctrl+F elsewhere.
	 */
	public static final Data        DEFVAL_KEYSTROKE_ISEARCH_CLASSIC	= new Data(KeyEvent.VK_F, VK_MENU_MODIFIER);
	public static final Data        DEFVAL_KEYSTROKE_ISEARCH_SYSTEM		= DEFVAL_KEYSTROKE_ISEARCH_CLASSIC;

	public static final String		OPT_KEYSTROKE_ISEARCH_REGION        	= "KeyStrokeISearchRegion";
	/**
	 * VK_MENU_MODIFIER + 1 adds the SHIFT_MASK bit (value 1), which the single-bit menu mask never
	 * has set, so the sum equals an OR. Elsewhere CTRL_MASK 2 + 1 = 3 gives Ctrl+Shift+F; on macOS
	 * META_MASK 4 + 1 = 5 gives Meta+Shift+F.
	 */
	public static final Data        DEFVAL_KEYSTROKE_ISEARCH_REGION_CLASSIC	= new Data(KeyEvent.VK_F, VK_MENU_MODIFIER + 1);
	public static final Data        DEFVAL_KEYSTROKE_ISEARCH_REGION_SYSTEM	= DEFVAL_KEYSTROKE_ISEARCH_REGION_CLASSIC;

	public static final String		OPT_KEYSTROKE_MARKS_TOGGLE				= "KeyStrokeMarksToggle";
	public static final Data        DEFVAL_KEYSTROKE_MARKS_TOGGLE_CLASSIC	= new Data(KeyEvent.VK_M, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_MARKS_TOGGLE_SYSTEM	= DEFVAL_KEYSTROKE_MARKS_TOGGLE_CLASSIC;

	public static final String		OPT_KEYSTROKE_MARKS_NEXT				= "KeyStrokeMarksNext";
	public static final Data        DEFVAL_KEYSTROKE_MARKS_NEXT_CLASSIC	= new Data(KeyEvent.VK_E, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_MARKS_NEXT_SYSTEM		= DEFVAL_KEYSTROKE_MARKS_NEXT_CLASSIC;

	public static final String		OPT_KEYSTROKE_MARKS_PREVIOUS				= "KeyStrokeMarksPrevious";
	public static final Data        DEFVAL_KEYSTROKE_MARKS_PREVIOUS_CLASSIC	= new Data(KeyEvent.VK_E, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_MARKS_PREVIOUS_SYSTEM	= DEFVAL_KEYSTROKE_MARKS_PREVIOUS_CLASSIC;

	public static final String		OPT_KEYSTROKE_TREE_PREVIOUS_NODE				= "KeyStrokeTreePreviousNode";
	public static final Data        DEFVAL_KEYSTROKE_TREE_PREVIOUS_NODE_CLASSIC		= new Data(KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_TREE_PREVIOUS_NODE_SYSTEM		= DEFVAL_KEYSTROKE_TREE_PREVIOUS_NODE_CLASSIC;

	public static final String		OPT_KEYSTROKE_TREE_NEXT_NODE				= "KeyStrokeTreeNextNode";
	public static final Data        DEFVAL_KEYSTROKE_TREE_NEXT_NODE_CLASSIC		= new Data(KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_TREE_NEXT_NODE_SYSTEM		= DEFVAL_KEYSTROKE_TREE_NEXT_NODE_CLASSIC;

	public static final String		OPT_KEYSTROKE_TREE_PREVIOUS_SIBLING					= "KeyStrokeTreePreviousNextSibling";
	public static final Data        DEFVAL_KEYSTROKE_TREE_PREVIOUS_SIBLING_CLASSIC		= new Data(KeyEvent.VK_UP, KeyEvent.ALT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_TREE_PREVIOUS_SIBLING_SYSTEM		= DEFVAL_KEYSTROKE_TREE_PREVIOUS_SIBLING_CLASSIC;

	public static final String		OPT_KEYSTROKE_TREE_NEXT_SIBLING					= "KeyStrokeTreeNextSibling";
	public static final Data        DEFVAL_KEYSTROKE_TREE_NEXT_SIBLING_CLASSIC		= new Data(KeyEvent.VK_DOWN, KeyEvent.ALT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_TREE_NEXT_SIBLING_SYSTEM		= DEFVAL_KEYSTROKE_TREE_NEXT_SIBLING_CLASSIC;

	public static final String		OPT_KEYSTROKE_TREE_CLEAN					= "KeyStrokeTreeClean";
	public static final Data        DEFVAL_KEYSTROKE_TREE_CLEAN_CLASSIC		= new Data(KeyEvent.VK_PERIOD, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_TREE_CLEAN_SYSTEM			= DEFVAL_KEYSTROKE_TREE_CLEAN_CLASSIC;

	public static final String		OPT_KEYSTROKE_TREE_EXPAND					= "KeyStrokeTreeExpand";
	public static final Data        DEFVAL_KEYSTROKE_TREE_EXPAND_CLASSIC		= new Data(KeyEvent.VK_RIGHT, KeyEvent.ALT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_TREE_EXPAND_SYSTEM			= DEFVAL_KEYSTROKE_TREE_EXPAND_CLASSIC;

	public static final String		OPT_KEYSTROKE_TREE_COLLAPSE					= "KeyStrokeTreeCollapse";
	public static final Data        DEFVAL_KEYSTROKE_TREE_COLLAPSE_CLASSIC		= new Data(KeyEvent.VK_LEFT, KeyEvent.ALT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_TREE_COLLAPSE_SYSTEM		= DEFVAL_KEYSTROKE_TREE_COLLAPSE_CLASSIC;

	public static final String		OPT_KEYSTROKE_PARAM_ADD_TO_CALLERS					= "KeyStrokeParamAddToCallers";
	public static final Data        DEFVAL_KEYSTROKE_PARAM_ADD_TO_CALLERS_CLASSIC		= new Data(KeyEvent.VK_L, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_PARAM_ADD_TO_CALLERS_SYSTEM		= DEFVAL_KEYSTROKE_PARAM_ADD_TO_CALLERS_CLASSIC;

	public static final String		OPT_KEYSTROKE_PARAM_REMOVE					= "KeyStrokeParamRemove";
	public static final Data        DEFVAL_KEYSTROKE_PARAM_REMOVE_CLASSIC		= new Data(KeyEvent.VK_DELETE, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_PARAM_REMOVE_SYSTEM		= DEFVAL_KEYSTROKE_PARAM_REMOVE_CLASSIC;

	public static final String		OPT_KEYSTROKE_RUNLOG_NEXT_WARNING						= "KeyStrokeRunLogNextWarning";
	public static final Data        DEFVAL_KEYSTROKE_RUNLOG_NEXT_WARNING_CLASSIC			= new Data(KeyEvent.VK_W, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_RUNLOG_NEXT_WARNING_SYSTEM				= DEFVAL_KEYSTROKE_RUNLOG_NEXT_WARNING_CLASSIC;

	public static final String		OPT_KEYSTROKE_RUNLOG_PREVIOUS_WARNING					= "KeyStrokeRunLogPreviousWarning";
	public static final Data        DEFVAL_KEYSTROKE_RUNLOG_PREVIOUS_WARNING_CLASSIC		= new Data(KeyEvent.VK_W, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_RUNLOG_PREVIOUS_WARNING_SYSTEM			= DEFVAL_KEYSTROKE_RUNLOG_PREVIOUS_WARNING_CLASSIC;

	public static final String		OPT_KEYSTROKE_RUNLOG_NEXT_EXCEPTION						= "KeyStrokeRunLogNextException";
	public static final Data        DEFVAL_KEYSTROKE_RUNLOG_NEXT_EXCEPTION_CLASSIC			= new Data(KeyEvent.VK_N, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_RUNLOG_NEXT_EXCEPTION_SYSTEM			= DEFVAL_KEYSTROKE_RUNLOG_NEXT_EXCEPTION_CLASSIC;

	public static final String		OPT_KEYSTROKE_RUNLOG_PREVIOUS_EXCEPTION					= "KeyStrokeRunLogPreviousException";
	public static final Data        DEFVAL_KEYSTROKE_RUNLOG_PREVIOUS_EXCEPTION_CLASSIC		= new Data(KeyEvent.VK_N, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_RUNLOG_PREVIOUS_EXCEPTION_SYSTEM			= DEFVAL_KEYSTROKE_RUNLOG_PREVIOUS_EXCEPTION_CLASSIC;

	public static final String		OPT_KEYSTROKE_RESULTLIST							= "KeyStrokeResultList";
	public static final Data        DEFVAL_KEYSTROKE_RESULTLIST_CLASSIC		= new Data(KeyEvent.VK_I, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_RESULTLIST_SYSTEM			= DEFVAL_KEYSTROKE_RESULTLIST_CLASSIC;

	public static final String		OPT_KEYSTROKE_DISABLESTEP							= "KeyStrokeDisableStep";
	public static final Data        DEFVAL_KEYSTROKE_DISABLESTEP_CLASSIC		= new Data(KeyEvent.VK_D, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_DISABLESTEP_SYSTEM			= DEFVAL_KEYSTROKE_DISABLESTEP_CLASSIC;

	public static final String		OPT_KEYSTROKE_REFRESH							= "KeyStrokeRefresh";
	public static final Data        DEFVAL_KEYSTROKE_REFRESH_CLASSIC			= new Data(KeyEvent.VK_F5, 0);
	public static final Data        DEFVAL_KEYSTROKE_REFRESH_SYSTEM				= DEFVAL_KEYSTROKE_REFRESH_CLASSIC;

	public static final String		OPT_KEYSTROKE_REFRESH_DEEP									= "KeyStrokeRefreshDeep";
	public static final Data        DEFVAL_KEYSTROKE_REFRESH_DEEP_CLASSIC						= new Data(KeyEvent.VK_F5, KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_REFRESH_DEEP_SYSTEM						= DEFVAL_KEYSTROKE_REFRESH_DEEP_CLASSIC;

	public static final String		OPT_KEYSTROKE_TERMINAL_PREVIOUS_CALL								= "KeyStrokeTerminalPreviousCall";
	public static final Data        DEFVAL_KEYSTROKE_TERMINAL_PREVIOUS_CALL_CLASSIC					= new Data(KeyEvent.VK_UP, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_TERMINAL_PREVIOUS_CALL_SYSTEM					= DEFVAL_KEYSTROKE_TERMINAL_PREVIOUS_CALL_CLASSIC;

	public static final String		OPT_KEYSTROKE_TERMINAL_NEXT_CALL								= "KeyStrokeTerminalNextCall";
	public static final Data        DEFVAL_KEYSTROKE_TERMINAL_NEXT_CALL_CLASSIC					= new Data(KeyEvent.VK_DOWN, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_TERMINAL_NEXT_CALL_SYSTEM					= DEFVAL_KEYSTROKE_TERMINAL_NEXT_CALL_CLASSIC;

	public static final String		OPT_KEYSTROKE_SHOW_TERMINAL							= "KeyStrokeShowTerminal";
	public static final Data        DEFVAL_KEYSTROKE_SHOW_TERMINAL_CLASSIC				= new Data(KeyEvent.VK_T, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_SHOW_TERMINAL_SYSTEM				= DEFVAL_KEYSTROKE_SHOW_TERMINAL_CLASSIC;

	public static final String		OPT_KEYSTROKE_ADD_BOOKMARK							= "KeyStrokeAddBookmark";
	public static final Data        DEFVAL_KEYSTROKE_ADD_BOOKMARK_CLASSIC					= new Data(KeyEvent.VK_D, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_ADD_BOOKMARK_SYSTEM					= DEFVAL_KEYSTROKE_ADD_BOOKMARK_CLASSIC;

	public static final String		OPT_KEYSTROKE_REMOVE							= "KeyStrokeRemove";
	public static final Data        DEFVAL_KEYSTROKE_REMOVE_CLASSIC					= new Data(KeyEvent.VK_DELETE, KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_REMOVE_SYSTEM					= DEFVAL_KEYSTROKE_REMOVE_CLASSIC;

	public static final String		OPT_KEYSTROKE_INSERT					= "KeyStrokeInsert";
	public static final Data        DEFVAL_KEYSTROKE_INSERT_CLASSIC					= new Data(KeyEvent.VK_INSERT, KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_INSERT_SYSTEM					= DEFVAL_KEYSTROKE_INSERT_CLASSIC;

	public static final String		OPT_KEYSTROKE_RENAME							= "KeyStrokeRename";
	public static final Data        DEFVAL_KEYSTROKE_RENAME_CLASSIC					= new Data(KeyEvent.VK_F2, 0);
	public static final Data        DEFVAL_KEYSTROKE_RENAME_SYSTEM					= DEFVAL_KEYSTROKE_RENAME_CLASSIC;

	public static final String		OPT_KEYSTROKE_FOCUS_STEP									= "KeyStrokeFocusStep";
	public static final Data        DEFVAL_KEYSTROKE_FOCUS_STEP_CLASSIC						= new Data(KeyEvent.VK_X, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
	public static final Data        DEFVAL_KEYSTROKE_FOCUS_STEP_SYSTEM						= DEFVAL_KEYSTROKE_FOCUS_STEP_CLASSIC;

	public static final String		OPT_KEYSTROKE_MULTIRESULT_REPLACE							= "KeyStrokeMultiresultReplace";
	public static final Data        DEFVAL_KEYSTROKE_MULTIRESULT_REPLACE_CLASSIC				= new Data(KeyEvent.VK_R, KeyEvent.CTRL_MASK);
	public static final Data        DEFVAL_KEYSTROKE_MULTIRESULT_REPLACE_SYSTEM				= DEFVAL_KEYSTROKE_MULTIRESULT_REPLACE_CLASSIC;

	public static final String		OPT_KEYSTROKE_COPY_PATH					= "KeyStrokeCopyPath";
	public static final Data		DEFVAL_KEYSTROKE_COPY_PATH_SYSTEM		= new Data(KeyEvent.VK_C, VK_MENU_MODIFIER | KeyEvent.SHIFT_MASK);
	/**
	 * Uses + instead of |; CTRL_MASK 2 + SHIFT_MASK 1 = 3, the same as 2 | 1 because the bits do
	 * not overlap.
	 */
	public static final Data		DEFVAL_KEYSTROKE_COPY_PATH_CLASSIC		= new Data(KeyEvent.VK_C, KeyEvent.CTRL_MASK + KeyEvent.SHIFT_MASK);

	public static final String		OPT_KEYSTROKE_GOTO_PATH					= "KeyStrokeGotoPath";
	public static final Data		DEFVAL_KEYSTROKE_GOTO_PATH_SYSTEM		= new Data(KeyEvent.VK_V, VK_MENU_MODIFIER | KeyEvent.SHIFT_MASK);
	public static final Data		DEFVAL_KEYSTROKE_GOTO_PATH_CLASSIC		= new Data(KeyEvent.VK_V, KeyEvent.CTRL_MASK + KeyEvent.SHIFT_MASK);
	
	public static final String		OPT_KEYSTROKE_RESTORE_PARAMETERS				= "KeyStrokeRestoreParameters";
	/**
	 * No default keystroke in either family.
	 */
	public static final  Data DEFVAL_KEYSTROKE_RESTORE_PARAMETERS_CLASSIC =  null;
	public static final Data DEFVAL_KEYSTROKE_RESTORE_PARAMETERS_SYSTEM  = null;
	
    /**
     * Class-wide logger. Its public level field is tested before each call so that message strings
     * are built only when they will be printed; level 7 traces setValue and setConfigurableValue,
     * and level 8 adds their argument.
     */
    private static final Logger			logger					= new Logger("de.selsaren.lib.option.KeyOption");
    
    /**
     * The data inside the option of type {@link KeyOption}.
     */
    public static class Data implements Cloneable, Serializable {

        /**
         * Public and mutable. keyCode is a KeyEvent VK_ code, and modifiers holds InputEvent mask
         * bits such as SHIFT_MASK 1 and CTRL_MASK 2, combined bitwise.
         */
        public int keyCode, modifiers;

        /**
         * Character of the key, or KeyEvent.CHAR_UNDEFINED (0xFFFF) when built by the two-argument
         * constructor. It takes part in equals, hashCode and the configurable text but is dropped
         * when a KeyStroke is built.
         */
        public char keyChar;

        /**
         * Construct a new <code>Data</code> instance.
         */
        public Data(int keyCode, char keyChar, int modifiers) {
            // Stores the three parts as given, without any range check.
            this.keyCode = keyCode;
            this.keyChar = keyChar;
            this.modifiers = modifiers;
        }

        /**
         * Construct a new <code>Data</code> instance.
         */
        public Data(int keyCode, int modifiers) {
            this.keyCode = keyCode;
            // A code-only binding has no known character, so the AWT undefined-character marker is
            // stored rather than 0; isUndefined and equals rely on that marker.
            this.keyChar = KeyEvent.CHAR_UNDEFINED;
            this.modifiers = modifiers;
        }

        /**
         * Whether this holds no key: no key code and no character.
         */
        public boolean isUndefined() {
            // Modifiers are ignored, so Data(0, CTRL_MASK) also counts as undefined, while Data(0,
            // 'a', 0) does not because it has a character.
            return keyCode == 0 && keyChar == KeyEvent.CHAR_UNDEFINED;
        }

        @Override
		public Object clone() {
            try {
                // Shallow copy through Object.clone. Every field is a primitive, so the copy
                // shares nothing with the original, and because Data implements Cloneable the
                // catch branch cannot be reached.
                return super.clone();
            } catch (CloneNotSupportedException ex) {
                return null;
            }
        }

        @Override
		public int hashCode() {
            // Packs the fields into one int; keyChar fills bits 8 to 23, and key codes of 256 or
            // more overlap it, so distinct values may collide while equal values always hash
            // alike. For example, Data(VK_ENTER, CTRL_MASK) gives (2 << 24) + (0xFFFF << 8) + 10 =
            // 33554432 + 16776960 + 10 = 50331402.
            return (modifiers << 24) + (keyChar << 8) + keyCode;
        }

        @Override
		public boolean equals(Object obj) {
            // instanceof is false for null, so equals(null) returns false; a subclass instance
            // with equal fields also counts as equal.
            if (! (obj instanceof Data)) {
                return false;
            }
            Data other = (Data)obj;
            // All three fields must match, so Data(VK_ENTER, CTRL_MASK) and a Data with keyChar
            // '\n' and the same code and mask are not equal, even though getKeyStroke would give
            // the same stroke for both.
            return other.keyCode == keyCode && other.keyChar == keyChar && other.modifiers == modifiers;
        }

        @Override
		public String toString() {
            // keyChar is printed as its int value, e.g. [keyCode=10,keyChar=65535,modifiers=2] for
            // Ctrl+Enter without a character, after Object's class name and hex hash code.
            return super.toString() + "[" + "keyCode=" + keyCode + ",keyChar=" + (int)keyChar + ",modifiers=" + modifiers + "]";
        }

    } // Data

	/**
	 * Construct a new <code>KeyOption</code> instance with a <code>Data</code> value.
	 *
	 * @param def the default value.
	 */
    public KeyOption(String name, Data def) {
		super(name, def);
    }

	/**
	 * Construct a new <code>KeyOption</code> instance with a <code>Data</code> value built from
	 * the given key code, character and modifiers.
	 */
    public KeyOption(String section, int keyCode, char keyChar, int modifiers) {
		// Builds a fresh Data from the three parts and chains to the Data constructor, so the
		// section argument becomes the option name.
		this(section, new Data(keyCode, keyChar, modifiers));
    }

    /**
     * This class works only if the super class does. Thus, the equals test is delegated to the super class. The same is true of hash codes.
     */
	@Override
	public boolean equals(Object obj) {
		// Anything that is not a KeyOption is rejected before Option's comparison runs; hashCode
		// is not overridden here.
		return obj instanceof KeyOption && super.equals(obj);
	}

	/**
	 * Checks the value to be a {@link Data}.
	 *
	 * @throws IllegalArgumentException if not.
	 */
	@Override
	public void setValue(Object value) throws IllegalArgumentException {
        // The level test keeps the message from being built when tracing is off; at level 7 only
        // the method name is logged, and at 8 or more the value is logged too.
        if (logger.level >= 7) {
            logger.log(7, "setValue(Object)", logger.level < 8 ? "" : "value: " + value);
        }
		// null passes this check and clears the value; any other non-Data object, for example an
		// Integer modifier mask, is refused before the superclass sees it.
		if (value != null && !(value instanceof Data)) {
			throw new IllegalArgumentException("Value is not a Data: " + value);
		}
		super.setValue(value);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The configurable value is returned as a string containing the key code, character value and modifiers, separated by commas, e.g.
	 * <p>
	 * <code>10,13,0</code>
	 * </p>
	 */
	@Override
	public String getConfigurableValue() {
		// instanceof also rules out an unset (null) value.
		if (getValue() instanceof Data) {
			Data data = (Data)getValue();
			// Writes keyCode, keyChar as a number and modifiers, e.g. Data(VK_ENTER, CTRL_MASK)
			// gives 10,65535,2, which setConfigurableValue parses back into an equal Data.
			return "" + data.keyCode + "," + (int)data.keyChar + "," + data.modifiers;
		}
		// An unset value becomes the empty string, which setConfigurableValue maps back to null.
		return "";
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The configurable value is a string containing the key code, character value and modifiers, separated by commas. See {@link #getConfigurableValue()}.
	 * </p>
	 */
	@Override
	public void setConfigurableValue(String value) {
        if (logger.level >= 7) {
            // Same gating as in setValue, using the builder form of the logger; the value is
            // appended only at level 8 or more.
            Logger.Builder builder = logger.build("setConfigurableValue(String)");
            (logger.level < 8 ? builder : builder.add("value: ").add(value)).log(7);
        }

		// The literal UNUSED leaves the current value untouched.
		if ("UNUSED".equals(value)) {
			;
		} else if (value.equals("")) {
			// An empty string clears the value through setValue(null).
			setValue(null);
		} else {
			// Finds the first two commas; for 10,65535,2 comma1 is 2 and comma2 is 8. With no
			// comma at all, the second search starts at index 0 and also finds none.
			int comma1 = value.indexOf(',');
			int comma2 = value.indexOf(',', comma1 + 1);
			// With fewer than two commas the text is logged at level 1, the value is left
			// unchanged and no exception reaches the caller.
			if (comma1 < 0 || comma2 < 0) {
                if (logger.level >= 1) {
                    logger.log(1, "setConfigurableValue(String)", "Bad value: " + value);
                }
			} else try {
				// Everything after the second comma is parsed as the modifier mask, so an extra
				// field such as 10,65535,2,7 makes parseInt fail on 2,7.
				int keyCode = Integer.parseInt(value.substring(0, comma1));
				// The parsed int is narrowed to char, keeping only its low 16 bits: 65535 stays
				// 65535, -1 also becomes 65535, and 65546 becomes 10.
				char keyChar = (char)Integer.parseInt(value.substring(comma1 + 1, comma2));
				int modifiers = Integer.parseInt(value.substring(comma2 + 1));
				// Goes through setValue, so the same type check and trace logging apply.
				setValue(new Data(keyCode, keyChar, modifiers));
			} catch (NumberFormatException ex) {
                // A non-numeric field ends up here: the exception is logged and the previous value
                // stays in place.
                logger.log("setConfigurableValue(String)", ex);
			}

		}
	}

	/**
	 * Return the keystroke corresponding to the code and modifiers held in the {@link Data} value. If no value is set, returns null.
	 * @return
	 *  key stroke
	 */
	public KeyStroke getKeyStroke() {
		// Stays null when no Data value is set.
		KeyStroke keyStroke = null;
		if (getValue() instanceof Data) {
			Data data = (Data)getValue();
			// Only key code and modifiers are used and keyChar is dropped;
			// KeyStroke.getKeyStroke(int, int) returns a key-pressed stroke, so Data(VK_ENTER,
			// CTRL_MASK) yields pressing Ctrl+Enter.
			keyStroke = KeyStroke.getKeyStroke(data.keyCode, data.modifiers);
		}
		return keyStroke;
	}

	/**
	 * Return the keystroke as string like "ctrl-tab" or "F2" corresponding to the code and modifiers held in the {@link Data} value. See getKeyText() and getKeyModifiersText()<br>
	 * If no value is set, return an empty string.
	 * @return
	 *  string.
	 */
	public String getKeyStrokeAsString() {
		String keystroke = "";
		if ( getValue() instanceof Data ) {
			Data data = (Data)getValue();
			// Both texts come from AWT and depend on platform and locale; for Ctrl+Enter they are
			// typically Ctrl and Enter, joined below as Ctrl-Enter.
			final String keyText = KeyEvent.getKeyText(data.keyCode);
			final String modText = KeyEvent.getKeyModifiersText(data.modifiers);
			// With no modifiers the modifier part and dash are skipped, so a bare F2 prints as F2
			// rather than -F2.
			if( data.modifiers != 0 ) {
				keystroke = modText+"-"+keyText;
			}else {
				keystroke = keyText;
			}
		}
		// Empty when no Data value is set.
		return keystroke;
	}

	/**
	 * Returns a keystroke as string like "ctrl-tab" or "F2" corresponding to the {@link KeyStroke} instance ks.
	 * See getKeyText() and getKeyModifiersText()<br>
	 * If ks is null, return an empty string.
	 * */
	public static String getKeyStrokeAsString( KeyStroke ks ) {
		// Same rendering as the instance method, but for any KeyStroke, including those from
		// getKeyStroke or getKeyStrokeForResource.
		String keystroke = "";
		if ( ks != null ) {
			final String keyText = KeyEvent.getKeyText(ks.getKeyCode());
			final String modText = KeyEvent.getKeyModifiersText(ks.getModifiers());
			// The dash is added only when the stroke has modifier bits set.
			if( ks.getModifiers() != 0 ) {
				keystroke = modText+"-"+keyText;
			}else {
				keystroke = keyText;
			}
		}
		return keystroke;
	}

	/**
	 * Looks up the keystroke for the resource specified by the parameter resource in the option
	 * resources and returns it as KeyStroke object.
	 * If no key option is found for it, the default given as "keyCode,modifiers" is used.
	 * */
	public static KeyStroke getKeyStrokeForResource(String resource ) {
		// Returned as null when neither lookup yields a stroke.
		KeyStroke ks = null;
        try {
            // first look up the key option data registered for the resource
        	Data data = (Data)getResources().getObject( getResources().getString( resource+".keystrokeoption"));
            // The string stored under resource + ".keystrokeoption" is used as the key for
            // getObject, and that object is cast to Data. A null object leaves ks null without
            // trying the default.
            if( data != null ) {
            	ks = KeyStroke.getKeyStroke(data.keyCode, data.modifiers);
            }
        }catch(MissingResourceException ex) {
        	// A missing key in either step of the first lookup lands here; it is logged only at
        	// level 9, then the default is tried.
        	if ( logger.level >= 9 ) {
        		 logger.log(9, "getKeyStrokeForResource(String)", ex);
        	}
            // otherwise fall back to the default keystroke of the resource
        	try {
				// The default is read as keyCode,modifiers; e.g. 10,2 gives VK_ENTER with
				// CTRL_MASK, i.e. Ctrl+Enter. Terms past the second are ignored.
				String[] terms = getResources().getString( resource+".keystroke.default").split(",");
				ks = KeyStroke.getKeyStroke( Integer.parseInt(terms[0]), Integer.parseInt(terms[1]) );
			} catch (Exception keyex) {
	            // Any failure in the fallback, whether a missing default, a non-number or fewer
	            // than two terms, is caught and logged at level 5, and ks stays null.
	            if ( logger.level >= 5 ) {
	           	 logger.log(5, "getKeyStrokeForResource(String)", keyex);
	           }
			}
        }
        return ks;
	}

}
