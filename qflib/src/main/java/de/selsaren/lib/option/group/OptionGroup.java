/*
 * Builds and manages trees of option groups that are described by resources under
 * option.group.<name>, whose members are either nested groups or OptionEdit components for options
 * of an OptionSet. makeGroup picks the concrete group class from the type resource, and getGroup
 * caches the built groups by name, rebinding a cached group to a new OptionSet through update.
 * createMembers turns the space separated member list into nested groups (through makeGroup) and
 * edits, and then lets dynamic edits refresh. Most other operations (modification and suspect
 * checks, validation, reading values, notification, enabling and lookups) walk the members depth
 * first. The enabled state and search marking both restyle the optional titled border that
 * makeBorder creates, and subclasses supply getComponent.
 */
package de.selsaren.lib.option.group;

import de.selsaren.lib.gui.Grid;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;
import de.selsaren.lib.option.edit.DynamicChangingEdit;
import de.selsaren.lib.option.edit.OptionEdit;
import de.selsaren.lib.util.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * This class represents groups of options and displays these accordingly in the
 * Option editor. A group is described by resources:
 * <br>
 * {@code option.group.<name>.type} selects the kind of group (plain, nested,
 * radio, tab, tree, wizard or custom; a custom group names its class in
 * {@code option.group.<name>.class}).<br>
 * {@code option.group.<name>.members} is a space separated list of option
 * names and of nested groups written as {@code group.<name>}.
 */
public abstract class OptionGroup
{

  /**
   * Every log call below first compares logger.level with its verbosity, so the message is built
   * only when that level is active.
   */
  private static final QFLogger logger = new QFLogger( "de.selsaren.lib.option.group.OptionGroup" );
  
  /**
   * Reuses the edit's search mark color, so group hits and option hits are framed alike.
   */
  public static final Color DEFAULT_SEARCH_MARK_COLOR = OptionEdit.DEFAULT_SEARCH_MARK_COLOR;
  
  /**
   * Set by the enclosing group's createMembers through setParentGroup; it stays null for a group
   * built directly by makeGroup or getGroup.
   */
  protected OptionGroup parent;
  /**
   * Mixes nested OptionGroup objects and edit components, in the order of the members resource.
   */
  protected List   members;
  protected String name;
  protected OptionSet options;
  protected TitledBorder titleBorder;
  protected String title;
  /**
   * Read from the disabled resource; while it is set, setEnabled forces every enable request to
   * false.
   */
  protected boolean disabled;
  /**
   * The current effective state that setEnabled pushes down to members; it also selects the border
   * colors.
   */
  protected boolean enabled = true;
  /**
   * Tracks whether the border currently shows the search mark color, so markSearchHit can skip
   * calls that change nothing.
   */
  protected boolean isMarked;
  // gaps between the member edits in a Grid:
  protected int editHorizontalDistance = 5;
  protected int editVerticalDistance = 5;
  // layout weight of this group:
  protected double weight = 0.0;
   
  
  /**
   * Cache of groups keyed by group name alone and shared by all OptionSets; failed builds are not
   * stored, so getGroup retries them on each call.
   */
  private static Map groups = new HashMap();
   

  /**
   * All fields keep their defaults here and members stays null; setEnabled checks for that case.
   */
  protected OptionGroup()
  {
  }


