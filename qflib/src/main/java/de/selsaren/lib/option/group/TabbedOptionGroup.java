/*
 * Builds a tabbed pane with one tab per member option group, reading "numtabs" and "tabN.group"
 * from configuration. The constructor creates the members, and getComponent builds the pane on
 * first use from each member's own component. The pane's selection model will not leave a tab
 * whose group fails checkValues. A change listener keeps only the selected tab's title bold
 * through HTML tags, and a theme-update observer reapplies the border.
 */
package de.selsaren.lib.option.group;

import de.selsaren.lib.gui.Grid;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.notifications.DefaultNotificationCenter;
import de.selsaren.lib.notifications.Observer;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class TabbedOptionGroup extends OptionGroup {

    private static final QFLogger logger = new QFLogger( "de.selsaren.lib.option.group.TabbedOptionGroup" );

    protected TabbedOptionGroup() {
    }

    public TabbedOptionGroup( String name, OptionSet options ) {
	super( name, options );

	if( logger.level >= 7 ) logger.lvlBuild( 7, "TabbedOptionGroup(String,OptionSet)", 153 ).addDetail( "name", name ).addDetail( "options", options ).log();

	// Members must exist before makePane runs, because makePane iterates over them to create the
	// tabs.
	createMembers();
    }

    @Override
    public Component getComponent() {
	// The pane is built once, and later calls return the same instance.
	if( pane == null ) {
	    makePane();
	}

	return pane;
    }

    @Override
    protected void createMembers() {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "createMembers()", 192 ).log();

	Option.getResources();

	members = new ArrayList();

	// A missing key yields -1, which is logged; the loop then runs zero times and the group has no
	// members.
	int numTabs = getInt( "numtabs", -1 );

	if( numTabs < 0 && logger.level >= 1 ) logger.lvlBuild( 1, "createMembers()", 199 )
	        .add( "No numtabs for TabbedOptionGroup " )
	        .add( name )
	        .log();

	for( int i = 1; i <= numTabs; i++ ) {
	    String tg = getString( "tab" + i + ".group", null );

	    // Skipped tabs shift later members down. For example, if tab2.group is missing, tab3's
	    // group becomes member index 1, and makePane titles it from "tab2.title".
	    if( tg == null ) {
		if( logger.level >= 1 ) logger.lvlBuild( 1, "createMembers()", 205 )
		        .add( "No group for tab " )
		        .add( i )
		        .add( " in TabbedOptionGroup " )
		        .add( name )
		        .log();
	    } else {
		OptionGroup og = OptionGroup.makeGroup( tg, options );

		if( og != null ) {
		    og.setParentGroup( this );
		    members.add( og );
		}
	    }
	}
    }

    protected JTabbedPane pane;

    protected void makePane() {
	if( logger.level >= 7 ) logger.lvlBuild( 7, "makePane()", 222 ).log();

	Option.getResources();

	// A one-element array lets the listener lambda update the last selected index, which a local
	// int could not do.
	final int[] lastSelected = new int[] {-1};
	Component tc = null;

	pane = new JTabbedPane();
	pane.setName( "OptionGroup-" + name + "-" + options.getConfigurableName() );

	for( int i = 0; i < members.size(); i++ ) {
	    String title = getString( "tab" + (i + 1) + ".title", "Missing title" );

	    tc = ((OptionGroup) members.get( i )).getComponent();

	    if( tc instanceof Grid ) {
		if( ((Grid) tc).needGlue() )
		    ((Grid) tc).addGlue();
	    }

	    // wrap components that already have a border so it is kept inside the tab's empty border
	    if( !(tc instanceof JComponent) || ((JComponent) tc).getBorder() != null ) {
		// Also wraps any non-JComponent, so the cast and setBorder that follow are valid for every
		// tab.
		JPanel tp = new JPanel();
		tp.setLayout( new BorderLayout() );
		tp.add( tc, BorderLayout.CENTER );
		tc = tp;
	    }

	    ((JComponent) tc).setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

	    pane.addTab( title, tc );
	}

	// Each member adds exactly one tab, so a tab index is also a member index. Leaving tab old
	// calls that member's checkValues, and on failure the selection stays put. The first selection
	// starts from -1, so no check runs then.
	pane.setModel( new DefaultSingleSelectionModel() {
	    @Override
	    public void setSelectedIndex( int index ) {
		int old = getSelectedIndex();

		if( index != old && old != -1 )
		    if( !((OptionGroup) members.get( old )).checkValues() ) {
			return;
		    }

		super.setSelectedIndex( index );
	    }
	} );

	pane.setUI( new BasicTabbedPaneUI() {
	    protected void paintFocusIndicator( Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect,
	            boolean isSelected ) {
		if( logger.level >= 7 ) logger.lvlBuild( 7, "makePane().BasicTabbedPaneUI.paintFocusIndicator(Graphics,int,Rectangle[],int,Rectangle,Rectangle,boolean)", 271 )
		        .addDetail( "g", g )
		        .addDetail( "tabPlacement", tabPlacement )
		        .addDetail( "rects", rects )
		        .addDetail( "tabIndex", tabIndex )
		        .addDetail( "iconRect", iconRect )
		        .addDetail( "textRect", textRect )
		        .addDetail( "isSelected", isSelected )
		        .log();

		Rectangle tabRect = rects[tabIndex];
		// The focus rectangle is inset from the tab bounds. A tab at (0,0) of size 100x20 gets a
		// rectangle at (4,2) sized 92x14.
		if( tabPane.hasFocus() && isSelected ) {
		    g.setColor( focus );
		    g.drawRect( tabRect.x + 4, tabRect.y + 2, tabRect.width - 8, tabRect.height - 6 );
		}
	    }

	    protected void paintTabBorder( Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected ) {
		if( logger.level >= 7 ) logger.lvlBuild( 7, "makePane().BasicTabbedPaneUI.paintTabBorder(Graphics,int,int,int,int,int,int,boolean)", 288 )
		        .addDetail( "g", g )
		        .addDetail( "tabPlacement", tabPlacement )
		        .addDetail( "tabIndex", tabIndex )
		        .addDetail( "x", x )
		        .addDetail( "y", y )
		        .addDetail( "w", w )
		        .addDetail( "h", h )
		        .addDetail( "isSelected", isSelected )
		        .log();

		// Drawing on a copy keeps the color change off the shared Graphics. Only the top, left and
		// right edges are drawn.
		Graphics2D g2 = (Graphics2D) g.create();

		g2.setColor( lightHighlight );
		g2.drawLine( x, y, x + w - 2, y );
		g2.drawLine( x, y, x, y + h - 1 );
		g2.drawLine( x + w - 1, y, x + w - 1, y + h - 1 );

		g2.dispose();
	    }
	} );

	// Selecting and bolding tab 0 before the listener is added gives the listener a valid previous
	// index to unbold.
	if( pane.getTabCount() > 0 ) {
	    pane.setSelectedIndex( 0 );
	    lastSelected[0] = 0;
	    pane.setTitleAt( 0, "<html><b>" + pane.getTitleAt( 0 ) + "</b></html>" );
	}

	pane.addChangeListener( e -> {
	    int count = pane.getTabCount();
	    int index = pane.getSelectedIndex();

	    if( count == 0 ||
	            index == -1 ) {
		return;
	    }

	    // Checking against count avoids indexing a tab that no longer exists.
	    if( lastSelected[0] != -1 && lastSelected[0] < count && lastSelected[0] != index ) {
		String s = pane.getTitleAt( lastSelected[0] ).replaceAll( "<html><b>", "" ).replaceAll( "</b></html>", "" );
		pane.setTitleAt( lastSelected[0], s );
	    }

	    if( index < count ) {
		String s = pane.getTitleAt( index );

		// Without this check, reselecting an already bold title would wrap it in a second set of
		// tags.
		if( !s.contains( "<b>" ) ) {
		    pane.setTitleAt( index, "<html><b>" + s + "</b></html>" );
		}
	    }

	    lastSelected[0] = index;

	} );

	// The disabled state is applied only once the whole pane and its tabs exist.
	if( disabled ) {
	    setEnabled( false );
	}

	makeBorder( pane );

	// The observer is registered weakly, but the field below keeps it alive as long as this group
	// is.
	DefaultNotificationCenter.instance().addWeakObserver( themeUpdatedObserver, "user.theme.updatedUI" );
    }

    private final Observer themeUpdatedObserver = n -> {
        if( pane != null ) {
            makeBorder( pane );

            pane.revalidate();
            pane.repaint();
        }
    };
}
