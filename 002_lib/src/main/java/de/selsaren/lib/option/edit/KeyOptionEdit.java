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
import java.awt.event.InputEvent;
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
    /**
     * Tracing guard calls pass fixed numbers to lvlBuild; they are emitted only when the logger
     * level reaches 7 or 9.
     */
    private static final QFLogger logger=new QFLogger("de.selsaren.lib.option.edit.KeyOptionEdit");

    private static final Color COLOR_FOCUS_BORDER=new Color(82,92,102);
    private static final Color COLOR_DEFAULT_BORDER=new Color(150,150,150);

    protected JLabel label;
    protected Color origBackgroundColor;
    protected String ilabel;
    protected KeyLabel key;
    /**
     * keyCode 0 together with keyChar CHAR_UNDEFINED means no hotkey; isModified and
     * KeyLabel.setValues both test for this pair.
     */
    protected int keyCode;
    protected char keyChar = KeyEvent.CHAR_UNDEFINED;
    protected int modifiers;
    protected Vector listeners=new Vector();

    public void init() {
        setLayout(new BorderLayout());
        ilabel=getString("label","");
        label=new JLabel(ilabel);
        // The trailing space lets ilabel act as a text prefix inside the key label, for example
        // "Hotkey Ctrl-F5".
        if (ilabel.length()>0) {
            ilabel=ilabel+" ";
        }

        label.setName("Label-"+option.getName());
        String mnemonic=getString("mnemonic",null);
        if (mnemonic!=null&&mnemonic.length()>0) {
            label.setDisplayedMnemonic(mnemonic.charAt(0));
        }
        disabled=getBoolean("disabled",false);
        label.setForeground(UIManager.getColor(disabled?"textInactiveText":"textText"));

        // In internal mode the caption is drawn inside the key label with the mnemonic on it;
        // otherwise a separate label sits on top and ilabel is cleared so the caption is not shown
        // twice.
        boolean internal=getBoolean("internal",false);
        if (!internal) {
            add(label,BorderLayout.NORTH);
            ilabel="";
        }
        key=new KeyLabel(getBoolean("capturetab",false));
        key.setName("Key-"+option.getName());
        if (internal) {
            if (mnemonic!=null&&mnemonic.length()>0) {
                key.setDisplayedMnemonic(mnemonic.charAt(0));
            }
            key.setLabelFor(key);
        } else {
            label.setLabelFor(key);
        }
        key.setForeground(UIManager.getColor("textText"));
        key.addKeyListener(this);
        add(key,BorderLayout.CENTER);

        // A value that is not KeyOption.Data leaves the no-hotkey defaults in place.
        if (option.getValue() instanceof KeyOption.Data) {
            KeyOption.Data value=(KeyOption.Data)option.getValue();
            keyCode=value.keyCode;
            keyChar=value.keyChar;
            modifiers=value.modifiers;
        }
        key.setValues(ilabel,keyCode,keyChar,modifiers);
        if (disabled) {
            setEnabled(false);
        }
    }

    public boolean isModified() {
    	if (logger.level>=7)
    		logger.lvlBuild(7,"isModified()",243).log();
    	if (logger.level>=9)
    		logger.lvlBuild(9,"isModified()",245).add("keyCode",keyCode).log();
    	if (logger.level>=9)
    		logger.lvlBuild(9,"isModified()",246).add("keyChar",(int)keyChar).log();
    	if (logger.level>=9)
    		logger.lvlBuild(9,"isModified()",247).add("option.getValue()",option.getValue()).log();
        boolean ret;
    	// Clearing a stored hotkey counts as a change, and so does a defined hotkey that differs
    	// from the stored value; an empty editor over a null value does not.
    	if ((keyCode==0)&&(keyChar==KeyEvent.CHAR_UNDEFINED)&&(option.getValue()!=null)) {
    		ret=true;
    	} else if (((keyCode!=0)||(keyChar!=KeyEvent.CHAR_UNDEFINED))&&!getHotkey().equals(option.getValue())) {
    		ret=true;
    	} else {
    		ret=false;
    	}
    	if (logger.level>=9)
    		logger.lvlBuild(9,"isModified()",251).add("ret",ret).log();
    	return ret;
    }

    @NonNull
    public KeyOption.Data getHotkey() {
    	if (logger.level>=7)
    		logger.lvlBuild(7,"getHotkey()",259).log();
        // A new Data is built on each call from the three current fields.
        return new KeyOption.Data(keyCode,keyChar,modifiers);
    }

    public boolean checkValue() {
    	KeyOption.Data hotkey=getHotkey();
        // When the option rejects the value, focus goes back to the key field so the user can
        // press another combination.
        if (option.checkValue(this, hotkey)==false) {
            key.requestFocus();
            return false;
        } else {
            // An undefined hotkey leaves the potentially-in-use list unchanged.
            if (hotkey.isUndefined()==false) {
                KeyOptionsState state=KeyOptionsState.instance();
                KeyOption ko=new KeyOption(option.getName(), hotkey);
                // A defined hotkey replaces this option's entry in the potentially-in-use list.
                state.removeHotkeyFromPotentiallyInUse(option.getName());
                state.addHotkeyToPotentiallyInUse(ko);
            }
            dehighlight();
            return true;
        }
    }

    /**
     * The old in-use entry is removed before the value is overwritten, because it can only be
     * built from the old Data. The new entry is added even when the hotkey is undefined.
     */
    public void readValue() {
        if (logger.level>=7)
        	logger.lvlBuild(7,"readValue()",300).log();
        KeyOptionsState state=KeyOptionsState.instance();
        Object old = option.getValue();
        if(old instanceof KeyOption.Data) {
            state.removeHotkeyFromInUse(new KeyOption(option.getName(), (KeyOption.Data)old));
        }
        KeyOption.Data value=getHotkey();
        option.setValue(value);
        state.addHotkeyToInUse(new KeyOption(option.getName(), value));
        state.resetHotkeysPotentiallyInUse();
    }

    public void update(Option option) {
        if (logger.level>=7)
        	logger.lvlBuild(7,"update(Option)",323).addDetail("option",option).log();
        this.option=option;
        if (option.getValue() instanceof KeyOption.Data) {
            KeyOption.Data value=(KeyOption.Data)option.getValue();
            keyCode=value.keyCode;
            keyChar=value.keyChar;
            modifiers=value.modifiers;
        } else {
            keyCode=0;
            keyChar=KeyEvent.CHAR_UNDEFINED;
            modifiers=0;
        }
        key.setValues(ilabel,keyCode,keyChar,modifiers);
    }

    public void setEnabled(boolean value) {
        // A "disabled" resource is permanent; enabling cannot override it.
        if (disabled) value=false;
        key.setEnabled(value);
        if (value) label.setForeground(UIManager.getColor("textText"));
        else label.setForeground(UIManager.getColor("textInactiveText"));
    }

    public boolean isEnabled() {
        return key.isEnabled();
    }

    public void requestFocus() {
        key.requestFocus();
    }

    /*****************************************
      * Add a change listener for this editor.
      * @param l The ChangeListener to be added.
      *****************************************/
    public synchronized void addChangeListener(ChangeListener l) {
        // Removing first keeps each listener registered once and moves it to the end of the firing
        // order.
        listeners.removeElement(l);
        listeners.addElement(l);
    }

    /*******************************************************
      * Remove a listener for this editor.
      * @param l The ChangeListener to be removed.
      *******************************************************/
    public synchronized void removeChangeListener(ChangeListener l) {
        listeners.removeElement(l);
    }

    protected void fireChanged() {
        Vector current;
        synchronized (this) {
            if (listeners.isEmpty()) {
                return;
            }
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners during stateChanged.
            current=(Vector)listeners.clone();
        }
        ChangeEvent e=new ChangeEvent(this);
        for (int cnt=0;cnt<current.size();cnt++) {
            ((ChangeListener)current.elementAt(cnt)).stateChanged(e);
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

    static public KeyStroke getKeyStroke(KeyOption option) {
        if (logger.level>=7)
        	logger.lvlBuild(7,"getKeyStroke(KeyOption)",503).addDetail("option",option).log();
        if (option.getValue() instanceof KeyOption.Data)
            return getKeyStrokeForData((KeyOption.Data)option.getValue());
        // Returns null when the option holds no Data.
        return null;
    }

    static public String getKeyStrokeAsString(KeyOption option)  {
        if (logger.level>=7)
        	logger.lvlBuild(7,"getKeyStrokeAsString(KeyOption)",516).addDetail("option",option).log();
        String ret="";
        if (option.getValue() instanceof KeyOption.Data) {
            KeyOption.Data key=(KeyOption.Data)option.getValue();
            String keyCode=KeyEvent.getKeyText(key.keyCode);
            String modifier=KeyEvent.getKeyModifiersText(key.modifiers);
            // Without modifiers only the key text is returned; otherwise the modifiers come first,
            // joined by "-", as in "Ctrl+Shift-F5" with English key texts.
            if (key.modifiers!=0) {
                ret=modifier+"-"+keyCode;
            } else {
                ret=keyCode;
            }
        }
        return ret;
    }
    static public String getKeyStrokeAsString(KeyStroke keyStroke)  {
        if (logger.level>=7)
        	logger.lvlBuild(7,"getKeyStrokeAsString(KeyStroke)",535).addDetail("keystroke",keyStroke).log();
        String ret="";
        if (keyStroke!=null) {
            String keyCode=KeyEvent.getKeyText(keyStroke.getKeyCode());
            String modifier=KeyEvent.getKeyModifiersText(keyStroke.getModifiers());
            if (keyStroke.getModifiers()!=0) {
                ret=modifier+"-"+keyCode;
            } else {
                ret=keyCode;
            }
        }
        return ret;
    }

    static public KeyStroke getKeyStrokeForResource(String resource) {
        if (logger.level>=7)
        	logger.lvlBuild(7,"getKeyStrokeForResource(String)",553).addDetail("resource",resource).log();
        KeyStroke s=null;
        try {
            // Two lookups: the ".keystrokeoption" string names a second resource whose object is
            // the Data. A missing resource at either step falls through to the default.
            KeyOption.Data data=(KeyOption.Data)Option.getResources().getObject(Option.getResources().getString(resource+".keystrokeoption"));
            if (data!=null) {
                s=getKeyStrokeForData(data);
            }
        } catch (MissingResourceException ex) {
            if (logger.level>=9)
            	logger.lvlBuild(9,"getKeyStrokeForResource(String)",563).add("ex",ex).log();
            try {
                // The default has the form "keyCode,modifiers" with two decimal integers. A
                // missing entry, too few fields or a number that fails to parse is only logged,
                // and null is returned.
                String key=Option.getResources().getString(resource+".keystroke.default");
                String[] split=key.split(",");
                s=KeyStroke.getKeyStroke(Integer.parseInt(split[0]),Integer.parseInt(split[1]));
            } catch (Exception exc) {
                if (logger.level>=5)
                	logger.lvlBuild(5,"getKeyStrokeForResource(String)",569).add("ex2",exc).log();
            }
        }
        return s;
    }

    static public KeyStroke getKeyStrokeForData(KeyOption.Data data) {
        if (logger.level>=7)
        	logger.lvlBuild(7,"getKeyStrokeForData(Data)",578).addDetail("data",data).log();
        // keyChar is ignored here, so a hotkey holding only a character gives a KeyStroke with key
        // code 0.
        return KeyStroke.getKeyStroke(data.keyCode,data.modifiers);
    }

    public void keyPressed(KeyEvent e) {
        if (logger.level>=7)
        	logger.lvlBuild(7,"keyPressed(KeyEvent)",597).addDetail("e",e).log();
        // Events without a key code are ignored. A bare modifier press is still recorded and then
        // shown as "Shift-" alone. Consuming the event keeps the pressed combination from also
        // reaching other key bindings.
        if (key.isEnabled()&&(e.getKeyCode()!=0)) {
            keyCode=e.getKeyCode();
            keyChar=e.getKeyChar();
            modifiers=e.getModifiers();
            e.consume();
            key.setValues(ilabel,keyCode,keyChar,modifiers);
            fireChanged();
        }
    }

    /**
     * Recording happens on key press only; typed and released events are deliberately left unused.
     */
    public void keyTyped(KeyEvent e) {
        if (logger.level>=7)
        	logger.lvlBuild(7,"keyTyped(KeyEvent)",618).addDetail("e",e).log();

    }

    public void keyReleased(KeyEvent e) {
        if (logger.level>=7)
        	logger.lvlBuild(7,"keyReleased(KeyEvent)",631).addDetail("e",e).log();

    }

    @Override
    public void dehighlight() {
        if (logger.level>=7)
        	logger.lvlBuild(7,"dehighlight()",639).log();
        // The background is restored only while it still shows the highlight colour, so a colour
        // set elsewhere is kept.
        if (key.getBackground().equals(getHighlightingColorNonTransparent())) {
            key.setBackground(origBackgroundColor);
            key.repaint();
        }
    }

    @Override
    public void highlight(int row, int col) {
        if (logger.level>=7)
        	logger.lvlBuild(7,"highlight(int,int)",650).addDetail("start",row).addDetail("end",col).log();
        // The original background is captured once, so a second highlight cannot record the
        // highlight colour as original. row and col are only logged.
        if (origBackgroundColor == null) {
            origBackgroundColor = key.getBackground();
        }
        key.setBackground(getHighlightingColorNonTransparent());
        key.setOpaque(true);
    }

    public void requestKeyFocus() {
        if (logger.level>=7)
        	logger.lvlBuild(7,"requestKeyFocus()",661).log();
        this.key.requestFocus();
    }

	public KeyLabel getKey() {
		if (logger.level>=7)
			logger.lvlBuild(7,"getKey()",137).log();
		return key;
	}

    protected static class KeyLabel extends JLabel implements FocusListener {

        /**
         * With capturetab, Ctrl+Tab is the only forward traversal key, so a plain Tab reaches
         * keyPressed and can be recorded as a hotkey.
         */
        private static Set<KeyStroke> focusKeys=new HashSet<KeyStroke>();

        private Border focus;
        private Border noFocus;
        private boolean captureTab;

        static {
            focusKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,InputEvent.CTRL_DOWN_MASK));
        }

        public KeyLabel(boolean capturetab) {
            focus=BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(COLOR_FOCUS_BORDER,2),BorderFactory.createEmptyBorder(2,2,2,2));
            noFocus=BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(COLOR_DEFAULT_BORDER,1),BorderFactory.createEmptyBorder(3,3,3,3));
            if (logger.level>=7)
            	logger.lvlBuild(7,"KeyLabel.KeyLabel(boolean)",724).addDetail("captureTab",capturetab).log();
        	captureTab=capturetab;
            if (captureTab) {
                this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,focusKeys);
            }
            setRequestFocusEnabled(true);
            setBorder(noFocus);
            // The preferred size is fixed from a single-character text so that the field does not
            // resize as shortcut texts change.
            setText("X");
            setPreferredSize(getPreferredSize());
            addFocusListener(this);
            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    requestFocus();
                }
            });
        }

        @Override
        public boolean isFocusTraversable() {
            // A disabled key field is skipped during focus traversal.
            return isEnabled();
        }

        public void setValues(String ilabel,int keyCode,char keyChar,int modifiers) {
            if (logger.level>=7)
            	logger.lvlBuild(7,"KeyLabel.setValues(String,int,char,int)",772).addDetail("prefix",ilabel).addDetail("keyCode",keyCode).addDetail("keyChar",keyChar).addDetail("modifiers",modifiers).log();
            StringBuilder b=new StringBuilder(ilabel);
            if (modifiers!=0) {
                b.append(KeyEvent.getKeyModifiersText(modifiers));
                b.append('-');
            }
            // Modifier key codes are left out because the modifier text already names them. A bare
            // keyChar is shown only when there is no key code.
            if ((keyCode!=0)&&(keyCode!=KeyEvent.VK_SHIFT)&&
                    (keyCode!=KeyEvent.VK_CONTROL)&&
                    (keyCode!=KeyEvent.VK_ALT)&&(keyCode!=KeyEvent.VK_META)) {
                b.append(KeyEvent.getKeyText(keyCode));
            } else if (keyCode==0&&keyChar!=KeyEvent.CHAR_UNDEFINED) { b.append(keyChar); }
            setText(b.toString());
        }

        public void focusGained(FocusEvent e) {
            setBorder(isEnabled()?focus:noFocus);
        }

        public void focusLost(FocusEvent e) {
            setBorder(noFocus);
        }

        /**
         * A label that is its own labelFor would recurse forever in JLabel.paramString, so the
         * reference is hidden during the call.
         */
        public String paramString() {
            Component l=labelFor;
            if (l==this) labelFor=null;
            String ret=super.paramString();
            labelFor=l;
            return ret;
        }
    }
}