  /**
   * Members stay empty after construction; createMembers must run before the member walks find
   * anything.
   */
  public OptionGroup( String name, OptionSet options )
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "OptionGroup(String,OptionSet)", 177 )
        .addDetail( "name", name ).addDetail( "options", options ).log();

    this.name = name;
    this.options = options;
    members = new ArrayList();
    // Reads option.group.<name>.disabled. The enabled field is not touched, so it stays true until
    // setEnabled or setDisabled runs.
    disabled = getBoolean( "disabled", false );
    String w = getString( "weight", null );
    // A weight resource of "0.5" gives weight 0.5; an unparsable text is logged at level 3 and
    // leaves weight at 0.0.
    if( w != null ) try {
      weight = new Double(w).doubleValue();
    } catch( NumberFormatException ex ) {
      if( logger.level >= 3 )
        logger.lvlBuild( 3, "OptionGroup(String,OptionSet)", 188 ).add( "ex", ex ).log();
    }
  }

 
  public static OptionGroup getGroup( String name, OptionSet options )
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "getGroup(String,OptionSet)", 210 )
        .addDetail( "name", name ).addDetail( "options", options ).log();

    // A cache hit is not rebuilt: it only switches its whole subtree to the given OptionSet
    // through update.
    OptionGroup grp = (OptionGroup) groups.get( name );
    if( grp == null ) {
      grp = makeGroup( name, options );
      if( grp != null )
        groups.put( name, grp );
    } else {
      grp.update( options );
    }
    return grp;
  }


  /**
   * Returns a new group on every call without touching the cache. Every failure (missing type or
   * class, unknown type, failed construction) is logged at level 1 and yields null.
   */
  public static OptionGroup makeGroup( String name, OptionSet options )
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "makeGroup(String,OptionSet)", 245 )
        .addDetail( "name", name ).addDetail( "options", options ).log();

    // For group "net" the kind comes from option.group.net.type.
    String type = Option.getResources().getString( "option.group." + name + ".type", null );
    if( type == null ) {
      if( logger.level >= 1 )
        logger.lvlBuild( 1, "makeGroup(String,OptionSet)", 250 ).add( "No type for OptionGroup " ).add( name ).log();
      return null;
    }
    if( type.equals("plain") )
      return new PlainOptionGroup( name, options );
    // A nested group without its nested option is left out, as bad members are.
    if( type.equals("nested") && NestedOptionGroup.nestedSet( name, options ) == null )
      return null;
    if( type.equals("nested") )
      return new NestedOptionGroup( name, options );
    if( type.equals("radio") )
      return new RadioOptionGroup( name, options );
    if( type.equals("tab") )
      return new TabbedOptionGroup( name, options );
    if( type.equals("tree") )
      return new TreeOptionGroup( name, options );
    if( type.equals("wizard") )
      return new WizardOptionGroup( name, options );
    if( type.equals("custom") ) {
      String clz = Option.getResources().getString( "option.group." + name + ".class", null );
      if( clz == null ) {
        if( logger.level >= 1 )
          logger.lvlBuild( 1, "makeGroup(String,OptionSet)", 275 ).add( "No class for custom OptionGroup " ).add( name ).log();
        return null;
      }
      try {
        // Loads through the loader of OptionGroup, and falls back to Class.forName when that
        // loader is null, as for bootstrap classes.
        ClassLoader loader = OptionGroup.class.getClassLoader();
        Class cls;
        if( loader == null )
          cls = Class.forName( clz );
        else
          cls = loader.loadClass( clz );
        // A custom class needs a public (String, OptionSet) constructor; without one,
        // getConstructor throws and the general handler below logs it.
        Constructor cons = cls.getConstructor( new Class[] { String.class, OptionSet.class } );
        return (OptionGroup) cons.newInstance( new Object[] { name, options } );
      } catch( InvocationTargetException ex ) {
        if( logger.level >= 1 )
          logger.lvlBuild( 1, "makeGroup(String,OptionSet)", 291 ).add( "ex.getTargetException()", ex.getTargetException() ).log();
        return null;
      } catch( Exception ex ) {
        if( logger.level >= 1 )
          logger.lvlBuild( 1, "makeGroup(String,OptionSet)", 294 )
            .add( "ex", ex ).add( "name", name ).add( "class", clz ).log();
        return null;
      }
    }
    // Reached for any type text that matches none of the known kinds, for instance a misspelled
    // "tabs".
    if( logger.level >= 1 )
      logger.lvlBuild( 1, "makeGroup(String,OptionSet)", 298 )
        .add( "Unknown OptionType ").add( type ).add( " for OptionGroup " ).add( name ).log();
    return null;
  }


  public String getName()
  {
    return name;
  }


  /** The prefix of this group's resources: <code>option.group.&lt;name&gt;</code>. */
  public String getResourceName()
  {
    return "option.group." + name;
  }


  /**
   * Depth first, and stops at the first modified nested group or edit. Members of any other type
   * are ignored.
   */
  public boolean isModified()
  {
    for( int i=0;  i<getMemberCount();  i++ ) {
      Object obj = getMember( i );
      if( obj instanceof OptionGroup ) {
        if( ((OptionGroup) obj).isModified() ) {
          if( logger.level >= 9 )
            logger.lvlBuild( 9, "isModified()", 339 ).add( "modified member", obj ).log();
          return true;
        }
      } else if( obj instanceof OptionEdit ) {
        if( ((OptionEdit) obj).isModified() ) {
          if( logger.level >= 9 )
            logger.lvlBuild( 9, "isModified()", 344 ).add( "modified member", obj ).log();
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Same walk as isModified: one suspect edit anywhere in the subtree makes the whole group
   * suspect.
   */
  public boolean isSuspect()
  {
    for( int i=0;  i<getMemberCount();  i++ ) {
      Object obj = getMember( i );
      if( obj instanceof OptionGroup ) {
        if( ((OptionGroup) obj).isSuspect() )
          return true;
      } else if( obj instanceof OptionEdit ) {
        if( ((OptionEdit) obj).isSuspect() )
          return true;
      }
    }
    return false;
  }


  public boolean checkValues()
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "checkValues()", 386 ).log();
    // A disabled group counts as valid without checking any of its members.
    if( isDisabled() )
      return true;
    // Stops at the first failing check, so edits after it are not checked. Disabled edits are
    // skipped, but nested groups decide for themselves.
    for( Iterator iter = members.iterator();  iter.hasNext(); ) {
      Object obj = iter.next();
      if( obj instanceof OptionGroup ) {
        if( ! ((OptionGroup) obj).checkValues() )
          return false;
      } else {
        if( ! ((OptionEdit) obj).isDisabled() ) {
          if( ! ((OptionEdit) obj).checkValue() )
            return false;
        }
      }
     }
     return true;
  }


  /**
   * Loads values into every edit of the subtree. Unlike checkValues, this ignores disabled groups
   * and edits.
   */
  public void readValues()
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "readValues()", 416 ).log();
    for( Iterator iter = members.iterator();  iter.hasNext(); ) {
      Object obj = iter.next();
      if( obj instanceof OptionGroup )
        ((OptionGroup) obj).readValues();
      else
        ((OptionEdit) obj).readValue();
    }
  }


  /**
   * Notifies the Option behind each edit, not the edit itself, recursing into nested groups.
   */
  public void notifyOptionObservers()
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "notifyOptionObservers()", 434 ).log();
    for( Iterator iter = members.iterator();  iter.hasNext(); ) {
      Object obj = iter.next();
      if( obj instanceof OptionGroup )
        ((OptionGroup) obj).notifyOptionObservers();
      else
        ((OptionEdit) obj).getOption().notifyObservers();
    }
  }


  public final OptionSet getOptions()
  {
    return options;
  }


  /**
   * Rebinds this group and every nested group and edit to the new OptionSet; getGroup relies on
   * this when it reuses a cached group.
   */
  public void update( OptionSet options )
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "update(OptionSet)", 469 ).addDetail( "options", options ).log();
    this.options = options;
    for( Iterator iter = members.iterator();  iter.hasNext(); ) {
      Object obj = iter.next();
      if( obj instanceof OptionGroup )
        ((OptionGroup) obj).update( options );
      else
        ((OptionEdit) obj).update( options );
    }
  }


  public void setEnabled( boolean b )
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "setEnabled(boolean)", 490 ).addDetail( "enabled", b ).log();

    // Example: after setDisabled(true), setEnabled(true) still passes false, and that false
    // reaches every member.
    if( disabled )
      b = false;
    enabled = b;
    if( members != null ) {
      for( Iterator iter = members.iterator();  iter.hasNext(); ) {
        Object obj = iter.next();
        if( obj instanceof OptionGroup )
          ((OptionGroup) obj).setEnabled( b );
        else
          ((OptionEdit) obj).setEnabled( b );
      }
    }

    // The border exists only when makeBorder found the frame resource set. Border and title colors
    // are chosen as in makeBorder.
    if( titleBorder != null ) {
      Color c;
      if( b )
        c = UIManager.getColor( "unifiedControlShadow" );
      else
        c = UIManager.getColor( "textInactiveText" );
      titleBorder.setBorder( BorderFactory.createLineBorder( c ) );
      titleBorder.setTitleFont( UIManager.getFont( "Label.font" ) );
      if( b )
        titleBorder.setTitleColor( UIManager.getColor( "Label.foreground" ) );
      else
        titleBorder.setTitleColor( UIManager.getColor( "textInactiveText" ) );
    }
  }


  public boolean isDisabled()
  {
    return disabled;
  }


  /**
   * Clearing the flag does not re-enable anything; setEnabled(true) has to follow.
   */
  public void setDisabled( boolean disabled )
  {
    this.disabled = disabled;
    if( disabled )
      setEnabled( false );
  }


  /** Gets the title for this group, if applicable: */
  public String getTitle()
  {
    return title;
  }


  /** Sets the title for this group, if applicable: */
  public void setTitle( String title )
  {
    // A title set before makeBorder runs is kept, and makeBorder then skips the title resource.
    this.title = title;
    if( titleBorder != null )
      titleBorder.setTitle( title );
  }


  /** Gets the layout weight of this group:  */
  public final double getWeight()
  {
    return weight;
  }


  /** Sets the layout weight of this group:  */
  public final void setWeight( double weight )
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "setWeight(double)", 614 ).addDetail( "weight", weight ).log();
    this.weight = weight;
  }


  /** Displays or hides the component that represents this group:  */
  public void setVisible( boolean visibility )
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "setVisible(boolean)", 627 ).addDetail( "visibility", visibility ).log();
    getComponent().setVisible( visibility );
  }


  /** Displays or hides the component that represents this group, and, if
      <code>checkNeighborFillers</code> is set, subsequently adjusts the
      visibility of neighboring Box.Filler areas:  */
  public void setVisible( boolean visibility, boolean checkNeighborFillers )
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "setVisible(boolean,boolean)", 644 )
        .addDetail( "visibility", visibility ).addDetail( "checkNeighborFillers", checkNeighborFillers ).log();
    getComponent().setVisible( visibility );
    // Filler adjustment runs after the component's own visibility change, because it reads that
    // visibility.
    if( checkNeighborFillers )
      fixVisibilityOfNeighbors();
  }


  /** Checks whether the component that represents this group is currently
      visible:  */
  public boolean isVisible()
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "isVisible()", 656 ).log();
    return getComponent().isVisible();
  }


  /** If the component of this object lies in a Grid, makes the immediate
      Box.Filler neighbors of every non-filler component of that grid (except
      the first one) follow the visibility of that component. Called usually
      after adjusting visibility of the object:  */
  public void fixVisibilityOfNeighbors()
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "fixVisibilityOfNeighbors()", 669 ).log();
    // Does nothing unless the direct parent of this group's component is a Grid.
    Container container = getComponent().getParent();
    if( ! ( container instanceof Grid ) )
      return;
    Grid grid = (Grid) container;
    boolean started = false;
    // Trace for [A, F1, B, F2, C]: i=0 only sets started; F1 is skipped; i=2 makes F2 and F1
    // follow B. The loop stops before the last index, so C is never a source.
    for( int i=0; i<grid.getComponentCount()-1; i++ ) {
      if( ( started ) && ! ( grid.getComponent(i) instanceof Box.Filler ) ) {
        boolean visible = grid.getComponent(i).isVisible();
        Component c = grid.getComponent(i+1);
        if( c instanceof Box.Filler )
          c.setVisible( visible );
        if( i > 0 ) {
          c = grid.getComponent(i-1);
          if( c instanceof Box.Filler )
            c.setVisible( visible );
        }
      } else {
        started = true;
      }
    }
  }


  /** Tells whether a text search query for finding single options should be
      replied positively for the whole group. Returns <code>true</code> if
      no matcher is given or if the group title or one of its aliases
      matches, and <code>false</code> otherwise:  */
  public boolean matchesFilterText( Predicate<String> matcher )
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "matchesFilterText(Predicate<String>)", 707 ).addDetail( "matcher", matcher ).log();

    // A null matcher counts as a match and leaves the search mark as it is.
    if( matcher == null )
      return true;
    String gTitle = getTitle();
    if( gTitle != null ) {
      if( matcher.test( gTitle ) ) {
        markSearchHit( true );
        return true;
      }
    }
    // Reads option.group.<name>.aliases, splits it on commas and tests each piece on its own; for
    // example, "net,proxy" gives two candidates.
    String alias = getString( "aliases", null );
    if( alias != null ) {
      String[] aliases = Misc.fastSplit( alias, ',' );
      for( String al : aliases ) {
        if( matcher.test( al ) ) {
          markSearchHit( true );
          return true;
        }
      }
    }

    // When neither the title nor an alias matches, a mark left by an earlier search is removed.
    if( isMarked ) {
      markSearchHit( false );
    }
    return false;
  }


  /** Marks or unmarks the title border of this group as a search hit:  */
  public void markSearchHit( boolean doMark )
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "markSearchHit(boolean)", 746 ).addDetail( "doMark", doMark ).log();

    // Without a border there is nothing to mark, and isMarked stays false.
    if( titleBorder == null )
      return;
    if( doMark == isMarked )
      return;
    if( doMark ) {
      titleBorder.setBorder( BorderFactory.createLineBorder( DEFAULT_SEARCH_MARK_COLOR ) );
    } else {
      Color c;
      if( enabled )
        c = UIManager.getColor( "unifiedControlShadow" );
      else
        c = UIManager.getColor( "textInactiveText" );
      titleBorder.setBorder( BorderFactory.createLineBorder( c ) );
    }
    isMarked = doMark;

    // The grids of these two group kinds are repainted so that the border change shows at once.
    if( this instanceof RadioOptionGroup )
      ((RadioOptionGroup) this).grid.repaint();
    if( this instanceof PlainOptionGroup )
      ((PlainOptionGroup) this).grid.repaint();
  }


  public OptionGroup getParentGroup()
  {
    return parent;
  }


  public void setParentGroup( OptionGroup parent )
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "setParentGroup(OptionGroup)", 808 ).addDetail( "parent", parent ).log();
    this.parent = parent;
  }


  /** Find number of members of this group - may also comprise nested groups:  */
  public int getMemberCount()
  {
    return members.size();
  }


  /** Finds the specified member of this group - may also be a nested group:  */
  public Object getMember( int idx )
  {
    return members.get( idx );
  }


  /** Finds the index of the specified member of this group - may also be a nested group:  */
  public int getIndexOfMember( Object member )
  {
    return members.indexOf( member );
  }


  /** Finds the specified nested group in this group: */
  public OptionGroup findGroup( String name )
  {
    // Pre-order search: each nested group is compared by name before its own subtree is searched,
    // and the first hit in member order wins. The name must be non-null.
    int cnt = getMemberCount();
    for( int i=0; i<cnt; i++ ) {
      Object o = getMember(i);
      if( o instanceof OptionGroup ) {
        if( name.equals( ((OptionGroup) o).getName() ) )
          return (OptionGroup) o;
        OptionGroup res = ((OptionGroup) o).findGroup( name );
        if( res != null )
          return res;
      }
    }
    return null;
  }


  /** Finds the specified OptionEdit in this group or any of its nested
      subgroups: */
  public OptionEdit findEdit( String optionName )
  {
    // A nested group's subtree is searched before the later members of this group, so the first
    // edit in depth-first order wins.
    int cnt = getMemberCount();
    for( int i=0; i<cnt; i++ ) {
      Object o = getMember(i);
      if( o instanceof OptionGroup ) {
        OptionEdit res = ((OptionGroup) o).findEdit( optionName );
        if( res != null )
          return res;
      }
      else if( ( o instanceof OptionEdit ) && ( optionName.equals( ((OptionEdit) o).getOption().getName() ) ) )
        return (OptionEdit) o;
    }
    return null;
  }


  /**
   * The Swing component of the group; setVisible, isVisible and fixVisibilityOfNeighbors all act
   * on it.
   */
  public abstract Component getComponent();


  /**
   * For group "net", getString("title", null) reads option.group.net.title.
   */
  protected String getString( String name, String def )
  {
    return Option.getResources().getString( "option.group." + this.name + "." + name, def );
  }


  protected boolean getBoolean( String name, boolean def )
  {
    return Option.getResources().getBoolean( "option.group." + this.name + "." + name, def );
  }


  protected int getInt( String name, int def )
  {
    return Option.getResources().getInt( "option.group." + this.name + "." + name, def );
  }


  
  protected void createMembers()
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "createMembers()", 1015 ).log();
    // Starts from a fresh list, so calling it again rebuilds all members instead of adding to
    // them.
    members = new ArrayList();
    String elems = getString( "members", null );
    if( elems == null ) {
      if( logger.level >= 1 )
        logger.lvlBuild( 1, "createMembers()", 1020 ).add( "No Members for OptionGroup " ).add( name ).log();
      return;
    }
    // "sameas.<group>" reuses the member list of another group:
    if( elems.startsWith( "sameas." ) ) {
      // "sameas.proxy" takes option.group.proxy.members; the text fetched here is not checked for
      // another sameas.
      String grpName = elems.substring("sameas.".length());
      elems = Option.getResources().getString( "option.group." + grpName + ".members", null );
      if( elems == null ) {
        if( logger.level >= 1 )
          logger.lvlBuild( 1, "createMembers()", 1029 ).add( "No Members for referenced group " ).add( grpName ).log();
        return;
      }
    }
    if( logger.level >= 9 )
      logger.lvlBuild( 9, "createMembers()", 1033 ).add( "this", this ).add( "elems", elems ).log();

    // StringTokenizer treats runs of spaces as one separator, so empty names never occur.
    StringTokenizer tok = new StringTokenizer( elems, " " );
    while( tok.hasMoreTokens() ) {
      String elem = tok.nextToken();
      if( logger.level >= 9 )
        logger.lvlBuild( 9, "createMembers()", 1038 ).add( "elem", elem ).log();
      if( elem.startsWith("group.") ) {
        // "group.net" builds group "net" through makeGroup, not the cache, so each parent gets its
        // own nested instance.
        elem = elem.substring("group.".length());
        OptionGroup grp = OptionGroup.makeGroup( elem, options );
        if( grp != null ) {
          grp.setParentGroup( this );
          // The switch is keyed under this group: option.group.main.net.enabled=false disables
          // member net of group main.
          if( ! getBoolean( elem + ".enabled", true ) )
            grp.setEnabled( false );
          members.add( grp );
        }
        continue;
      }
      // Option names not found in the OptionSet are logged and skipped, as are options without an
      // edit.
      Option option = options.getOption( elem );
      if( logger.level >= 9 )
        logger.lvlBuild( 9, "createMembers()", 1052 ).add( "option", option ).log();
      if( option == null ) {
        if( logger.level >= 1 )
          logger.lvlBuild( 1, "createMembers()", 1054 ).add( "unknown Option", elem ).log();
        continue;
      }
      Component edit = OptionEdit.makeEdit( option );
      if( edit == null ) {
        if( logger.level >= 1 )
          logger.lvlBuild( 1, "createMembers()", 1058 ).add( "Cannot create option edit for Option " ).add( option.getName() ).log();
        continue;
      }
      ((OptionEdit) edit).setOptionGroup( this );

      if( ! getBoolean( elem + ".enabled", true ) )
        edit.setEnabled( false );
      members.add( edit );
    }
    // Runs only after the whole list exists, so dynamic edits see all their sibling members.
    updateDynamicMembers();
  }


  private void updateDynamicMembers()
  {
    if( logger.level >= 7 )
      logger.lvlBuild( 7, "updateDynamicMembers()", 1079 ).log();

    // Only direct members are visited; nested groups are not descended into.
    for( Iterator iter = members.iterator();  iter.hasNext(); ) {
      Object obj = iter.next();
      if( obj instanceof DynamicChangingEdit ) {
        DynamicChangingEdit edit = (DynamicChangingEdit) obj;
        edit.updateOptions();
      }
    }
  }


  protected void makeBorder( JComponent comp )
  {
    // Without frame=true, titleBorder is cleared, and setEnabled, setTitle and markSearchHit then
    // leave the border alone.
    boolean b = getBoolean( "frame", false );
    if( ! b ) {
      titleBorder = null;
      return;
    }

    Color c;
    if( enabled )
      c = UIManager.getColor( "unifiedControlShadow" );
    else
      c = UIManager.getColor( "textInactiveText" );
    titleBorder = new TitledBorder( BorderFactory.createLineBorder( c ) )
    {
      @Override
      public void paintBorder( Component c,  Graphics g, int x, int y, int w, int h )
      {
        // Widens the painted frame by 2 pixels on each side: x moves 2 left and the width grows by
        // 4.
        super.paintBorder( c, g, x-2, y, w+2+2, h );
      }
    };
    if( enabled )
      titleBorder.setTitleColor( UIManager.getColor( "Label.foreground" ) );
    else
      titleBorder.setTitleColor( UIManager.getColor( "textInactiveText" ) );
    titleBorder.setTitleFont( UIManager.getFont( "Label.font" ) );
    // The inner empty border adds 3 pixels of padding on the left, bottom and right, and none on
    // top.
    comp.setBorder(
      BorderFactory.createCompoundBorder( titleBorder, BorderFactory.createEmptyBorder( 0, 3, 3, 3 ) ) );
    // A title given through setTitle takes precedence over the title resource.
    if( title == null )
      title = getString( "title", null );
    if( title != null )
      titleBorder.setTitle( title );
  }


}
