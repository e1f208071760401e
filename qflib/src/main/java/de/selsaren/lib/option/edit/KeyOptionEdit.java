/*
 * Edits a hotkey option: a Swing panel holding an optional caption label and a focusable KeyLabel
 * that records the last key pressed while it has focus. keyPressed stores the key code, character
 * and modifiers in this edit's fields, redraws the label text and notifies change listeners, and
 * getHotkey packs those three fields into a KeyOption.Data. checkValue validates that data and
 * registers it in the shared KeyOptionsState as potentially in use; readValue then writes it into
 * the option and moves it to the in-use set. Static helpers turn key options, strokes and resource
 * entries into KeyStrokes or display text.
 */
package de.selsaren.lib.option.edit;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.KeyOption;
import de.selsaren.lib.option.KeyOptionsState;
import de.selsaren.lib.option.Option;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lombok.NonNull;

/**
 * An OptionEdit for a KeyOption (i.e.
 * hotkey).
 *
 */
public class KeyOptionEdit extends OptionEdit implements KeyListener {

    private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.edit.KeyOptionEdit");

    /**
     * Drawn as a 2-pixel line around the key label while it has focus; COLOR_DEFAULT_BORDER is the
     * 1-pixel line otherwise, unless the look and feel supplies both borders.
     */
    private static final Color COLOR_FOCUS_BORDER = new Color(82, 92, 102);

    private static final Color COLOR_DEFAULT_BORDER = new Color(150, 150, 150);

    protected KeyLabel key;

    protected JLabel label;

    /**
     * Text placed before the key text inside the key label; it stays non-empty only when the
     * "internal" setting is true.
     */
    protected String ilabel;

    /**
     * A keyCode of 0 together with keyChar CHAR_UNDEFINED means no key is recorded; isModified and
     * KeyLabel.setValues both rely on this pair.
     */
    protected int keyCode;

    protected char keyChar = KeyEvent.CHAR_UNDEFINED;

    /**
     * Holds the InputEvent mask from KeyEvent.getModifiers, which is what getKeyModifiersText and
     * KeyStroke.getKeyStroke receive later.
     */
    protected int modifiers;

    /**
     * Guarded by this object's lock in addChangeListener, removeChangeListener and fireChanged.
     */
    protected Vector listeners = new Vector();

    @Override
    public void init() {

        // Read before the components are built so that setEnabled, called at the end, can force
        // the edit off.
        setLayout(new BorderLayout());

        // label
        disabled = getBoolean("disabled", false);
        ilabel = getString("label", "");
        label = new OptionJLabel(ilabel);
        if (ilabel.length() > 0) {
            // The trailing space separates the caption from the key text, e.g. "Save " followed by
            // "Ctrl-S" when the caption is shown inside the key label.
            ilabel = ilabel + " ";
        }

        label.setName("Label-" + option.getName());

        String mnemonic = getString("mnemonic", null);
        if (mnemonic != null && mnemonic.length() > 0) {
            // Only the first character of the mnemonic setting is used.
            label.setDisplayedMnemonic(mnemonic.charAt(0));
        }

        final boolean internal = getBoolean("internal", false);
        // show the separate label unless the text is shown inside the key label
        if (!internal) {
            add(label, BorderLayout.NORTH);
            // With the caption shown as its own label, the key label gets no prefix.
            ilabel = "";
        }

        // key label
        key = new KeyLabel(getBoolean("capturetab", false));

        key.setName("Key-" + option.getName());
        if (internal) {
            if (mnemonic != null && mnemonic.length() > 0) {
                key.setDisplayedMnemonic(mnemonic.charAt(0));
            }
            // The key label is its own labelFor target here, so the mnemonic focuses it directly;
            // KeyLabel.paramString has to cope with this self reference.
            key.setLabelFor(key);
        } else {
            // forward any mnemonics to the key label
            label.setLabelFor(key);
        }

        key.setForeground(UIManager.getColor("textText"));
        key.addKeyListener(this);
        add(key, BorderLayout.CENTER);

        // values
        if (option.getValue() instanceof KeyOption.Data) {
            // fill
            KeyOption.Data data = (KeyOption.Data) option.getValue();

            // If the option holds no Data, the fields keep their initial "nothing recorded" values
            // of 0, CHAR_UNDEFINED and 0.
            keyCode = data.keyCode;
            keyChar = data.keyChar;
            modifiers = data.modifiers;
        }

        key.setValues(ilabel, keyCode, keyChar, modifiers);
        if (disabled) {
            setEnabled(false);
        }
    }

