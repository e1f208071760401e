package de.selsaren.lib.option.group;

import de.selsaren.lib.gui.Grid;
import de.selsaren.lib.gui.SwingUtil;
import de.selsaren.lib.gui.ThemeSupport;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.notifications.DefaultNotificationCenter;
import de.selsaren.lib.notifications.Observer;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;
import de.selsaren.lib.util.Misc;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicBorders;

/**
 * Edits one integer option through a set of radio buttons. The value is the 1-based position of
 * the selected button, and 0 means no button is selected.
 */
public class RadioOptionGroup extends OptionGroup {

    private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.group.RadioOptionGroup");

    protected static final Border SEARCH_HIGHLIGHT_BORDER = BorderFactory.createLineBorder(DEFAULT_SEARCH_MARK_COLOR);

    protected static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder( 1, 1, 1, 1 );

    protected static final Border MARGIN_BORDER = new BasicBorders.MarginBorder();

    /** No-argument constructor. */
    protected RadioOptionGroup() {
    }

    /** Creates a new RadioOptionGroup and reads its choices. */
    public RadioOptionGroup( String name, OptionSet options ) {
	super( name, options );

	if( logger.level >= 7 ) logger.lvlBuild( 7, "RadioOptionGroup(String,OptionSet)", 199 ).addDetail( "name", name ).addDetail( "options", options ).log();

	// Reads the choices and resolves the option now. Buttons and grid are only created later, by
	// getComponent.
	getChoices();
    }

    /** Returns the option represented by this OptionGroup. */
    public Option getOption() {
	return option;
    }

    /** Are the individual options of the group modified by user-interaction? */
    @Override
    public boolean isModified() {
	// Before the grid exists there is nothing the user could have changed.
	if( buttonGroup == null ) {
	    return false;
	}

	// Any value that is not an Integer counts as modified, so readValues will replace it.
	if( !(option.getValue() instanceof Integer) ) {
	    return true;
	}

	int oldV = ((Integer) option.getValue()).intValue();
	ButtonModel bm = buttonGroup.getSelection();

	for( int i = 0; i < buttons.size(); i++ ) {
	    if( ((JRadioButton) buttons.get( i )).getModel() == bm ) {
		// Button at list position i stands for the value i + 1.
		return oldV != i + 1;
	    }
	}

	// No selected button while the option holds a number also counts as a change.
	return true;
    }

    /** A radio option group is never suspect. */
    @Override
    public boolean isSuspect() {
	return false;
    }

    /** Are the individual options of the group valid? */
    @Override
    public boolean checkValues() {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "checkValues()", 282 ).log();

	if( isDisabled() ) {
	    return true;
	}

	if( buttonGroup == null ) {
	    return true;
	}

	ButtonModel bm = buttonGroup.getSelection();

	for( int i = 0; i < buttons.size(); i++ ) {
	    if( ((JRadioButton) buttons.get( i )).getModel() == bm ) {
		// The check receives the 1-based value. On failure, focus moves to the offending button.
		if( !option.checkValue( grid, i + 1 ) ) {
		    ((JRadioButton) buttons.get( i )).requestFocus();

		    return false;
		} else {
		    return true;
		}
	    }
	}

