package de.selsaren.lib.option;

import de.selsaren.lib.gui.PopupHandler;
import de.selsaren.lib.gui.PopupManager;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.edit.BooleanOptionEdit;
import de.selsaren.lib.option.edit.OptionEdit;
import de.selsaren.lib.option.group.OptionGroup;
import de.selsaren.lib.util.MapResourceBundle;
import de.selsaren.lib.util.Pair;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

public class IncrementalSearch implements DocumentListener, PopupMenuListener, ActionListener, KeyListener, 
		PopupHandler, ItemListener
{
	// LOGGING AND EXCEPTION
	private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.IncrementalSearch");
	
	// CONSTANTS
	static final int OUTER_LOOP_SIZE = 100; // Size of the outer loop
	static final int INNER_LOOP_SIZE = 100; // Size of the inner loop
	
	// ATTRIBUTES
	// Input Component
	protected JTextComponent text;
	
	// Search Options / Search Parameter
	protected String content;
	/**
	 * Document offset of content; match and history offsets are relative to it, and setCaret adds
	 * it back.
	 */
	protected int contentStart;
	protected Matcher matcher; // Matcher for this search
	/**
	 * Top entry is the current position; the same hit is never pushed twice in a row.
	 */
	protected Stack<Pair<Integer, Integer>> history;
	/**
	 * Matches in ascending start order, content-relative; null until the first hit.
	 */
	protected ArrayList<Pair<Integer, Integer>> matches;
	/**
	 * Index into matches of the current hit, -1 when none is chosen.
	 */
	protected int matchIndex;
	protected boolean ignoreCase;
	protected boolean regexp;
	/**
	 * MULTILINE always stays set; only CASE_INSENSITIVE is switched per search.
	 */
	protected int flags = Pattern.MULTILINE; // Flags for the regexp pattern
	protected boolean reverse;
	protected boolean overwrap;
	protected boolean highlight;

	// Popup menu and popup options
	protected Action actionIsearch, actionIsearchRegion;
	protected KeyStroke isearchKeyStroke, isearchRegionKeyStroke;
	protected Timer delayTimer;
	private boolean noSearchYet;
	protected JPopupMenu popup;
	protected JTextField searchField;
	/**
	 * Shared by every instance and created once by the first popup.
	 */
	protected static OptionSet staticOptions; // Popup option set (static: used for all components and sessions)
	protected OptionGroup optionGroup;
	private JCheckBox moreCheckBox; // Enables/Disables advanced search options
	
	// Highlighting of matches
	public static final Color DEFAULT_ISEARCH_HIGHLIGHTING_COLOR = OptionEdit.DEFAULT_HIGHLIGHTING_COLOR;
	protected Color highlightingColor = DEFAULT_ISEARCH_HIGHLIGHTING_COLOR;
	public static final Color DEFAULT_ISEARCH_REGION_HIGHLIGHTING_COLOR = new Color(255,255,0,46);
	private boolean searchRegion; // the area/region to search
	protected Color regionHighlightingColor =  DEFAULT_ISEARCH_REGION_HIGHLIGHTING_COLOR;
	protected Object regionHighlight; // region to search
	public static final Color DEFAULT_ISEARCH_NO_HIT_COLOR = new Color(223,195,195);
	protected Color origSearchFieldBackgroundColor, searchFieldNoHitColor = DEFAULT_ISEARCH_NO_HIT_COLOR;
	
	// Threaded searching
	protected Thread searchThread;
	/**
	 * Set only by maybeAbortSearching; the search thread checks it between blocks and clears it at
	 * start and end.
	 */
	protected boolean abortSearching;
	
	// CONSTRUCTORS
	public IncrementalSearch(JTextComponent text)
	{
		// this() loads the keystrokes and builds the popup, which must happen before the actions
		// are bound to them.
		this();
		if (logger.level>=7)
			logger.lvlBuild(7, "IncrementalSearch(JTextComponent)", 281)
				.addDetail("text", text).log();
		this.text = text;
		
		// Enable an incremental search on the text component
		actionIsearch = new AbstractAction()
        {
			public void actionPerformed(ActionEvent e)
            {
				showIsearchPopup(text, false);
            }
        };
        this.text.registerKeyboardAction(actionIsearch, "Isearch",
        	isearchKeyStroke, JComponent.WHEN_FOCUSED);
        // Enable a region incremental search on the text component
        actionIsearchRegion = new AbstractAction()
        {
			public void actionPerformed(ActionEvent e)
            {
				// Region search needs a selection; without one the key does nothing.
				if (getSelectedText()!=null)
					showIsearchPopup(text, true);
            }
		};
        this.text.registerKeyboardAction(actionIsearchRegion, "IsearchRegion",
        	isearchRegionKeyStroke, JComponent.WHEN_FOCUSED);
	}
	public IncrementalSearch()
	{
        // Get Key stroke
		isearchKeyStroke = KeyOption.getKeyStrokeForResource("option.isearch");
		isearchRegionKeyStroke = KeyOption.getKeyStrokeForResource("option.isearchregion");
		
		// Init Popup
		initPopup();
	}
	
	// PUBLIC METHODS
	public void showIsearchPopup(Component parent, boolean bSearchRegion)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "showIsearchPopup(Component,boolean)", 335)
				.addDetail("parent", parent)
				.addDetail("bSearchRegion", bSearchRegion).log();
		// Only a fresh popup resets the search; re-showing an open one, as the "more" checkbox
		// does, keeps content, history and matches.
		if (!popup.isVisible())
			initSearch(bSearchRegion);
		if (parent!=null)
		{
			// First Step:
			// Depending on the component treat the 'parent'-Component in a special way
			if (parent.getParent()!=null && parent.getParent() instanceof JViewport)
			{
				parent = parent.getParent();
				if (parent.getParent()!=null && parent.getParent() instanceof JScrollPane)
					parent = parent.getParent();
			}
			if (logger.level>=10)
				logger.lvlBuild(10, "showIsearchPopup(Component,boolean)", 348)
					.add("Parent for popup").add(parent).log();
			// Read the options and update the visibility of the 
			// advanced search options
			optionGroup.update(staticOptions);
			// With "more" off, the advanced options are added again with their default values, so
			// hidden options cannot affect the search.
			boolean bMore = staticOptions.getBoolean("isearch.more", false);
			if (!bMore)
				// Init the advanced search options
				initAdvancedStaticOptions();
			optionGroup.findEdit("isearch.reverse").getParent()
				.setVisible(bMore);
			// Compute the position af the popup
			int x = parent.getSize().width-popup.getPreferredSize().width;
			int y = popup.getPreferredSize().height*-1;
			// Update the components
            if (logger.level>=10)
				logger.lvlBuild(10, "showIsearchPopup(Component,boolean)", 361)
					.add("Show pupup").log();
			popup.setSize(popup.getPreferredSize());
			// setVisible(true) does nothing on a popup that is already visible, so it is hidden
			// first to let show() apply the new size and place; this runs the popup listener pair,
			// which re-registers the field listeners and sets noSearchYet again.
			popup.setVisible(false);
			popup.show(parent, x, y);
		    // Setting the focus to the textfield
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					searchField.requestFocus();
				}
			});
		}
	}
	
	/**
	 * Return the KeyStroke for incremental search
	 */
	public KeyStroke getKeyStroke()
	{
		return isearchKeyStroke;
	}
	/**
	 * Return the KeyStroke for region incremental search
	 */
	public KeyStroke getRegionKeyStroke()
	{
		return isearchRegionKeyStroke;
	}
	/**
	 * Return the document
	 */
	protected Document getDocument()
	{
		return text.getDocument();
	}
	/**
	 * Return the content/text of the document
	 */
	protected String getText()
	{
		return text.getText();
	}
	/**
	 * Return the (text)component
	 */
	protected JComponent getTextComponent()
	{
		return text;
	}
	/**
	 * Return the currently selected/marked text
	 */
	protected String getSelectedText()
	{
		return text.getSelectedText();
	}
	/**
	 * Return the caret
	 */
	protected Pair<Integer, Integer> getCaret()
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "getCaret()", 477).log();
		// Mark and dot are ordered so the pair is (lower, upper) whatever the selection direction;
		// these are document offsets, not content-relative.
		int mark = text.getCaret().getMark();
        int dot = text.getCaret().getDot();
        if (dot>mark)
        	return new Pair<Integer, Integer>(new Integer(mark), new Integer(dot));
        else
        	return new Pair<Integer, Integer>(new Integer(dot), new Integer(mark));
	}
	/**
	 * Set the caret
	 */
	protected void setCaret(Pair<Integer, Integer> position)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "setCaret(Pair<Integer, Integer>)", 496)
				.addDetail("position", position).log();
		int from = position.getFirst().intValue();
		int to = position.getSecond().intValue();
		// Set the position
		text.getCaret().setDot(from+getContentStart());
		text.getCaret().moveDot(to+getContentStart());
		text.getCaret().setSelectionVisible(true);
		
		// Try to scroll to center the part of the text, where the caret is set
		scrollCaretToCenterLine();
	}
	// Try to scroll to center the caret
	protected void scrollCaretToCenterLine()
	{
		if (text!=null && text.getParent() instanceof JViewport)
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// The caret is cast to DefaultCaret for its location and size. The rectangle is as
				// tall as the viewport and centred on the caret line; e.g. caret y 1000, height 16
				// and viewport 400 give a rectangle from 808 to 1208, which scrolls the caret line
				// to the middle.
				Point location = ((DefaultCaret)text.getCaret()).getLocation();
				int width = ((DefaultCaret)text.getCaret()).width;
				int height = ((DefaultCaret)text.getCaret()).height;
				int vpheight = text.getParent().getHeight();
				Rectangle rect = new Rectangle(location.x,location.y+(height/2)-(vpheight/2),width,vpheight);
				text.scrollRectToVisible(rect);
			}
		});
	}
	/**
	 * Highlighting a specific region
	 * 
	 * @param start starting offset
	 * @param end ending offset
	 */
	public void highlight(int start, int end)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "highlight(int,int)", 543)
				.addDetail("start", start)
				.addDetail("end", end).log();
		// Check if there is a valid highlighter
		Highlighter highlighter = getHighlighter();
		// Highlighters other than DefaultHighlighter are skipped without highlighting.
		if (highlighter!=null && highlighter instanceof DefaultHighlighter)
		{
			// Try highlighting
			try
			{
				highlighter.addHighlight(start, end,
					new DefaultHighlighter.DefaultHighlightPainter(getHighlightingColor()));
			}
			catch (BadLocationException ex)
			{
				if (logger.level>=3)
					logger.lvlBuild(3, "highlight(int,int)", 552)
						.add("ex", ex).log();
			}
		}
	}
	/**
	 * Remove all Highlights
	 */
	public void dehighlight()
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "dehighlight()", 563).log();
		if (getHighlighter()!=null)
			getHighlighter().removeAllHighlights();
		// removeAllHighlights also removed the region highlight, so its tag is stale.
		regionHighlight = null; // Set the region highlight to null
	}
	/**
	 * Highlight the specified region
	 * 
	 * @param start
	 * @param end
	 */
	public void regionHighlight(int start, int end)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "regionHighlight(int,int)", 580)
				.addDetail("start", start)
				.addDetail("end", end).log();
		// Check if there is a valid highlighter
		Highlighter highlighter = getHighlighter();
		if (highlighter!=null && highlighter instanceof DefaultHighlighter)
		{
			// Try highlighting the region
			try
			{
				// The tag is kept so removeRegionHighlight can remove just the region and leave
				// match highlights.
				regionHighlight = highlighter.addHighlight(start, end,
					new DefaultHighlighter.DefaultHighlightPainter(getRegionHighlightingColor()));
			}
			catch (BadLocationException ex)
			{
				if (logger.level>=3)
					logger.lvlBuild(3, "regionHighlight(int,int)", 589)
						.add("ex", ex).log();
			}
		}
	}
	/**
	 * Remove the highlighting of the search region
	 */
	public void removeRegionHighlight()
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "removeRegionHighlight()", 600).log();
		Highlighter highlighter = getHighlighter();
		if (highlighter!=null && highlighter instanceof DefaultHighlighter &&
			regionHighlight!=null)
			highlighter.removeHighlight(regionHighlight);
	}
	// Create the search popup with its options and search field
	protected void initPopup()
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "initPopup()", 620).log();
		// Create primary structures
		popup = new JPopupMenu();
		// First create the static options for the search
		if (staticOptions==null)
			initStaticOptions();
		// Then create the option group for the search (is used to
		// read/write value from UI and users values)
		optionGroup = OptionGroup.makeGroup("isearch", staticOptions);
		// Add an item listener to 'more' to update search options
		if (optionGroup!=null)
		{
			// Get advanced search option group and add this as item listener to the
			// checkboxes of the options to keep the focus on the search input field
			OptionGroup advancedOptionGroup = optionGroup.findGroup("isearch.advanced");
			if (advancedOptionGroup!=null)
				for (int i=0; i<advancedOptionGroup.getMemberCount(); i++)
					((BooleanOptionEdit)advancedOptionGroup.getMember(i)).getCheckBox().addItemListener(this);
			// Add listener to the more checkbox
			OptionEdit more = optionGroup.findEdit("isearch.more");
			if (more!=null)
			{
				moreCheckBox = ((BooleanOptionEdit)more).getCheckBox();
				if (moreCheckBox!=null)
					moreCheckBox.addItemListener(this);
			}
			// Add the option group to the center of border layout in the poup
			popup.add("Center", optionGroup.getComponent());
		}
		// Create a textfield and add it to the popup
		searchField = new JTextField(10);
		searchField.setName("searchField");
		// Save the original background color of the field to change the background color in case of no search success
		origSearchFieldBackgroundColor = searchField.getBackground();
		popup.add("South", searchField);
		popup.addPopupMenuListener(this);
	}	
	// Create and add static search options
	protected void initStaticOptions()
	{
		// Create static option set
		staticOptions = new OptionSet("isearch.set");
		// Title
		staticOptions.add(new LabelOption("isearch.titletext"));
		// Checkbox to enable advanced options
		staticOptions.add(new BooleanOption("isearch.more", false));
		// Init the advanced options
		initAdvancedStaticOptions();
	}
	/**
	 * Create the advanced search options
	 */
	private void initAdvancedStaticOptions()
	{
		// Reverse option
		staticOptions.add(new BooleanOption("isearch.reverse", false));
		// Ignore case
		staticOptions.add(new BooleanOption("isearch.ignorecase", true));
		// Enable RegExp
		staticOptions.add(new BooleanOption("isearch.regexp", false));
		// Highlight
		staticOptions.add(new BooleanOption("isearch.highlight", true));
		// Overwrap at the beginning/end of the document
		staticOptions.add(new BooleanOption("isearch.overwrap", false));
	}
	// Initialize the search by setting up the text to search
	protected void initSearch(boolean bSearchRegion)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "initSearch(boolean)", 695)
				.addDetail("bSearchRegion", bSearchRegion).log();
		this.searchRegion = bSearchRegion;
		this.history = null; // History buffer list is initialised when the first string is typed
		this.matches = null;
		setContentStart(0);
		// If the flag is not set to search in the selected region, set the selected text to search phrase
		if (!this.searchRegion && getSelectedText()!=null)
		{
			this.searchField.setText(getSelectedText());
			this.searchField.selectAll();
		}
		else if (this.searchField.getText()!=null)
			this.searchField.selectAll();
		dehighlight();
		setContent();
	}
	// Copy the editors/jtextcomponents text to String content
	protected void setContent()
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "setContent()", 723).log();
		int length;
		try
		{
			// Set the content of the search
			int matchStart = getCaret().getFirst().intValue();
			int matchEnd = getCaret().getSecond().intValue();
			// Plain search covers the whole document from offset 0; region search takes the
			// selection as content and its start as contentStart.
			if (!searchRegion)
			{
				// Search in whole text
				setContentStart(0);
				length = getDocument().getLength()-getContentStart();
				content = getDocument().getText(getContentStart(), length);
				// History is seeded with an empty pair at the caret start so the first search
				// begins at the caret.
				storeHistory(new Pair<Integer, Integer>(getCaret().getFirst(), getCaret().getFirst()));
			}
			else
			{
				// Search in marked text
				setContentStart(matchStart); // Save the OFFSET at beginning of the selected region or text
				length = matchEnd-matchStart;
				content = getDocument().getText(matchStart, length);
				storeHistory(new Pair<Integer, Integer>(0, 0));
			}
		}
		catch (BadLocationException ex)
		{
			if (logger.level>=3)
				logger.lvlBuild(3, "setContent()", 741)
					.add("ex", ex).log();			
		}
		catch (Throwable t)
		{
			if (logger.level>=1)
				logger.lvlBuild(1, "setContent()", 743).log();
			t.printStackTrace();
		}
		// Check critical condition
		if (content==null)
		{
			// Reset content and offset
			content = getText();
			setContentStart(0);
		}
		if (logger.level>=10)
			logger.lvlBuild(10, "setContent()", 751)
				.add("content", content).log();
		// Needs content set, since the region highlight is sized by its length.
		resetHighlights();
	}
	/**
	 * Cause new search and delays this a bit (after the user released the key)
	 * 
	 * @param fromCurrentPosition search start from the current position
	 */
	protected void delayedNewSearch(final boolean fromCurrentPosition)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "delayedNewSearch(boolean)", 764)
				.addDetail("fromCurrentPosition", fromCurrentPosition).log();
		// A search is pending now
		noSearchYet = false;
		// Created once: the listener keeps the fromCurrentPosition value of the first call, and
		// later calls only restart the timer.
		if (delayTimer==null)
		{
			// Init the timer
			delayTimer = new Timer(500, new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					runNewSearch(fromCurrentPosition);
				}
			});
			delayTimer.setRepeats(false);
		}
		// Start timer (restart if it is already running)
		delayTimer.restart();
	}
	/**
	 * Start a new search
	 * 
	 * @param fromCurrentPosition search start from the current position
	 */
	protected void runNewSearch(boolean fromCurrentPosition)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "runNewSearch(boolean)", 792)
				.addDetail("fromCurrentPosition", fromCurrentPosition).log();
		// Tell a previous search that is still running to abort.
		maybeAbortSearching();
		// Check whether the search thread is still aborting the previous
		// search. If so wait a bit and retry.
		if (isDuringAbortSearching())
		{
			delayedNewSearch(fromCurrentPosition);
			return;
		}
		// A new search is started anyway!
		noSearchYet = false;
		searchField.setBackground(origSearchFieldBackgroundColor);
		// Check/Set from where to search
		int startingFrom = 0;
		if (fromCurrentPosition && history!=null && history.size()>0)
			startingFrom = history.peek().getFirst().intValue(); 
		// Reset stored matches from select data
		this.matches = null;
		optionGroup.readValues();
		this.ignoreCase = staticOptions.getBoolean("isearch.ignorecase", false);
		if (ignoreCase)
			this.flags = this.flags | Pattern.CASE_INSENSITIVE;
		else
			this.flags = this.flags & ~Pattern.CASE_INSENSITIVE;
		this.regexp = staticOptions.getBoolean("isearch.regexp", false);
		this.reverse = staticOptions.getBoolean("isearch.reverse", false);
		this.highlight = staticOptions.getBoolean("isearch.highlight", false);
		this.overwrap = staticOptions.getBoolean("isearch.overwrap", false);
		// Get the fist next match, store the information and 
		// highlight all matches
		getFirstMatchAndHighlight(startingFrom);
	}
	// Continue a started search by carrying on from a position given by history
	protected void continueSearch()
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "continueSearch()", 834).log();
		// Check whether the search thread is still aborting the previous
		// search. If so return.
		if (isDuringAbortSearching())
			return;
		// Check whether the search options has changed
		if (optionGroup.isModified())
		{
			optionGroup.readValues();
			runNewSearch(true);
			return;
		}
		// Check if we haven't done a search yet
		if (noSearchYet)
		{
			runNewSearch(true);
			return;
		}
		// Check again (more time safe) if there as no other stored data
		if (history==null || history.size()==0)
		{
			// Start a new search from the current position
			runNewSearch(false);
			return;
		}
		// Search a hit
		Pair<Integer, Integer> hit = getNextMatch();
		// Without overwrap getNextMatch returns the same match again at either end, so a hit equal
		// to the top of history means there is nothing further and the caret stays; with overwrap
		// a single match is accepted again.
		if (hit!=null && (overwrap||!history.peek().equals(hit)))
		{
			// Put the hit and put the mark on it
			storeHistory(hit);
			setCaret(hit);
		}
	}
	// Get the next match and highlight all other matches
	protected void getFirstMatchAndHighlight(final int startingFrom)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "getFirstMatchAndHighlight(int)", 876)
				.addDetail("startingFrom", startingFrom).log();
		// Reset Matches
		matches = null;
		matchIndex = -1;
		// Reset highlights
		resetHighlights();
		// If there is no search term, skip the hole searching
		if (getQuery().length()<=0)
			return;
		
		// Test a pattern match and highlight all matches
		final String query = getQuery();
		if (this.regexp==true)
		{
			// Check whether the pattern is correct
			try
			{
				// Compile Pattern and create a matcher for it
				Pattern pattern = Pattern.compile(query, flags);
				matcher = pattern.matcher(getContent());
			}
			catch (PatternSyntaxException ex)
			{
				// An incomplete pattern while typing is expected, so the search is skipped without
				// logging.
				return;
			}
			catch (Exception ex)
			{
				if (logger.level>=1)
					logger.lvlBuild(1, "getFirstMatchAndHighlight(int)", 896)
						.add("ex", ex).log();
			}
		}
		// Build the content for highlighting and search within the thread 
		// tp give the user the chance to abort the search in another 
		// thread for example by entering a new search phrase
		searchThread = new Thread(new Runnable()
		{
			public void run()
			{
				// Interval of the current match
				Pair<Integer, Integer> firstHit = null;
				int outerStart = 0;
				boolean firstHitFound = false;
				boolean hitFound = false;
				// Set as soon as the content holds no further matches
				boolean noMoreHits = false;
				
				// Reset abort flag
				abortSearching = false;

				// Test a complete pattern match and highlight all matches
				for (int i=0; i<OUTER_LOOP_SIZE; i++)
				{
					// Check whether to abort the current search
					if (abortSearching)
					{
						if (logger.level>=8)
							logger.lvlBuild(8, "getFirstMatchAndHighlight(int).Thread.Runnable.run()", 913)
								.add("searching abborted...").log();
						break;
					}					

					// Collect and highlight the next block of matches as long
					// as the end of the matches has not been reached
					if (noMoreHits==false)
					{
						// Loop for matching and highlighting
						for (int j=0; j<INNER_LOOP_SIZE; j++)
						{
							hitFound = false;
							int start = -1;
							int end = -1;
							if (outerStart<getContent().length())
							{
								// Get the first match
								if (regexp==true)
								{
									// find(int) resets the matcher and searches from that offset.
									if (matcher!=null && matcher.find(outerStart))
									{
										hitFound = true;
										start = matcher.start();
										end = matcher.end();
									}
								}
								else
								{
								    // Change the non breaking space to a breaking one
									String tmp = getContent().substring(outerStart, getContent().length());
									// The replacement keeps the length, so offsets in tmp still
									// map onto content.
									tmp = tmp.replaceAll("\u00A0", " ");
									if (ignoreCase)
										tmp = tmp.toLowerCase();
									int index = tmp.indexOf(ignoreCase?query.toLowerCase():query);
									if (index>=0)
									{
										hitFound = true;
										start = outerStart + index;
										end = outerStart + index + query.length();
									}
								}
							}
							if (hitFound==false)
							{
								noMoreHits = true;
								break;
							}
							// If a match is found add it to the list of matches
							if (matches==null)
								matches = new ArrayList<Pair<Integer, Integer>>();
							matches.add(new Pair<Integer, Integer>(new Integer(start),new Integer(end)));
							// Use the match
							if ((firstHitFound==false && start>=startingFrom) || 
								(reverse && end<startingFrom))
							// Remember the first match from the starting position or,
							// if reverse, the last one before it
							{
								firstHitFound = true;
								// The next index to start doing the next search from
								matchIndex = matches.size()-1;
							}
							// Set the new Match position for the next loop from
							// where the next search is done
							outerStart = start+1;
						}
					
						// Highlight current block
						if (highlight && matches!=null)
						{
							// Block i covers matches i*100 to i*100+99; each block is queued on
							// the event thread on its own, so highlights appear while the search
							// goes on.
							final int start = i*INNER_LOOP_SIZE;
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									for (int i=start; i<start+INNER_LOOP_SIZE && i<matches.size(); i++)
									{
										Pair<Integer, Integer> match = matches.get(i);
										int matchStart = match.getFirst().intValue();
										int matchEnd = match.getSecond().intValue();
										highlight(matchStart+getContentStart(), matchEnd+getContentStart());
									}
								}
							});
						}
						// Blocks repeat until one reaches the end of the content; only the
						// iteration after that places the caret.
						continue;
					}
				
					// Set the caret to right position
					if (matches!=null && matchIndex>=0)
					{
						// Get the first hit
						if (reverse && matchIndex==0 && matches.get(0).getSecond().intValue()>=startingFrom)
							matchIndex = matches.size()-1;
						firstHit = matches.get(matchIndex);
						// Store position and set the caret
						storeHistory(firstHit);
						final Pair<Integer, Integer> pos = firstHit;
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								setCaret(pos);
							}
						});
					}
					break;
				}
				// Display info if there is no match
				if (firstHit==null && !abortSearching)
					searchField.setBackground(searchFieldNoHitColor);
					
				// Write out
				if (logger.level>=8)
					logger.lvlBuild(8, "getFirstMatchAndHighlight(int).Thread.Runnable.run()", 1011)
						.add("firstMatch", firstHit).log();
				
				// Reset abort flag again to its default value
				abortSearching = false;
			}
		});
		searchThread.start();
	}

	/**
	 * @return next searchhit
	 */
	protected Pair<Integer, Integer> getNextMatch()
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "getNextMatch()", 1027).log();
		// Interval of the current match
		Pair<Integer, Integer> hit = null;
		if (matches!=null)
		{
			// At either end without overwrap the index stays put and the same match is returned;
			// with no matches the result is null.
			if (reverse)
			{
				if (matchIndex>0)
					matchIndex--;
				else if (overwrap)
					// Take the last match, if no earlier (better) match, then the current can match
					matchIndex = matches.size()-1;
			}
			else
			{
				if (matchIndex<matches.size()-1)
					matchIndex++;
				else if (overwrap)
					// Take the first match, if no later (better) match, then the current can match
					matchIndex = 0;
			}
			hit = matches.get(matchIndex);
		}
		// Return the hit
		return hit;
	}
	
	// Abort searching process if it is still running
	protected boolean maybeAbortSearching()
	{
		// Check whether the thread is still running
		if (searchThread!=null && searchThread.isAlive())
		{
			abortSearching = true;
			return true;
		}
		else
			return false;
	}
	
	// Check whether a previous search is still being aborted
	protected boolean isDuringAbortSearching()
	{
		// Check whether abort was requested but the search thread is still running
		if (abortSearching && searchThread!=null && searchThread.isAlive())
			return true;
		else
			return false;
	}
	
	// Getter content
	protected String getContent()
	{
		return content;
	}
	// Getter content start
	protected int getContentStart()
	{
		return contentStart;
	}
	// Setter content start
	protected void setContentStart(int contentStart)
	{
		this.contentStart = contentStart;
	}
	// Check if a given pair matches the currently given search options
	// 0 - no, 1 - 100%, 2 - only beginning
	private int matchHit(String query, String part)
	{
		int status = 0;
		if (regexp==true)
		{
			try
			{
				// Compile Pattern and create a matcher to it
				Pattern pattern = Pattern.compile(query, flags);
				Matcher matcher = pattern.matcher(part);
				if (matcher.find(0) && matcher.start()==0)
				{
					if (matcher.end()==query.length())
						// Matches completely
						status = 1;
					else
						// Only a part
						status = 2;
				}
			}
			catch (PatternSyntaxException ex)
			{
				return 0;
			}
			catch (Exception ex)
			{
				if (logger.level>=1)
					logger.lvlBuild(1, "matchHit(String,String)", 1165)
						.add("ex", ex).log();
			}
		}
		else
		{
		    // Change the non breaking space to a breaking one
			part = (ignoreCase)?part.toLowerCase():part;
			// Non-breaking spaces become plain spaces so they match a typed space, as in the
			// search loop.
			part = part.replaceAll("\u00A0", " ");
			query = (ignoreCase)?query.toLowerCase():query;
			if (query.equals(part)) 
				// Matches completely
				status = 1;
			else if (query.startsWith(part))
				// Only a part
				status = 2;
		}
		return status;
	}
	// Return the search text written in the editor component
	protected String getQuery()
	{
		return this.searchField.getText();
	}
	// Store a hit and catch some rules
	protected void storeHistory(Pair<Integer, Integer> hit)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "storeHistory(Pair<Integer, Integer>)", 1202)
				.addDetail("hit", hit).log();
		if (hit==null)
			return;
		// Put the first position always onto the history stack
		if (history==null)
			this.history = new Stack<Pair<Integer, Integer>>();
		// Consecutive duplicates are not pushed, so stepping back never lands on the same hit
		// twice.
		if (history.size()>0) // Is there a previous complete-matched search input
		{
			if (hit.equals(history.peek()) == false) // Is the new hit not the last one on the stack
				history.push(hit);
		}
		else
			history.push(hit);
	}
	/**
	 * Getter for the current highlighter
	 * 
	 * @return current Highlighter
	 */
	protected Highlighter getHighlighter()
	{
		if (text!=null)
			return text.getHighlighter();
		return null;
	}
	/**
	 * Getter for highlighting color
	 * 
	 * @return highlighting color
	 */
	protected Color getHighlightingColor()
	{
		return highlightingColor;
	}
	/**
	 * Getter for the region highlighting color
	 * 
	 * @return region highlighting color
	 */
	protected Color getRegionHighlightingColor()
	{
		return regionHighlightingColor;
	}
	/**
	 * Remove all highlights and add the search region highlight (if it is actived)
	 */
	protected void resetHighlights()
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "resetHighlights()", 1275).log();
		dehighlight();
		// Check if region incremental search
		if (searchRegion)
			regionHighlight(getContentStart(), getContentStart()+getContent().length());
	}
	/**
	 * Set the caret/cursor to 0,0 in the document
	 */
	protected void resetCaret()
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "resetCaret()", 1288).log();
		setCaret(new Pair<Integer, Integer>(new Integer(0), new Integer(0)));
	}
	/**
	 * Reset the current position to the previous position if the
	 * current hit is a 100% match of the query
	 * 
	 * @return true if a new search has to be started,
	 *   false if the event should be dropped
	 */
	protected boolean stepBack()
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "stepBack()", 1301).log();
		boolean bReturn = true;
		if (history==null || history.size()==0)
			return bReturn;
		// Read the current hit, try to match the existing query to the 
		// current sub string. If a 100% match, replace the hit with
		// the previous one.
		if (history.size()==1)
		{
			history.pop();
			// Get the next index of the match the next search should start from
			if (reverse)
				matchIndex++;
			else
				matchIndex--;
			resetHighlights();
			bReturn = true;
		}
		else
		{
			Pair<Integer, Integer> present = history.peek();
			int presentStart = present.getFirst().intValue();
			int presentEnd = present.getSecond().intValue();
			// History entries are taken as content-relative offsets here.
			String part = getContent().substring(presentStart, presentEnd);
			// Check case, region, regexp
			switch (matchHit(getQuery(), part))
			{
			case 0:
				// The last hit does not match to the new query/query reduction
				bReturn = true;
				break;
			case 1:
				// 100% match, replace current match with the previous one
				history.pop();
				if (reverse)
					matchIndex++;
				else
					matchIndex--;
				Pair<Integer, Integer> prev = history.peek();
				int prevStart = prev.getFirst().intValue();
				int prevEnd = prev.getSecond().intValue();
				// Equal lengths mean both hits came from Enter on the same query, so backspace
				// first walks back through those hits and only then deletes characters.
				if (prevEnd-prevStart==presentEnd-presentStart)
				// If the previous and the present position have the same length
				// set the current caret to the previous hit and do not execute 
				// a delete and new search
				{
					// Returning false makes keyPressed consume the backspace, so the field keeps
					// its text and no new search starts.
					bReturn = false;
					setCaret(prev);
				}
				else
				// The length of the previous hit and the present hit are different
				{
					bReturn = true;
				}
				break;
			case 2:
				// Only the beginning matches
				bReturn = true;
				break;
			default:
				// No status defined
				break;
			}
		}
		return bReturn;
	}
	
	// INTERFACE IMPLEMENTATION
	//  PopupMenuListener
	/**
	 * PopupMenuListener interface: set the document listener of the search textfield
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "popupMenuWillBecomeVisible(PopupMenuEvent)", 1364)
				.addDetail("e", e).log();
		// Field listeners exist only while the popup is visible and are removed when it hides, so
		// they are never registered twice.
		searchField.getDocument().addDocumentListener(this);
		searchField.addActionListener(this);
		searchField.addKeyListener(this);
		searchField.setBackground(origSearchFieldBackgroundColor);
		// No search was yet executed up to now
		noSearchYet = true;
	}
	/**
	 * PopupMenuListener interface: removes the document listener of the search textfield
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "popupMenuWillBecomeInvisible(PopupMenuEvent)", 1377)
				.addDetail("e", e).log();
		searchField.getDocument().removeDocumentListener(this);
		searchField.removeActionListener(this);
		searchField.removeKeyListener(this);
		// Remove highlightings
		removeRegionHighlight();
		optionGroup.readValues();
	}
	/**
	 * PopupMenuListener interface: dummy, don't use
	 */
	public void popupMenuCanceled(PopupMenuEvent e)
	{
		// Nothing
	}

	// DocumentListener
	public void insertUpdate(DocumentEvent e)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "insertUpdate(DocumentEvent)", 1404)
				.addDetail("e", e).log();
		try
		{
			delayedNewSearch(true);
		}
		catch (Throwable t)
		{
			if (logger.level>=1)
				logger.lvlBuild(1, "insertUpdate(DocumentEvent)", 1409)
					.add("ex", t).log();
		}
	}
	public void removeUpdate(DocumentEvent e)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "removeUpdate(DocumentEvent)", 1417)
				.addDetail("e", e).log();
		try
		{
			delayedNewSearch(true);
		}
		catch (Throwable t)
		{
			if (logger.level>=1)
				logger.lvlBuild(1, "removeUpdate(DocumentEvent)", 1422)
					.add("ex", t).log();
		}
	}
	public void changedUpdate(DocumentEvent e)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "changedUpdate(DocumentEvent)", 1430)
				.addDetail("e", e).log();
		try
		{
			delayedNewSearch(true);
		}
		catch (Throwable t)
		{
			if (logger.level>=1)
				logger.lvlBuild(1, "changedUpdate(DocumentEvent)", 1435)
					.add("ex", t).log();
		}
	}
	
	// ActionListener
	public void actionPerformed(ActionEvent e)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "actionPerformed(ActionEvent)", 1447)
				.addDetail("e", e).log();
		try
		{
			// Check whether there is no searching running. The enter key
			// should trigger y continues search only if no searching is
			// running
			if ((delayTimer==null || delayTimer.isRunning()==false) &&
				(searchThread==null || searchThread.isAlive()==false))
				continueSearch();
		}
		catch (Throwable t)
		{
			if (logger.level>=1)
				logger.lvlBuild(1, "actionPerformed(ActionEvent)", 1460)
					.add("ex", t).log();
		}
	}
	
	// ItemListener interface implementation
	/**
	 * Change of checkboxes
	 */
	public void itemStateChanged(ItemEvent e)
	{
		if (logger.level>=7)
			logger.lvlBuild(7, "itemStateChanged(ItemEvent)", 1477)
				.addDetail("e", e).log();
		// Toggling "more" re-shows the popup to show or hide the advanced options; other
		// checkboxes hand the focus back to the field.
		if (e.getSource()==moreCheckBox)
		{
			// Show the poup again to 'unhide' the advanced search options
			Component c = popup.getInvoker();
			// The invoker is null until the popup has been shown once.
			if (c!=null)
			{
				// Update the search option values
				optionGroup.readValues();
				// Show the popup again
				showIsearchPopup(c, false);
			}
		}
		else
		{
			// Focus on the search field
			searchField.requestFocus();
		}
	}
	
	// KeyListener interface implementation
	/** 
	 * KeyListener interface: react on escape and backspace and 
	 * return/enter (get even by ActionListener) 
	 */
	public void keyPressed(KeyEvent e)
	{
		// Consumed so the text component does not also act on Escape.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			popup.setVisible(false);
			// Tell searching thread (if it's running) to abort
			this.maybeAbortSearching();
			e.consume();
		}
		else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
		{
			// Without history the field deletes as usual, and the removal still starts a delayed
			// search through the document listener.
			if (history!=null)
			{
				// Step back in history
				if (stepBack())
					// ...continue searching at last position...
					delayedNewSearch(true);
				else
					// ...do not continue searching at last 
					// position...
					e.consume();
			}
		}
		else if ((e.getKeyCode()==KeyEvent.VK_UP) || (e.getKeyCode() == KeyEvent.VK_DOWN) ||
			(e.getKeyCode() == KeyEvent.VK_PAGE_UP) || (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN))
		{
			// Forward navigation keys to component, but consume the 
			// event, so the disered movement has to take place only once
			getTextComponent().dispatchEvent(e);
			e.consume();
		}
	}
	public void keyReleased(KeyEvent e)
	{
	}
	public void keyTyped(KeyEvent e)
	{
	}
	
	// POPUP HANDLER INTERFACE IMPLEMENTATION
	/**
	 * Implementation of Popup handler interface
	 */
	public boolean fillPopup(PopupManager manager, Component invoker, JPopupMenu popup,
		MapResourceBundle bundle, int x, int y, boolean keyboard)
	{
		// Add some extra menu entrys
		// Handler for text components supply search behaviour
		if (invoker instanceof JTextComponent)
		{
			// Reload menu item to get the tooltip
			manager.setupAction(actionIsearch, bundle, "popup.isearch");
			JMenuItem menuItem = manager.createMenuItem("isearch", bundle, "popup.isearch", actionIsearch, true);
			menuItem.setAccelerator(isearchKeyStroke);
			manager.addSeparator(-1, ""); // Add separator to more dynamic area
			manager.addMenuItem(menuItem, -1, "");
	        
			// Reload menu item to get the tooltip
			manager.setupAction(actionIsearchRegion, bundle, "popup.isearchregion");
			menuItem = manager.createMenuItem("isearchregion", bundle, "popup.isearchregion", actionIsearchRegion, true);
			menuItem.setAccelerator(isearchRegionKeyStroke);
			manager.addMenuItem(menuItem, -1, "");
			// Check if there is any selected text, if not disable the region search item
			if (getSelectedText()!=null)
				menuItem.setEnabled(true);
			else
				menuItem.setEnabled(false);
			
			// True tells the manager that entries were added.
			return true;
		}
		
		// No additional menu parts were set
		return false;
	}
}