    @Override
    public void updateUI() {
        // Swing can call updateUI while the superclass is still being constructed, before init has
        // created the key label, hence the null check below.
        if (logger.level >= 7) {
            logger.lvlBuild(7, "updateUI()", 230).log();
        }
        super.updateUI();
        if (key != null) {
            // A null background lets the look and feel install its own default in key.updateUI;
            // that default is kept as the colour dehighlight restores.
            key.setBackground(null);
            key.updateUI();
            origBackgroundColor = key.getBackground();
        }
    }

    @Override
    public boolean isModified() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "isModified()", 252).log();
        }

        if (logger.level >= 9) {
            logger.lvlBuild(9, "isModified()", 254).add("keyCode", keyCode).log();
        }
        if (logger.level >= 9) {
            logger.lvlBuild(9, "isModified()", 255).add("keyChar", (int) keyChar).log();
        }
        if (logger.level >= 9) {
            logger.lvlBuild(9, "isModified()", 256).add("option.getValue()", option.getValue())
                    .log();
        }

        // was cleared
        boolean ret = keyCode == 0 && keyChar == KeyEvent.CHAR_UNDEFINED && option.getValue() != null;

        // Case two, a key is recorded and differs from the stored value by equals; && binds
        // tighter than ||, so with nothing recorded and a null option value the result stays
        // false.
        ret = ret || (keyCode != 0 || keyChar != KeyEvent.CHAR_UNDEFINED) && !getHotkey().equals(option.getValue());

        if (logger.level >= 9) {
            logger.lvlBuild(9, "isModified()", 260).add("ret", ret).log();
        }
        return ret;
    }

    /**
     * returns the built hotkey
     **/
    @NonNull
    public KeyOption.Data getHotkey() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "getHotkey()", 268).log();
        }
        // A new Data is built on every call, so callers never share the edit's state.
        return new KeyOption.Data(keyCode, keyChar, modifiers);
    }

    @Override
    public boolean checkValue() {
        KeyOption.Data data = getHotkey();

        // On failure the key label takes the focus so the user can record another key, and nothing
        // is registered.
        if (!option.checkValue(this, data)) {
            key.requestFocus();
            return false;
        }

        if (!data.isUndefined()) {
            // register
            KeyOptionsState state = KeyOptionsState.instance();
            KeyOption hotkey = new KeyOption(option.getName(), data);
            // remove current planned usage of hotkey if registered
            state.removeHotkeyFromPotentiallyInUse(option.getName());
            state.addHotkeyToPotentiallyInUse(hotkey);
        }

        // Reached only after validation passes, clearing any highlight an earlier failed check may
        // have left.
        dehighlight();
        return true;
    }

    @Override
    public void readValue() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "readValue()", 309).log();
        }
        // register
        KeyOptionsState state = KeyOptionsState.instance();

        // remove old entry if it exists
        Object object = option.getValue();
        // The old entry must be removed using the previous value, before setValue overwrites it.
        if (object instanceof KeyOption.Data) {
            state.removeHotkeyFromInUse(new KeyOption(option.getName(), (KeyOption.Data) object));
        }

        KeyOption.Data data = getHotkey();
        option.setValue(data);

        // add new entry
        KeyOption newOption = new KeyOption(option.getName(), data);

        state.addHotkeyToInUse(newOption);

        // reset all options planned to be used
        state.resetHotkeysPotentiallyInUse();
    }

    /**
     * Switches the edit to the given option and shows its value.
     */
    @Override
    public void update(Option option) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "update(Option)", 332).addDetail("option", option).log();
        }

        // change the state of the edit
        this.option = option;
        // A value that is not Data resets the fields to "nothing recorded", so no key from the
        // previous option is carried over.
        if (option.getValue() instanceof KeyOption.Data) {
            // fill
            KeyOption.Data data = (KeyOption.Data) option.getValue();
            keyCode = data.keyCode;
            keyChar = data.keyChar;
            modifiers = data.modifiers;
        } else {
            keyCode = 0;
            keyChar = KeyEvent.CHAR_UNDEFINED;
            modifiers = 0;
        }
        key.setValues(ilabel, keyCode, keyChar, modifiers);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The "disabled" setting read in init overrides any caller, keeping the edit off for good.
        if (disabled) {
            enabled = false;
        }
        // Only the key label is switched; isEnabled reads its state back, so the two stay
        // consistent.
        key.setEnabled(enabled);
        if (enabled) {
            label.setForeground(UIManager.getColor("textText"));
        } else {
            label.setForeground(UIManager.getColor("textInactiveText"));
        }
    }

    @Override
    public boolean isEnabled() {
        return key.isEnabled();
    }

    @Override
    public void requestFocus() {
        key.requestFocus();
    }

    /*****************************************
     * Add a change listener for this editor.
     * @param listener The ChangeListener to be added.
     *****************************************/
    public synchronized void addChangeListener(ChangeListener listener) {
        // Removing first keeps each listener registered once; adding it again moves it to the end
        // of the notification order.
        listeners.removeElement(listener);
        listeners.addElement(listener);
    }

    /*******************************************************
     * Remove a listener for this editor.
     * @param listener The ChangeListener to be removed.
     *******************************************************/
    public synchronized void removeChangeListener(ChangeListener listener) {
        listeners.removeElement(listener);
    }

    protected void fireChanged() {
        Vector list;
        synchronized (this) {
            if (listeners.isEmpty()) {
                return;
            }
            // Listeners are called on a copy and outside the lock, so a listener may add or remove
            // listeners during notification without disturbing the loop; with no listeners no
            // event is created.
            list = (Vector) listeners.clone();
        }
        ChangeEvent e = new ChangeEvent(this);
        for (int i = 0; i < list.size(); i++) {
            ((ChangeListener) list.elementAt(i)).stateChanged(e);
        }
    }

    public int getKeyCode() {
        return keyCode;
    }

    public char getKeyChar() {
        return keyChar;
    }

    public int getModifiers() {
        return modifiers;
    }

    public static KeyStroke getKeyStroke(KeyOption option) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "getKeyStroke(KeyOption)", 512).addDetail("option", option).log();
        }

        // Returns null for a null option or for a value that is not Data.
        if (option != null && option.getValue() instanceof KeyOption.Data) {
            return getKeyStrokeForData((KeyOption.Data) option.getValue());
        }
        return null;
    }

    public static String getKeyStrokeAsString(KeyOption option) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "getKeyStrokeAsString(KeyOption)", 525).addDetail("option", option)
                    .log();
        }

        String ks = "";
        if (option != null && option.getValue() instanceof KeyOption.Data) {
            KeyOption.Data data = (KeyOption.Data) option.getValue();
            String keytext = KeyEvent.getKeyText(data.keyCode);
            String modtext = KeyEvent.getKeyModifiersText(data.modifiers);
            // With modifiers, the text reads like "Ctrl-S"; with none, only the key name; an
            // option without Data gives an empty string.
            if (data.modifiers != 0) {
                ks = modtext + "-" + keytext;
            } else {
                ks = keytext;
            }
        }
        return ks;
    }

    public static String getKeyStrokeAsString(KeyStroke stroke) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "getKeyStrokeAsString(KeyStroke)", 544).addDetail("keystroke", stroke)
                    .log();
        }

        String ks = "";
        if (stroke != null) {
            String keytext = KeyEvent.getKeyText(stroke.getKeyCode());
            String modtext = KeyEvent.getKeyModifiersText(stroke.getModifiers());
            // Same layout as the KeyOption variant: modifier text, a dash, then the key name; a
            // null stroke gives an empty string.
            if (stroke.getModifiers() != 0) {
                ks = modtext + "-" + keytext;
            } else {
                ks = keytext;
            }
        }
        return ks;
    }

    public static KeyStroke getKeyStrokeForResource(String res) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "getKeyStrokeForResource(String)", 562).addDetail("resource", res)
                    .log();
        }

        KeyStroke ks = null;

        // allow for specific key options
        try {
            // The first lookup yields the name of a second resource, whose object is the Data to
            // use; a missing entry at either step throws MissingResourceException and leads to the
            // fallback.
            KeyOption.Data data = (KeyOption.Data) Option.getResources()
                    .getObject(Option.getResources().getString(res + ".keystrokeoption"));
            if (data != null) {
                ks = getKeyStrokeForData(data);
            }
        } catch (MissingResourceException ex) {
            if (logger.level >= 9) {
                logger.lvlBuild(9, "getKeyStrokeForResource(String)", 572).add("ex", ex).log();
            }
            try {
                // The fallback entry holds "keyCode,modifiers", e.g. "65,0" gives
                // KeyStroke.getKeyStroke(65, 0); a missing entry, fewer than two parts or a
                // non-number is caught below and leaves the result null.
                String code = Option.getResources().getString(res + ".keystroke.default");
                String[] codes = code.split(",");
                ks = KeyStroke.getKeyStroke(Integer.parseInt(codes[0]), Integer.parseInt(codes[1]));
            } catch (Exception ex2) {
                if (logger.level >= 5) {
                    logger.lvlBuild(5, "getKeyStrokeForResource(String)", 578).add("ex2", ex2)
                            .log();
                }
            }
        }
        return ks;
    }

    public static KeyStroke getKeyStrokeForData(KeyOption.Data data) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "getKeyStrokeForData(Data)", 587).addDetail("data", data).log();
        }

        // Only keyCode and modifiers go into the stroke; keyChar is not used.
        return KeyStroke.getKeyStroke(data.keyCode, data.modifiers);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "keyPressed(KeyEvent)", 606).addDetail("e", e).log();
        }

        // Each accepted press overwrites the previous one, so the last key pressed wins; a
        // modifier pressed on its own is recorded too, e.g. Shift alone gives the text "Shift-".
        if (key.isEnabled() && e.getKeyCode() != KeyEvent.VK_UNDEFINED) {
            keyCode = e.getKeyCode();
            keyChar = e.getKeyChar();
            modifiers = e.getModifiers();

            // Consuming the event stops the recorded key from also acting on other components or
            // key bindings.
            e.consume();
            key.setValues(ilabel, keyCode, keyChar, modifiers);

            fireChanged();
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "keyTyped(KeyEvent)", 627).addDetail("e", e).log();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "keyReleased(KeyEvent)", 640).addDetail("e", e).log();
        }
    }

    @Override
    public void dehighlight() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "dehighlight()", 648).log();
        }
        if (key != null && origBackgroundColor != null) {
            key.setBackground(origBackgroundColor);
            key.repaint();
        }
    }

    @Override
    public void highlight(int row, int col) {
        if (logger.level >= 7)
            logger.lvlBuild(7, "highlight(int,int)", 650).addDetail("start", row).addDetail("end", col).log();
        // The colour is captured only on the first highlight, so a second highlight does not save
        // the highlight colour as the original.
        if (origBackgroundColor == null) {
            origBackgroundColor = key.getBackground();
        }
        key.setBackground(getHighlightingColorNonTransparent());
        // A JLabel is not opaque by default and would not paint the highlight background
        // otherwise.
        key.setOpaque(true);
    }

    @Override
    public void highlight(int start, int end, int highlightType) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "highlight(int,int,int)", 659).addDetail("start", start)
                    .addDetail("end", end).addDetail("highlightType", highlightType).log();
        }
        // dehighlight restores this, unless updateUI took it before
        if (origBackgroundColor == null) {
            origBackgroundColor = key.getBackground();
        }
        key.setBackground(getHighlightingColorNonTransparent(highlightType));
        key.setOpaque(true);
    }

    public void requestKeyFocus() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "requestKeyFocus()", 667).log();
        }
        key.requestFocus();
    }

    public KeyLabel getKey() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "getKey()", 132).log();
        }
        return key;
    }

    /**
     * Label showing the recorded key stroke.
     */
    protected static class KeyLabel extends JLabel implements FocusListener {

        /**
         * Shared by all instances; with capturetab set, plain Tab reaches keyPressed and can be
         * recorded as a hotkey.
         */
        private static Set<KeyStroke> focusKeys = new HashSet<>();

        static {
            // when plain tab is captured, ctrl+tab moves the focus on
            focusKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_DOWN_MASK));
        }

        private Border focus = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(COLOR_FOCUS_BORDER, 2),
                BorderFactory.createEmptyBorder(2, 2, 2, 2));

        private Border noFocus = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(COLOR_DEFAULT_BORDER, 1),
                BorderFactory.createEmptyBorder(3, 3, 3, 3));

        private boolean captureTab;

        public KeyLabel(boolean captureTab) {
            if (logger.level >= 7) {
                logger.lvlBuild(7, "KeyLabel.KeyLabel(boolean)", 730).addDetail("captureTab",
                        captureTab).log();
            }
            this.captureTab = captureTab;
            if (captureTab) {
                // override the focus traversal keys
                setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, focusKeys);
            }

            // init borders
            if (UIManager.getBorder("KeyOptionEdit.focusBorder") != null
                    && UIManager.getBorder("KeyOptionEdit.border") != null) {
                // Look and feel borders are used only when both are defined, so focus and noFocus
                // always come from the same source.
                noFocus = UIManager.getBorder("KeyOptionEdit.border");
                focus = UIManager.getBorder("KeyOptionEdit.focusBorder");
            }
            setRequestFocusEnabled(true);
            setBorder(noFocus);
            setText("X");
            // Fixing the preferred size at that of the single "X" keeps the layout from resizing
            // as the recorded key text changes.
            setPreferredSize(getPreferredSize());
            addFocusListener(this);
            addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    // Clicking the label gives it focus so the next key press is recorded.
                    requestFocus();
                }

            });
        }

        @Override
        public void updateUI() {
            if (logger.level >= 7) {
                logger.lvlBuild(7, "KeyLabel.updateUI()", 761).log();
            }
            super.updateUI();

            // init borders
            if (UIManager.getBorder("KeyOptionEdit.focusBorder") != null
                    && UIManager.getBorder("KeyOptionEdit.border") != null) {
                noFocus = UIManager.getBorder("KeyOptionEdit.border");
                focus = UIManager.getBorder("KeyOptionEdit.focusBorder");
                // The border is reset only when the new look and feel supplies its own; otherwise
                // the current border stays.
                setBorder(noFocus);
            }
        }

        /**
         * The label takes part in focus traversal only while it is enabled.
         * 
         * @see javax.swing.JComponent#isFocusTraversable()
         */
        @Override
        public boolean isFocusTraversable() {
            return isEnabled();
        }

        public void setValues(String prefix, int keyCode, char keyChar, int modifiers) {
            if (logger.level >= 7) {
                logger.lvlBuild(7, "KeyLabel.setValues(String,int,char,int)", 795)
                        .addDetail("prefix", prefix).addDetail("keyCode", keyCode).addDetail("keyChar", keyChar)
                        .addDetail("modifiers", modifiers).log();
            }
            StringBuilder str = new StringBuilder(prefix);

            if (modifiers != 0) {
                str.append(KeyEvent.getKeyModifiersText(modifiers));
                str.append('-');
            }

            // A code of 0 or a lone modifier key adds no key name, since any modifier text was
            // already added above; with code 0 the typed character is shown instead if one exists.
            if (keyCode == 0 || keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_CONTROL
                    || keyCode == KeyEvent.VK_ALT || keyCode == KeyEvent.VK_META) {
                if (keyCode == 0 && keyChar != KeyEvent.CHAR_UNDEFINED) {
                    str.append(keyChar);
                }
            } else {
                str.append(KeyEvent.getKeyText(keyCode));
            }

            setText(str.toString());
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
         */
        @Override
        public void focusGained(FocusEvent e) {
            // A disabled label keeps the plain border even while focused.
            setBorder(isEnabled() ? focus : noFocus);
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
         */
        @Override
        public void focusLost(FocusEvent e) {
            setBorder(noFocus);
        }

        /**
         * Hides a self reference in labelFor while building the string.
         */
        @Override
        public String paramString() {
            Component savedLabelFor = labelFor;

            if (savedLabelFor == this) {
                // JLabel.paramString includes labelFor's toString, which for a self reference
                // would call back into this method without end.
                labelFor = null;
            }
            String result = super.paramString();
            // The saved reference is put back so labelFor behaves as before once the string is
            // built.
            labelFor = savedLabelFor;

            return result;
        }

    }
}