	return true;
    }

    /** Reads the values from the menu and puts them into the options. */
    @Override
    public void readValues() {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "readValues()", 313 ).log();

	if( buttonGroup == null ) {
	    return;
	}

	ButtonModel bm = buttonGroup.getSelection();

	for( int i = 0; i < buttons.size(); i++ ) {
	    if( ((JRadioButton) buttons.get( i )).getModel() == bm ) {
		option.setValue( Integer.valueOf( i + 1 ) );

		return;
	    }
	}

	// Storing 0 records that nothing is selected.
	option.setValue( Integer.valueOf( 0 ) );
    }

    /** Notifies all {@link Option} objects of changes */
    @Override
    public void notifyOptionObservers() {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "notifyOptionObservers()", 336 ).log();

	option.notifyObservers();
    }

    /** Updates the associated {@link Component} to show the current {@link Option} state. */
    @Override
    public void update( OptionSet options ) {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "update(OptionSet)", 351 ).addDetail( "options", options ).log();
	if( logger.level >= 10 ) logger.lvlBuild( 10, "update(OptionSet)", 353 ).add( "options", options.listOptions() ).log();

	this.options = options;
	option = options.getOption( optionName );

	if( option == null ) {
	    // The option name must still resolve in the new option set.
	    throw new NullPointerException();
	}

	if( buttonGroup == null ) {
	    return;
	}

	// The value must be an Integer here. A 0 or out-of-range value leaves the current selection
	// untouched.
	int val = ((Integer) option.getValue()).intValue();

	if( val < 1 || val > buttons.size() ) {
	    return;
	}

	((JRadioButton) buttons.get( val - 1 )).setSelected( true );
    }

    /** Enables or disables all options represented by the group,
     * depending on the boolean value specified.
     * @param enable <CODE>true</CODE> for activating,
     *               <CODE>false</CODE> for deactivating and greying out.
     */
    @Override
    public void setEnabled( boolean enabled ) {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "setEnabled(boolean)", 379 ).addDetail( "enabled", enabled ).log();

	super.setEnabled( enabled );

	// Uses the state stored by super.setEnabled rather than the argument.
	// Buttons not made yet take it when they are made.
	if( buttons != null )
	    for( JRadioButton button : (List<JRadioButton>) buttons ) {
		button.setEnabled( this.enabled );
	    }
    }

    @Override
    public Component getComponent() {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "getComponent()", 397 ).log();

	if( grid == null ) {
	    makeGrid();
	}

	return grid;
    }

    protected List buttons;

    public List getButtons() {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "getButtons()", 164 ).log();

	return buttons;
    }

    /** Returns the (1-based) index of the currently selected option. */
    public int getCurrentValue() {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "getCurrentValue()", 416 ).log();

	if( buttonGroup == null ) {
	    return 0;
	}

	ButtonModel bm = buttonGroup.getSelection();

	for( int i = 0; i < buttons.size(); i++ ) {
	    if( ((JRadioButton) buttons.get( i )).getModel() == bm ) {
		return i + 1;
	    }
	}

	return 0;
    }

    /**
     * Index is 1-based, matching the option value.
     */
    public void addActionListener( ActionListener l, int index ) {
	((JRadioButton) buttons.get( index - 1 )).addActionListener( l );
    }

    /** Adds an ItemListener to a JButton representing a choice.
     * @param il the ItemListener which wants to get notified of changes
     * @param choice the 1-based choice number where the option group is supposed to place the listener
     */
    public void addItemListener( ItemListener l, int index ) {
	((JRadioButton) buttons.get( index - 1 )).addItemListener( l );
    }

    /** Removes all registered listeners from a JButton representing a choice.
     * @param choice the 1-based choice number from which all listeners shall be removed
     */
    public void removeAllListeners( int index ) {
	// Removes from the end because the listener array is fetched again after each removal.
	for( int a = ((JRadioButton) buttons.get( index - 1 )).getItemListeners().length - 1; a >= 0; a-- ) {
	    ((JRadioButton) buttons.get( index - 1 )).removeItemListener( ((JRadioButton) buttons.get( index - 1 )).getItemListeners()[a] );
	}

	for( int a = ((JRadioButton) buttons.get( index - 1 )).getActionListeners().length - 1; a >= 0; a-- ) {
	    ((JRadioButton) buttons.get( index - 1 )).removeActionListener( ((JRadioButton) buttons.get( index - 1 ))
	            .getActionListeners()[a] );
	}
    }

    protected Option option;

    protected String optionName;

    protected List choices;

    protected Grid grid;

    protected ButtonGroup buttonGroup;

    // highlighting related
    protected Border originalBorder, highlightingBorder;

    /** Gets the info which buttons the user-interface should have. */
    protected void getChoices() {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "getChoices()", 502 ).log();

	Option.getResources();

	choices = new ArrayList();

	String value = null;
	boolean visible = false;

	// Without numchoices the count is -1, the loop never runs and no choices exist.
	int numChoices = getInt( "numchoices", -1 );

	if( numChoices < 0 && logger.level >= 1 ) logger.lvlBuild( 1, "getChoices()", 509 )
	        .add( "No numchoices for RadioOptionGroup " )
	        .add( name )
	        .log();

	optionName = getString( "option", null );

	if( optionName == null && logger.level >= 1 ) logger.lvlBuild( 1, "getChoices()", 514 )
	        .add( "No option for RadioOptionGroup " )
	        .add( name )
	        .log();

	option = options.getOption( optionName );

	if( option == null && logger.level >= 1 ) logger.lvlBuild( 1, "getChoices()", 518 )
	        .add( "No option for RadioOptionGroup " )
	        .add( name )
	        .log();

	// Choices without a label are skipped. Values and button names then count only labelled
	// choices, not the choice number in the configuration.
	for( int i = 1; i <= numChoices; i++ ) {
	    value = getString( "choice" + i + ".label", null );

	    if( value == null ) {
		if( logger.level >= 1 ) logger.lvlBuild( 1, "getChoices()", 525 )
		        .add( "No label for choice " )
		        .add( i )
		        .add( " in RadioOptionGroup " )
		        .add( name )
		        .log();
	    } else {
		String label = value;
		// A labelled choice is visible unless its configuration says otherwise.
		visible = true;
		value = getString( "choice" + i + ".visible", null );

		// Wenn es eine explizite Definition gibt, dann nur dann visible, wenn 'true' angegeben ist.
		if( !Misc.emptyOrNull( value ) ) {
		    // Any non-empty value other than "true" (in any letter case) hides the choice.
		    visible = Boolean.parseBoolean( value );
		}

		value = getString( "choice" + i + ".mnemonic", null );

		// Each entry is label, mnemonic (may be null), and visibility as "true" or "false".
		choices.add( new String[] {
		        label, value, visible ? "true" : "false"
		} );
	    }
	}
    }

    /** Builds the {@link Grid} containing all controls of the option group. */
    protected void makeGrid() {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "makeGrid()", 547 ).log();

	Option.getResources();

	// Buttons are laid out row by row. For example, 5 choices with 2 columns give rows of 2, 2 and
	// 1.
	int columns = getInt( "columns", 1 );

	grid = new Grid( editHorizontalDistance, editVerticalDistance );
	grid.setName( "OptionGroup-" + name + "-" + options.getConfigurableName() );

	buttonGroup = new ButtonGroup();
	buttons = new ArrayList();

	for( int rowStart = 0; rowStart < choices.size(); rowStart += columns ) {
	    int rowSize = Math.min( columns, choices.size() - rowStart );

	    ChoiceRadioButton[] radios = new ChoiceRadioButton[rowSize];

	    for( int i = 0; i < rowSize; i++ ) {
		radios[i] = new ChoiceRadioButton( ((String[]) choices.get( rowStart + i ))[0] );

		String mnemonic = ((String[]) choices.get( rowStart + i ))[1];

		if( mnemonic != null && mnemonic.length() > 0 ) {
		    // Only the first character of the mnemonic is used.
		    radios[i].setMnemonic( mnemonic.charAt( 0 ) );
		}

		radios[i].setName( "Choice" + (rowStart + i + 1) + "-" + name );
		radios[i].setResource( "option.group." + name + ".choice" + (rowStart + i + 1) );
		buttonGroup.add( radios[i] );
		buttons.add( radios[i] );

		boolean visible = true;

		// Entries built by getChoices always have three elements, so the catch only matters for
		// shorter arrays.
		try {
		    visible = "true".equals( ((String[]) choices.get( rowStart + i ))[2] );
		} catch( ArrayIndexOutOfBoundsException aiobe ) {
		    if( logger.level >= 5 ) logger.lvlBuild( 5, "makeGrid()", 577 ).add( "aiobe", aiobe ).log();
		}

		radios[i].setVisible( visible );
		radios[i].setEnabled( enabled );
	    }

	    grid.addLine( radios );
	}

	// A value outside 1..number of buttons leaves every button unselected.
	int val = ((Integer) option.getValue()).intValue();

	if( val < 1 || val > buttons.size() ) {
	} else {
	    ((JRadioButton) buttons.get( val - 1 )).setSelected( true );
	}

	// Disabling runs after the buttons exist, so setEnabled reaches each of them.
	if( disabled ) {
	    setEnabled( false );
	}

	makeBorder( grid );

	// The observer lives in a field, so it stays reachable as long as this group does.
	DefaultNotificationCenter.instance().addWeakObserver( themeUpdatedObserver, "user.theme.updatedUI" );
    }

    private final Observer themeUpdatedObserver = n -> {
        if( grid != null ) {
            makeBorder( grid );

            grid.revalidate();
            grid.repaint();
        }
    };

    /**
     * Keeps the unwrapped label so theme-dependent HTML wrapping can be applied again after a
     * look-and-feel change.
     */
    public class ChoiceRadioButton extends JRadioButton {
	String resource;

	String rawLabel;

	public ChoiceRadioButton( String text ) {
	    super( ThemeSupport.extendHtmlWrapping( getResourceName(), text ) );

	    if( logger.level >= 7 ) logger.lvlBuild( 7, "ChoiceRadioButton.ChoiceRadioButton(String)", 677 ).addDetail( "label", text ).log();

	    setBorder( EMPTY_BORDER );
	    setBorderPainted(true);

	    // rawLabel is kept only when wrapping changed the text. Null means the text was used as
	    // given.
	    rawLabel = Misc.equalOrNull( getText(), text ) ? null : text;
	    adjustTextColor();
	    // Set last: the superclass constructor already calls setText, and those calls must pass
	    // through without wrapping.
	    initialized = true;
	}

	public String getResource() {
	    if( logger.level >= 7 ) logger.lvlBuild( 7, "ChoiceRadioButton.getResource()", 671 ).log();

	    return resource;
	}

	public ChoiceRadioButton setResource( String resource ) {
	    if( logger.level >= 7 ) logger.lvlBuild( 7, "ChoiceRadioButton.setResource(String)", 671 ).addDetail( "resource", resource ).log();

	    this.resource = resource;
	    return this;
	}

	public void adjustTextColor() {
	    if( logger.level >= 7 ) logger.lvlBuild( 7, "ChoiceRadioButton.adjustTextColor()", 690 ).log();

	    // The text colour follows whether the whole group is active.
	    setForeground( UIManager.getColor( RadioOptionGroup.this.isActive() ? "textText" : "textInactiveText" ) );
	}

	boolean initialized;

	@Override
	public void setText( String text ) {
	    if( logger.level >= 7 ) logger.lvlBuild( 7, "ChoiceRadioButton.setText(String)", 698 ).addDetail( "text", text ).log();

	    if( !initialized ) {
		super.setText( text );

		return;
	    }

	    super.setText( ThemeSupport.extendHtmlWrapping( getResourceName(), text ) );
	    rawLabel = Misc.equalOrNull( getText(), text ) ? null : text;
	}

	@Override
	public void updateUI() {
	    if( logger.level >= 7 ) logger.lvlBuild( 7, "ChoiceRadioButton.updateUI()", 712 ).log();

	    SwingUtil.cleanupKeyHandlers( this );

	    super.updateUI();
	    // The border is rebuilt from the current UI defaults after every look-and-feel change.
	    updateBorder();
	    adjustTextColor();

	    // Wraps the raw label again for the new theme.
	    if( rawLabel != null ) {
		super.setText( ThemeSupport.extendHtmlWrapping( getResourceName(), rawLabel ) );
	    }
	}

	private boolean isSearchMatch;

	public void setIsSearchMatch( boolean isSearchMatch ) {
	    if( logger.level >= 7 ) logger.lvlBuild( 7, "ChoiceRadioButton.setIsSearchMatch(boolean)", 726 ).addDetail( "isSearchMatch", isSearchMatch ).log();

	    // The border is only rebuilt when the match state actually changes.
	    if( this.isSearchMatch != isSearchMatch ) {
		this.isSearchMatch = isSearchMatch;
		updateBorder();
	    }
	}

	private void updateBorder() {
	    if( logger.level >= 7 ) logger.lvlBuild( 7, "ChoiceRadioButton.updateBorder()", 737 ).log();

	    Border border;
	    if( isSearchMatch ) {
		// A theme-supplied mark border takes precedence over the built-in line border.
		border = UIManager.getBorder( "OptionGroup.markBorder" );
		if( border == null ) {
		    border = RadioOptionGroup.SEARCH_HIGHLIGHT_BORDER;
		}
	    } else {
		border = EMPTY_BORDER;
	    }
	    // The margin border keeps the button's margin inside the highlight.
	    setBorder( BorderFactory.createCompoundBorder( border, MARGIN_BORDER ) );
	}
    }

    /** Searches the internal configuration of the option group
     * for matches with the given matcher.
     
     * @param matcher a Predicate&lt;String&gt; to test the filterText / searchText
     * @return true if any part of the OptionGroup's configuration matched the specified text, else false
     */
    @Override
    public boolean matchesFilterText( Predicate<String> matcher ) {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "matchesFilterText(Predicate<String>)", 610 ).addDetail( "matcher", matcher ).log();

	if( matcher == null )
	    return true;

	boolean hit = super.matchesFilterText(matcher);

	// Choices and buttons share list positions. Buttons exist only after makeGrid.
	for( int i = 0; i < choices.size(); i++ ) {
	    if( choices.get( i ) instanceof String[] ) {
		boolean localHit = matcher.test( ((String[]) choices.get( i ))[0] );
		hit |= localHit;
		if( buttons != null ) {
		    ((ChoiceRadioButton) buttons.get( i )).setIsSearchMatch( localHit );
		}
	    }
	}

	// Hits accumulate here; a miss never clears the mark.
	isMarked |= hit;

	return hit;
    }

    /** Marks or unmarks the group as a search hit. Unmarking also
     * removes the marks from all choices.
     * @param hit true to mark, false to unmark
     */
    @Override
    public void markSearchHit( boolean doMark ) {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "markSearchHit(boolean)", 642 ).addDetail( "doMark", doMark ).log();

	super.markSearchHit( doMark );

	// Unmarking also removes every per-button highlight.
	if( !doMark ) {
	    if( buttons != null ) {
		for( int i = 0; i < buttons.size(); i++ ) {
		    ((ChoiceRadioButton) buttons.get( i )).setIsSearchMatch( false );
		}
	    }
	}
    }

    public boolean isActive() {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "isActive()", 660 ).log();

	return !disabled;
    }

    /** Manipulates the given radio button to show whether the search
      * matches the button.
      * @param button the radio button to be manipulated 
      * @param hit if true, the button is marked with the highlighting border,
      *  	 otherwise the original border is restored
      */
    public void markChoiceHit( JRadioButton button, boolean hit ) {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "markChoiceHit(JRadioButton,boolean)", 662 ).addDetail( "button", button ).addDetail( "doMark", hit ).log();

	// Both borders come from setupHighlightingBorder and are null until it has run.
	if( hit ) {
	    button.setBorder( highlightingBorder );
	    button.setBorderPainted( true );
	} else {
	    button.setBorder( originalBorder );
	}
    }

    /** Sets up the border for marking matching controls. */
    public void setupHighlightingBorder() {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "setupHighlightingBorder()", 675 ).log();

	if( highlightingBorder == null ) {
	    highlightingBorder = BorderFactory.createLineBorder( DEFAULT_SEARCH_MARK_COLOR );
	    originalBorder = BorderFactory.createEmptyBorder( 1, 1, 1, 1 );
	}
    }
}
