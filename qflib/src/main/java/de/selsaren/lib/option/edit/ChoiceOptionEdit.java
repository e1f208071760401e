/*
 * Provides an option editor made of a label above a combo box whose entries come from the resource
 * labels choice1.label to choiceN.label. init builds the components, loads the option's current
 * value through update and, for editable combos, keeps the editor text component for highlighting,
 * shortcut handling and undo forwarding. Values move between the combo and the option in two
 * forms: an int-based ChoiceOption stores the 1-based index of the selection, and any other option
 * stores the selected item or the typed text, with an empty string stored as null when the option
 * allows null. Every selection change reaches actionPerformed, which may write the value back at
 * once and records an UndoableSelection whenever the value differs from lastChoice.
 */
package de.selsaren.lib.option.edit;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.ChoiceOption;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 Edit with combobox (showing list of several fixed choices)
 */

public
class ChoiceOptionEdit extends OptionEdit
                       implements UndoableEditListener,
                                  ActionListener
{
    /**
     * Shared with the nested UndoableSelection; every log call first checks logger.level, so a
     * message is only built when its level is enabled.
     */
    private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.edit.ChoiceOptionEdit");
    /* ********************************************************
                        I N S T A N C E   V A R S
       ********************************************************
     */
    
    protected JLabel      label;
    /**
     * Created in init; most methods dereference it, so they need init to have run.
     */
    protected JComboBox   combo;
    /**
     * The combo's editor component, set only when the combo is editable and its editor is a
     * JTextComponent; otherwise null, and the text highlighting, shortcut and document undo steps
     * are skipped.
     */
    protected JTextComponent text;
    /**
     * Labels loaded by getChoices; stays null when no choice count is known, which gives an empty
     * combo.
     */
    protected Object[]    choices;
    /**
     * The value last recorded for undo, normalized like a stored option value (an empty string
     * becomes null when null is allowed); fireUndoableEditHappened compares against it to decide
     * whether a new undo step is recorded.
     */
    protected Object      lastChoice;

    /**
     * Saved on the first highlight call so dehighlight can restore them.
     */
    protected Color       origBackgroundColor, origEditorBackgroundColor;
    /**
     * Read from the resource of the same name in init and used by postInit.
     */
    protected boolean     suppressOutdatedKeyboardShortcuts = true;

    
    /* ********************************************************
                  I N I T   A N D   C L E A N U P
       ********************************************************
     */
    
    public ChoiceOptionEdit()
    {
        // Only logs; all components are built in init, which reads option, so option must be set
        // before init is called.
        if (logger.level >= 7)
            logger.lvlBuild(7,"ChoiceOptionEdit()",180)
                  .log();
    }
    
    @Override
    public void init() {
        this.setLayout(new BorderLayout());
        
        // Label text and mnemonic come from the edit's resources; a missing label shows a
        // placeholder naming the option, and only the first character of the mnemonic is used.
        label = new JLabel(getString("label","Missing: "+option.getName()));
        label.setName("Label-"+option.getName());
        String mnemonic = getString("mnemonic",null);
        if (mnemonic != null && mnemonic.length() > 0)
            label.setDisplayedMnemonic(mnemonic.charAt(0));
        this.add(label, BorderLayout.NORTH);

        // load the choice labels from the resources
        getChoices();
        
        //setup comboBox
        if (choices != null)
            combo = new JComboBox(choices);
        else
            combo = new JComboBox();
        // Ties the label's mnemonic to the combo, so pressing it focuses the combo.
        label.setLabelFor(combo);
        combo.setName("ComboBox-"+option.getName());
        // Editable combos accept typed text, and getComboBoxValue then reads the editor instead of
        // the selected item.
        combo.setEditable(getBoolean("editable",false));
        // The edit listens to its own combo, so every selection change reaches actionPerformed.
        combo.addActionListener(this);
        //add to own component
        this.add(combo, BorderLayout.CENTER);

        
        // load value if possible
        this.update(option);

        // Read after the value is loaded; setEnabled keeps the combo disabled whenever this flag
        // is set, whatever argument it gets.
        disabled = getBoolean("disabled", false);
        
        setEnabled(!disabled);

        // Must be read before postInit, the only place here that uses it.
        suppressOutdatedKeyboardShortcuts = getBoolean("suppressOutdatedKeyboardShortcuts", true);

        if (combo.isEditable()) {

            // Editors that are not text components leave text null.
            if (combo.getEditor().getEditorComponent() instanceof JTextComponent)
                text = (JTextComponent)combo.getEditor().getEditorComponent();

            // commit the edited text as selection when the editor loses focus
            combo.getEditor().getEditorComponent().addFocusListener(
                new FocusListener() {
                    @Override
                    public void focusLost(FocusEvent evt) {
                        if (evt.getSource() == null)
                            return;
                        Object val = combo.getEditor().getItem();
                        // Null or empty text is not committed, so clearing the field and leaving
                        // it keeps the previous selection in the combo.
                        if (val == null || Misc.emptyOrNull(val.toString()))
                            return;
                        // Makes the typed text the selected item when focus leaves the editor, so
                        // the selection follows what the user typed.
                        combo.setSelectedItem(val);
                    }

                    @Override
                    public void focusGained(FocusEvent evt) {
                    }
                }
            );
        }
        
        // Runs last because it needs text and suppressOutdatedKeyboardShortcuts to be set above.
        postInit();
    }
    
    /**
     * Finishes setup of the editor text component; nothing happens when text is null, as for
     * non-editable combos.
     */
    public void postInit() {
        if (logger.level >= 7)
            logger.lvlBuild(7,"postInit()",266)
                  .log();
        if (text != null) {
            assert(    combo.isEditable()
                    && (combo.getEditor().getEditorComponent() instanceof JTextComponent));
            if (Misc.OS_IS_MAC_OS_X) {
                text.setAutoscrolls(false);
            }
            // Default shortcuts of the editor text are ignored unless the
            // suppressOutdatedKeyboardShortcuts resource is set to false.
            if (suppressOutdatedKeyboardShortcuts)
                ignoreDefaultShortcuts(text);
        }
    }
    
    /* ********************************************************
                    M E T H O D S
       ********************************************************
     */

    @Override
    public boolean isModified() {
        // Compares the combo state with the option value in the same form readValue would store,
        // without writing anything to the option.
        if (logger.level >= 7)
            logger.lvlBuild(7,"isModified()",294)
                  .log();
        boolean modified;
        Object val;
        if (option instanceof ChoiceOption && ((ChoiceOption)option).isIntBased()) {
            // Int-based options store the selection index plus one: selected index 2 matches a
            // stored Integer 3, and no selection (-1) matches only a null value.
            int sInd = combo.getSelectedIndex();
            if (sInd < 0) // unselect => null
                modified = option.getValue() != null;
            else
                modified = !Integer.valueOf(sInd+1).equals(option.getValue());
            val = sInd;
        } else {
            // Other options compare the item or typed text, after the same empty-string-to-null
            // step as readValue, with the current option value.
            val = getComboBoxValue(combo);
            if (logger.level >= 9)
                logger.lvlBuild(9,"isModified()",306)
                      .add("val", val)
                      .log();
            // convert String "" to null
            if (option.isNullOK() && "".equals(val)) {
                val = null;
                if (logger.level >= 9)
                    logger.lvlBuild(9,"isModified()",309)
                          .add("Null conversion")
                          .log();
            }
            if (logger.level >= 9)
                logger.lvlBuild(9,"isModified()",311)
                      .add("option.getValue()", option.getValue())
                      .log();
            modified = !Misc.equalOrNull(val,option.getValue());
        }

        if (modified && logger.level >= 5) {
            logger.lvlBuild(5,"isModified()",316)
                  .add("Modified - edit", this)
                  .add("option", option)
                  .add("myValue", val)
                  .log();
        }
        
        return modified;
    }
    
    @Override
    public boolean checkValue() {
        // Asks the option to validate the value the combo would store; on rejection the combo
        // takes focus and false is returned.
        if (logger.level >= 7)
            logger.lvlBuild(7,"checkValue()",332)
                  .log();
        Object val;
        // getSelectedIndex() returns -1 for an empty JComboBox
        if (option instanceof ChoiceOption && ((ChoiceOption)option).isIntBased()) {
            // 1-based, no selection => null
            int sInd = combo.getSelectedIndex();
            val = null;
            if (sInd >= 0)
                val = Integer.valueOf(sInd+1);
            if (!option.checkValue(this,val)) {
                combo.requestFocus();
                return false;
            }
        } else {
            // The value is passed as read, before the empty-string-to-null step that readValue
            // performs.
            val = getComboBoxValue(combo);
            if (!option.checkValue(this, val)) {
                combo.requestFocus();
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void readValue()
    {
        // Writes the combo state into the option: int-based options get the selection index plus
        // one or null, others get the item or typed text, with an empty string turned into null
        // when null is allowed.
        if (logger.level >= 7)
            logger.lvlBuild(7,"readValue()",359)
                  .log();
        // getSelectedIndex() returns -1 for an empty JComboBox

        Object val;

        if (option instanceof ChoiceOption && ((ChoiceOption)option).isIntBased()) {
            // 1-based
            int sInd = combo.getSelectedIndex();
            val = null;
            if (sInd >= 0)
                val = Integer.valueOf(sInd+1);
            option.setValue(val);
        } else {
            val = getComboBoxValue(combo);
            // convert String "" to null
            if (option.isNullOK() && "".equals(val)) {
                val = null;
                if (logger.level >= 9)
                    logger.lvlBuild(9,"readValue()",369)
                          .add("Null conversion")
                          .log();
            }
            option.setValue(val);
        }
    }
    
    /**
     * Returns the editor item for editable combos, because typed text can differ from the selected
     * item until it is committed, and the selected item otherwise.
     */
    public static Object getComboBoxValue(JComboBox combo) {
        Object val = combo.getSelectedItem();
        if (combo.isEditable())
            val = combo.getEditor().getItem();
        if (logger.level >= 9)
            logger.lvlBuild(9,"getComboBoxValue(JComboBox)",391)
                  .add("val", val)
                  .log();
        return val;
    }

    @Override
    public void update(Option o)
    {
        // Binds the edit to o and shows its value in the combo, then records the shown value as
        // lastChoice so later changes are measured from it.
        if (logger.level >= 7)
            logger.lvlBuild(7,"update(Option)",404)
                  .addDetail("option", o)
                  .log();
        this.option = o;
        // An empty combo has nothing to select, so the method returns right after storing the
        // option and leaves lastChoice unchanged.
        if (combo.getItemCount() <= 0)
            return;
            
        //load data
        if (o instanceof ChoiceOption && ((ChoiceOption)o).isIntBased()) {
            // A null int value selects the first entry.
            if (option.getValue() == null)
                combo.setSelectedIndex(0);
            else {
                if (combo.getItemCount() > 0)
                    combo.setSelectedIndex(Math.min(Math.max(0,((Integer)option.getValue()).intValue()-1),combo.getItemCount()-1));
            }
        } else {
            // A null value selects the first entry of a non-editable combo; an editable combo gets
            // setSelectedItem(null) instead.
            if (!combo.isEditable() && option.getValue() == null)
                combo.setSelectedIndex(0);
            else
                combo.setSelectedItem(option.getValue());
        }
        // Read back from the combo instead of taken from the option, so it holds what is shown,
        // for example after clamping.
        lastChoice = getComboBoxValue(combo);
        // convert String "" to null
        if (option.isNullOK() && "".equals(lastChoice)) {
            lastChoice = null;
            if (logger.level >= 9)
                logger.lvlBuild(9,"update(Option)",430)
                      .add("Null conversion")
                      .log();
        }
    }
    
    public JComboBox getComboBox() {
        return combo;
    }

    public Highlighter getHighlighter() {
        if (text != null)
            return text.getHighlighter();
        else
            return null;
    }

    public void setHighlighter(Highlighter hl) {
        if (text != null)
            text.setHighlighter(hl);
    }
    
    @Override
    public void highlight(int start, int end) {
        if (logger.level >= 7)
            logger.lvlBuild(7,"highlight(int,int)",502)
                  .addDetail("start", start)
                  .addDetail("end", end)
                  .log();
        // Saved only once, so repeated highlight calls keep the background from before the first
        // one.
        if (origBackgroundColor == null)
            origBackgroundColor = combo.getBackground();

        // A non-editable combo shows no text range, so the whole combo gets the opaque
        // highlighting color.
        if (!combo.isEditable()) {
            // Kein Text sichtbar, das Feld farbig hinterlegen
            combo.setBackground(getHighlightingColorNonTransparent());
        } else {
            if (origEditorBackgroundColor == null && text != null)
                origEditorBackgroundColor = text.getBackground();
                
            // A start and end of 0 means no range was given, so the whole editor background
            // is colored instead.
            if (start == 0 && end == 0) {
                // kein Bereich angegeben, das Editierfeld hinterlegen
                if (text != null)
                    text.setBackground(getHighlightingColorNonTransparent());
            } else {
                // Highlight
                Highlighter hl = getHighlighter();
                // Ranges are only painted with a DefaultHighlighter; an out-of-range start or end
                // is logged at level 3 and nothing is painted.
                if ((hl instanceof DefaultHighlighter)) {
                    try {
                        hl.addHighlight(start,end,new DefaultHighlighter.DefaultHighlightPainter(getHighlightingColor()));
                    } catch (BadLocationException ex) {
                        if (logger.level >= 3)
                            logger.lvlBuild(3,"highlight(int,int)",530)
                                  .add("ex",ex)
                                  .log();
                    }
                }
            }
        }
    }

	@Override
    public void dehighlight() {
        if (logger.level >= 7)
            logger.lvlBuild(7,"dehighlight()",544)
                  .log();
        // A background is restored only while it still has the highlighting color, so a color set
        // by other code since highlight is left alone.
        if (!combo.isEditable()) {
            if (combo.getBackground().equals(getHighlightingColorNonTransparent())) {
                combo.setBackground(origBackgroundColor);
                combo.repaint();
            }
        } else {
            // All range highlights of the editor are removed, not only those added by highlight.
            if (getHighlighter() != null) 
                getHighlighter().removeAllHighlights();
            if ((text != null) && text.getBackground().equals(getHighlightingColorNonTransparent())) {
                text.setBackground(origEditorBackgroundColor);
                text.repaint();
            }
        }
    }

	@Override
    public boolean matchesFilterText(Predicate<String> matcher)
    {
        if (logger.level >= 7)
            logger.lvlBuild(7,"matchesFilterText(Predicate<String>)",574)
                  .addDetail("matcher", matcher)
                  .log();
        // A null matcher matches everything; otherwise the edit matches when any String choice
        // label passes the matcher, falling back to the superclass test.
        if (matcher == null)
            return true;

        if (choices != null) {
            for(Object o : choices) {
                if (o instanceof String && matcher.test((String) o))
                    return true;
            }
        }

        return super.matchesFilterText(matcher);
    }
    
    @Override
    public void setEnabled(boolean b) {
    	// The disabled resource wins over any request to enable.
    	if (disabled)
    		b = false;

    	combo.setEnabled(b);
    	// The label takes the look and feel's inactive text color while the combo is disabled.
    	label.setForeground(UIManager.getColor((b)?"textText":"textInactiveText"));
    }
    
    @Override
    public boolean isEnabled()
    {
    	// Reports the combo's state, which setEnabled keeps in step with the label.
    	return combo.isEnabled();
    }
    
    @Override
    public void requestFocus() {
        combo.requestFocus();
    }

    public void resetToDefault() {
        // Selects the first entry; JComboBox rejects index 0 when it has no items, so this needs
        // at least one choice.
        combo.setSelectedIndex(0);
    }
    
    public void fireUndoableEditHappened() {
        // Normalizes the current value like readValue, then records one undo step only when it
        // differs from lastChoice; going from "A" to "B" stores "A" in the UndoableSelection and
        // makes "B" the new lastChoice.
        Object val = getComboBoxValue(combo);
        // convert String "" to null
        if (option.isNullOK() && "".equals(val)) {
            val = null;
            if (logger.level >= 9)
                logger.lvlBuild(9,"fireUndoableEditHappened()",670)
                      .add("Null conversion")
                      .log();
        }
        // only fire when the value actually changed
        if (!Misc.equalOrNull(val,lastChoice)) {
            this.fireUndoableEditHappened(new UndoableEditEvent(this,new UndoableSelection(combo,lastChoice)));
            lastChoice = val;
        }
    }
    
    @Override
    public void undoableEditHappened(UndoableEditEvent e) {
        if (logger.level >= 7)
            logger.lvlBuild(7,"undoableEditHappened(UndoableEditEvent)",688)
                  .addDetail("edit", e)
                  .log();
        // Edits in the editor document are wrapped in a FocusingUndoableEdit for text and passed
        // on with this edit as source, so listeners of the edit also see typing inside the combo.
        this.fireUndoableEditHappened(new UndoableEditEvent(this,new FocusingUndoableEdit(text,e.getEdit())));
    }

    @Override
    public void addUndoableEditListener(UndoableEditListener l) {
        if (logger.level >= 7)
            logger.lvlBuild(7,"addUndoableEditListener(UndoableEditListener)",704)
                  .addDetail("listener", l)
                  .log();
        super.addUndoableEditListener(l);
        if (text != null) {
            // Removing before adding keeps this edit registered at most once on the document,
            // however many listeners are added.
            text.getDocument().removeUndoableEditListener(this);
            text.getDocument().addUndoableEditListener(this);
        }
    }

    @Override
    public void removeUndoableEditListener(UndoableEditListener l) {
        if (logger.level >= 7)
            logger.lvlBuild(7,"removeUndoableEditListener(UndoableEditListener)",723)
                  .addDetail("listener", l)
                  .log();
        super.removeUndoableEditListener(l);
        if (text != null) {
            // Stops forwarding edits from the editor document.
            text.getDocument().removeUndoableEditListener(this);
        }
    }


    @Override
    public void cleanup() {
        if (logger.level >= 7)
            logger.lvlBuild(7,"cleanup()",735)
                  .log();
        // Removes every focus listener of the editor component, including the one added in init,
        // and every action listener of the combo, including this edit; each array is re-read per
        // step and walked from the end so the index stays valid as it shrinks.
        if (combo.isEditable()) {
            Component c = combo.getEditor().getEditorComponent();
            for (int i = c.getFocusListeners().length-1; i >= 0; --i)
                c.removeFocusListener(c.getFocusListeners()[i]);
        }
        for (int i = combo.getActionListeners().length-1; i >= 0; --i)
            combo.removeActionListener(combo.getActionListeners()[i]);
        super.cleanup();
    }

    @Override
    public void actionPerformed(ActionEvent e)
	{
        // With the autoupdate resource set, every selection change is written to the option and
        // its observers are notified at once; the undo step is recorded either way.
        if (getBoolean("autoupdate",false)) {
            readValue();
            option.notifyObservers(this);
        }
        fireUndoableEditHappened();
    }
    
    /**
     * Verwaltet eine Aktion, die eine Auswahl in der Combobox trifft
     */
    public static class UndoableSelection extends AbstractUndoableEdit
    {
        private JComboBox combo;
        /**
         * The value to restore on the next undo or redo; each step swaps it with the combo's
         * current value.
         */
        private Object    selected;
        
        /**
         * True while the edit can be undone and false after undo until redo; undo and redo throw
         * when called in the wrong state.
         */
        protected boolean canUndo;
        
        public UndoableSelection(JComboBox combo, Object selected)
        {
            if (logger.level >= 7)
                logger.lvlBuild(7,"UndoableSelection.UndoableSelection(JComboBox,Object)",801)
                      .addDetail("combo", combo)
                      .addDetail("selected", selected)
                      .log();
            this.combo = combo;
            this.selected = selected;
            this.canUndo = true;
        }
        @Override
        public void undo() throws CannotUndoException
        {
            if (logger.level >= 7)
                logger.lvlBuild(7,"UndoableSelection.undo()",821)
                      .log();
            if ( !canUndo )
                throw new CannotUndoException();
            // Example: for a change from "A" to "B", selected is "A"; undo reads "B", selects "A"
            // and keeps "B", and redo swaps them back.
            Object val = getComboBoxValue(combo);
            combo.setSelectedItem(selected);
            selected = val;
            combo.requestFocus();
            
            this.canUndo = false;
        }
        @Override
        public void redo() throws CannotRedoException
        {
            if (logger.level >= 7)
                logger.lvlBuild(7,"UndoableSelection.redo()",843)
                      .log();
            if ( canUndo )
                throw new CannotRedoException();
            
            Object val = getComboBoxValue(combo);
            combo.setSelectedItem(selected);
            selected = val;
            combo.requestFocus();
            
            this.canUndo = true;
        }
        @Override
        public boolean canUndo()
        {
            if (logger.level >= 7)
                logger.lvlBuild(7,"UndoableSelection.canUndo()",865)
                      .log();
            return canUndo;
        }
        @Override
        public boolean canRedo()
        {
            if (logger.level >= 7)
                logger.lvlBuild(7,"UndoableSelection.canRedo()",879)
                      .log();
            return !canUndo;
        }
        
    }
    
    /**
     * The count comes from the ChoiceOption when it is positive, otherwise from the numchoices
     * resource; with neither, choices stays null and the combo is created empty.
     */
    protected void getChoices() {
        if (logger.level >= 7)
            logger.lvlBuild(7,"getChoices()",898)
                  .log();
        
        int numchoices;
        // number of choices from the ChoiceOption, otherwise from the resources
        if (option instanceof ChoiceOption && ((ChoiceOption)option).getNumchoices() > 0)
            numchoices = ((ChoiceOption)option).getNumchoices();
        else {
            numchoices = getInt("numchoices",-1);
            if (numchoices < 0) {
                if (logger.level >= 5)
                    logger.lvlBuild(5,"getChoices()",906)
                          .add("No numchoices for ChoiceOptionEdit ")
                          .add(option.getName())
                          .log();
                return;
            }
        }

        String s;
        ArrayList<String> list = new ArrayList<String>();
        // Missing labels are logged and skipped, so later entries move up: with 3 choices and no
        // choice2.label the combo holds the labels of choices 1 and 3, and an int-based option
        // stores 2 for the second of them.
        for (int i = 1; i <= numchoices; i++) {
            s = getString("choice"+i+".label", null);
            if (s == null) {
                if (logger.level >= 1)
                    logger.lvlBuild(1,"getChoices()",915)
                          .add("No label for choice ")
                          .add(i)
                          .add(" in ChoiceOptionEdit ")
                          .add(option.getName())
                          .log();
                continue;
            }
            list.add(s);
        }
        choices = list.toArray(new Object[0]);
    }

}
