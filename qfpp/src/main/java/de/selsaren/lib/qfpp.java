package de.selsaren.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Task to perform conditional compilation in java source files<br>
 * Directive lines begin with #(octathorpe), optionally preceded by spaces:<br>
 * #if, #elif, #else if, #ifdef, #elifdef, #else ifdef, #ifndef, #else, #endif<br>
 * Conditions are flags, comparisons of a condition against a value, or literals<br>
 * <code>
 * e.g.<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;#ifdef flag1   &gt;   true if flag "flag1" is defined<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;#if cond1 == value1  &gt;  true if condition cond1 has the value value1<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;#if cond1 != value1  &gt;  true if condition cond1 does not have the value value1<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;#if true, #if 1, #if false, #if 0  &gt;  literal conditions<br>
 * </code>
 * Text following a / on a directive line is ignored<br>
 * Lines outside of directives are copied unchanged when their block is included<br>
 *
 * Improper use can cause compilation errors. <br>
 * 
 */

public class qfpp extends Task {
    
    /**
     * These settings belong to each qfpp task, so a later task in the same build starts from the
     * defaults, with no flags or conditions of an earlier one.
     */
    private String jdk       = "12" ;
    private boolean junit    = false ;
    private String  extout   = "java" ;
    private String  extin    = "jpp" ;
    private boolean verbose  = false ;
    private String  filetype = "default";
    private boolean debug    = false ;
    
    private Vector flags = new Vector() ;
    private Hashtable conditions = new Hashtable() ;
    private static String eof = "\n" ;
    
    private FileSet fileset ;
    public FileSet createFileSet() {
	fileset = new FileSet();
	return fileset;
    }
    
    
    // PUBLIC CLASS VARIABLES //
    public static final String _IF    = "if" ;
    public static final String _ELSE  = "else" ;
    public static final String _ELSEIF= "else if" ;
    public static final String _ELIF  = "elif" ;
    public static final String _IFDEF = "ifdef" ;
    public static final String _IFNDEF= "ifndef" ;
    public static final String _ELIFDEF= "elifdef" ;
    public static final String _ELSEIFDEF = "else ifdef" ;
    public static final String _ENDIF    = "endif" ;

    public static final String _WINDOWS = "windows" ;
    public static final String _WIN = "win" ;
    public static final String _UNIX = "unix" ;
    public static final String _DEFAULT = "default" ;
    
    public static final String _JDK   = "JDK" ;
    public static final String _JUNIT = "JUNIT" ;
    
    // DIRECTIVE TYPES //
    /** Nil type */
    public static final int T_NONE       =  -1 ;
    
    /** If defined */
    public static final int T_IFDEF      =  10 ;
    public static final int T_IFDEF_IF   =  11 ;
    public static final int T_IFDEF_ELIFDEF   =  12 ;
    public static final int T_IFDEF_ELSEIFDEF   =  13 ;
    
    /** If condition TRUE */
    public static final int T_IFCOND     =  20 ;
    public static final int T_IFCOND_IF  =  21 ;
    public static final int T_IFCOND_ELIF=  22 ;
    public static final int T_IFCOND_ELSEIF=23 ;
    
    /** If !defined */
    public static final int T_IFNDEF     =  30 ;
    
    /** Else */
    public static final int T_ELSE       =  40 ;
    
    /** Endif */
    public static final int T_END        =  50 ;
    
    
    // PUBLIC METHODS //
    
    /**
     * Set the Java SDK source compatibility<br>
     * The condition "JDK" is set to "11" if "11" is specified,<br>
     * otherwise to "12"<br>
     * This can be used in preprocessing for conditional compilation
     * @param s 11 or 12
     */
    public void setJdk( String s )
    {
	// Any value other than "11" selects "12".
	if( s.equals( "11" ) )
	    {
		this.jdk = s;
	    }
	
	else
	    {
	    this.jdk = "12" ;
	    }
    }
    
    /**
     * Enable JUnit compilation<br>
     * Adds the flag "JUNIT" to the database if true
     */
    public void setJunit( boolean b ) {
	junit = b ;
    }
    
    /**
     * Used by Ant; appends to optional flags<br>
     * <code>
     * &nbsp;&nbsp;&nbsp;&nbsp;
     * &lt;qfpp optflag="flag1" /&gt;<br>
     * </code>
     * Defines flag &nbsp;flag1&nbsp; in the properties database
     */
    public void setOptflag( String s ) {
	flags.addElement( s );
    }
    
    /**
     * Used by Ant; defines and/or appends to optional conditions<br>
     * Conditions are in the form of "condition:value"<br>
     * <code>
     * &nbsp;&nbsp;&nbsp;&nbsp;
     * &lt;qfpp optcondition="flag1:value1" /&gt;<br>
     * </code>
     * Defines condition &nbsp;flag1&nbsp; = value1&nbsp; in the properties database
     */
    public void setOptcondition( String s ) throws IllegalArgumentException {
	final int colon = s.indexOf( ":" );
	// The colon may be neither the first nor the last character. The first colon splits, so
	// "a:b:c" defines a as "b:c", and redefining a condition replaces its value.
	if ( colon <= 0 || colon >= s.length() - 1 )
	    {
		throw new IllegalArgumentException( "Optional condition syntax: " +
						    s +
						    " not in the form of " +
						    "\"condition:value\"" );
	    }
	
	addCondition( s.substring( 0, colon ).trim(),
		      s.substring( colon+ 1 ).trim() );
    }
    
    /**
     * Set the preprocessing input file extension<br>
     * Only preprocesses files with this extension<br>
     * The qfpp extension is normally jpp: <br>
     * <code>
     * &nbsp;&nbsp;&nbsp;&nbsp;
     * srcfile.jpp
     * </code>
     */
    public void setExtin( String s ) {
	// Strips one leading dot, so ".jpp" and "jpp" are equivalent.
	if( s.indexOf( "." ) == 0 )
	    {
		s = s.substring( 1 );
	    }
	// SHOULD PROBABLY ADD SOME KIND OF CHECK //
	this.extin = s;
    }
    
    /**
     * Set the preprocessing output file extension<br>
     * The qfpp extension is normally java: <br>
     * <code>
     * &nbsp;&nbsp;&nbsp;&nbsp;
     * srcfile.java
     * </code>
     */
    public void setExtout( String s ) {
	if( s.indexOf( "." ) == 0 )
	    {
		s = s.substring( 1 );
	    }
	// SHOULD PROBABLY ADD CHECK //
	this.extout = s;
    }
    
    /**
     * Set the line ending for the resultant file<br>
     * Use "windows" or "win" for "\r\n"<br>
     * Use "unix" for "\n"<br>
     * Use "default" for the line.separator property<br>
     */
    public void setFiletype( String s ) throws IllegalArgumentException {
	if( s.equalsIgnoreCase( _UNIX ) )
	    {
		this.filetype = _UNIX;
	    }
	
	else if( s.equalsIgnoreCase( _WINDOWS ) ||
		 s.equalsIgnoreCase( _WIN ) )
	    {
		this.filetype = _WINDOWS;
	    }
	
	else if( s.equalsIgnoreCase( _DEFAULT ) )
	    {
		this.filetype = _DEFAULT;
	    }
	
	else
	    {
		throw new IllegalArgumentException( s + " is not one of " +
						    _UNIX +", "+
						    _WINDOWS +", or " +
						    _DEFAULT );
	    }
    }
    
    /**
     * Turns on verbose output if "true"<br>
     * Shows flags and conditions prior to processing<br>
     * Shows files processed<br>
     */
    public void setVerbose( boolean b ) {
	verbose = b ;
    }

    public void setDebug( boolean b ){
	debug = b ;
    }
    
    // PRIVATE METHODS //
    
    /**
     * Process a single file<br>
     * Parses file, looking for directives &nbsp;#&nbsp;<br>
     * Directive tree is tracked by <b>depth</b>, an integer index of current depth
     */
    private final void processFile( String infn, String outfn ) throws IOException {
	
	// // INPUT stream (source code w/ qfpp directives //
	FileInputStream in = new FileInputStream( infn );
	// Input is decoded with the platform default charset, but output is always written as UTF-8.
	BufferedReader is = new BufferedReader( new InputStreamReader( in ) );
	
	// // OUTPUT stream (good java source code) //
	FileOutputStream out = new FileOutputStream( outfn );
	OutputStreamWriter os = new OutputStreamWriter( out, "UTF-8" );
	
	int depth = 0 ; // POINTER INTO CURRENT STACK LEVEL //
	// The fixed size of 50 allows at most 49 nested #if levels; a deeper nesting throws
	// ArrayIndexOutOfBoundsException.
	boolean[] code = new boolean[ 50 ]; // STACK OF CODE SAVE STATES //
	code[ 0 ] = true;
	// Cleared by the first branch that matches, so later #elif and #else branches at this level are skipped.
	boolean[] unset = new boolean[ 50 ]; // TRUE WHILE NO BRANCH OF THE LEVEL HAS MATCHED //
	unset[ 0 ] = false ;
	
	String raw;  // LINE AS READ FROM FILE //
	String line; // TRIMMED LINE / DIRECTIVE //
	String token;// TOKENS //
	int type;    // TYPE OF DIRECTIVE //
	int  typelen; // LENGTH OF DIRECTIVE ID //
	int i=0;     // INDEX OF character or token //
	int j=0;     // 2nd INDEX FOR SUBSTRINGS //
	boolean neg=false; // NEGATION FLAG //
	int linenum = 0 ; // LINE NUMBER //
	
	// MAIN READ LOOP //
	while( ( raw = is.readLine() ) != null ) {
	    linenum++ ;
	    line = raw.trim() ; // CROP SPACES //
	    
	    // A lone "#" is not treated as a directive and is copied like ordinary text.
	    if( line.startsWith( "#" ) && ( line.length() > 1 ) ) {
		line = line.substring( 1 ).trim(); // TRIM INITIAL STUFF //
		// Everything from the first "/" onward is dropped, so a condition value cannot contain a
		// slash.
		j = line.indexOf( "/" ) ; // LOOK FOR COMMENT CHARACTER //
		if( j > 0 ) {
		    line = line.substring( 0, j ).trim() ; // KILL OFF TRAILING COMMENTS //
		}
		// Only directives starting with "if" (if, ifdef, ifndef) push a level; elif and else forms
		// reuse the current depth, and endif pops it.
		if( line.startsWith( _IF ) ) { // IF THEN ELSE DOCK //
		    depth++ ; // DIG IN //
		    code[ depth ] = code[ depth - 1 ]; // INHERIT CODE INC/EXC //
		    unset[ depth ] = true ; // NO CONDITION STATE SET //
		}
		type = getType( line ) ; // DETERMINE DIRECTIVE TYPE //
		// This is zero for an unrecognised directive. A directive word with nothing after it makes
		// the substring calls below throw StringIndexOutOfBoundsException.
		typelen = getTypeLength( type ) ; // PRE TOKEN LENGTH//
		if( this.debug ) System.out.println( "  {"+line+"} type:"+type+":"+typelen);
		
		//------------------------//
		//------------------------//
		//  THIS IS WHAT IT'S ALL ABOUT //
		if( type != T_NONE && type < T_ELSE ) { // SETTER LINES: #if ........ //
		    // A branch is evaluated only while the enclosing level is being copied; otherwise the
		    // level keeps the false it inherited. Type codes come in families (10-19 ifdef forms,
		    // 20-29 condition forms, 30 ifndef), and these range checks rely on that numbering.
		    if( code[ depth-1 ] && ! unset[ depth ] ) {
			// AN EARLIER BRANCH MATCHED, SKIP THIS #elif //
			code[ depth ] = false ;
		    }
		    else if( code[depth-1] && ( type >= T_IFDEF ) && ( type < T_IFCOND ) ) {
			// IF IFDEF...
			token = line.substring( typelen + 1 ).trim() ;
			
			if( hasFlag( token ) ) {
			    // IF EXISTS SET INCLUDE //
			    code[ depth ] = true ;
			    unset[ depth ] = false ;
			    
			} else {
			    // NOT EXIST, EXCLUDE //
			    code[ depth ] = false ;
			}
		    }
		    // IF !IFNDEF... //
		    else if( code[ depth - 1 ] && ( type >= T_IFNDEF ) && ( type < T_ELSE ) ) {
			token = line.substring( typelen + 1 ).trim() ;
			
			if( ! hasFlag( token ) ) {
			    // NOT EXIST SO SET //
			    code[ depth ] = true ;
			    unset[ depth ] = false ;
			    
			} else {
			    // EXISTS SO CLEAR   //
			    code[ depth ] = false ;
			}
			
		    }
		    // IF WE'RE IN AN INCLUDE STATE CHECK CONDITION //
		    else if( code[ depth-1 ] ) {
			// This skips the directive word and one separator character, so "if JDK == 11" yields
			// "JDK == 11". The result is not trimmed, so a literal after two spaces fails the
			// true/1 and false/0 tests and is looked up as a flag instead.
			token = line.substring( typelen + 1 ) ;
			if( token.indexOf( "=" ) > 0 ) {
			    neg = false ;
			    // "==" is searched first and "!=" only when it is absent; a single "=" leaves i at
			    // -1 and is reported as badly formed.
			    i = token.indexOf( "==" ) ;
			    if( i < 0 ) {
				i = token.indexOf( "!=" ) ;
				if( i >= 0 ) {
				    neg = true ;
				}
			    }
			    if( ( i > 0 ) && ( i < line.length() - 2 ) ) {
				String condition = token.substring( 0, i ) ;
				String value = token.substring( i+2 ) ;
				
				
				if( neg == false ) {
				    if( hasCondition( condition.trim(), value.trim() ) ) {
					// CONDITION EXISTS SET CODE FLAG //
					code[ depth ] = true ;
					unset[ depth ] = false ;
				    } else {
					// NO COMPARITIVE EXISTS DON'T SET //
					code[depth] = false ;
				    }
				}
				// NOT EQUALS... //
				else {
				    // An undefined condition never matches, so "!=" against an unset condition
				    // includes the branch.
				    if( hasCondition( condition.trim(), value.trim() ) ) {
					code[depth] = false;
				    }
				    else {
					code[depth] = true ;
					unset[depth] = false ;
				    }
				}
				
			    } else {
				throw new IOException( "{"+infn+"["+linenum+"]"+
						       "} badly formed condition: #"+line );
			    }
			}
			else if( token.equalsIgnoreCase( "true" ) || token.equals( "1" ) ) {
			    code[ depth ] = true ;
			    unset[ depth ] = false ;
			}
			else if( token.equalsIgnoreCase( "false" ) || token.equals( "0" ) ) {
			    code[depth] = false ;
			}
			else if( hasFlag( token.trim() ) ) {
			    // DEFINED FLAG SET CODE //
			    code[ depth ] = true ;
			    unset[ depth ] = false ;
			    
			} else
			    {
				// NOT EXIST //
				code[ depth ] = false ;
			    }
		    }
		    
		} // END IF //
		
		//---------------------//
		//---------------------//
		// ELSE STATEMENT //
		
		else if( type == T_ELSE ) {
		    if( depth < 1 ) {
			throw new IOException( "{"+infn+"["+linenum+"]"+
					       "} #else without #if: #"+line );
		    }
		    // The else branch is copied only if the enclosing level is copied and no earlier
		    // branch at this level matched.
		    if( code[ depth - 1 ] && ( unset[ depth ] == true ) ) {
			// NO BRANCH MATCHED YET, INCLUDE ELSE CODE //
			code[ depth ] = true ;
		    } else {
			code[ depth ] = false ;
		    }
		} // END ELSE //
		
		//---------------------//
		//---------------------//
		// ENDIF STATEMENT //
		
		else if( type == T_END ) {
		    
		    unset[depth] = false ;
		    code[ depth ] = false ;
		    
		    depth-=1;
		    
		}
		
		else { // OTHER QFPP STATEMENTS, EXCLUDE IF INCLUDE ONLY //
		    if( code[depth] ) {
			os.write(raw+this.eof);
		    }
		}
		
	    } // END #---------------------------------------//
	    
	    else { // --------------------------------//
		// --------------------------------//
		// GOOD OLD JAVA CODE
		// --------------------------------//
		// --------------------------------//
		if ( code[depth] )
		    {
			// The untrimmed line is written, so indentation is kept, but the input's line ending
			// is replaced by the configured one, including after the last line.
			os.write( raw+this.eof ) ;
		    }
	    }
	}
	
	is.close();
	os.close();
    }
    
    private final boolean hasCondition( String condition, String value ) {
	String token ;
	if( conditions.size() > 0 ) {
	    token = (String) conditions.get( condition ) ;
	    
	    if( ( token != null ) && token.equals( value ) ) {
		return true;
	    }
	}
	return false ;
    }
    
    private final void addCondition( String condition, String value ) {
	conditions.put( condition.trim(), value.trim() ) ;
    }
    
    private final boolean hasFlag( String aflag ) {
	if( ! flags.isEmpty() ) {
	    return flags.contains( aflag );
	} else {
	    return false ;
	}
    }
    
    private final int getType( String token ) {
	int type = T_NONE ;
	
	if( token.startsWith( "if" ) ) {
	    // "ifdef" and "ifndef" also start with "if", so they are tested before falling back to the
	    // plain condition form.
	    if( token.startsWith( "ifdef" ) ) {
		type = T_IFDEF_IF ;
	    } else if( token.startsWith( "ifndef" ) ) {
		type = T_IFNDEF ;
	    } else {
		type = T_IFCOND_IF ;
	    }
	} else if( token.startsWith( _ELSE ) || token.startsWith( _ELIF ) ) {
	    // The longer forms must be tested first because "else ifdef" also starts with "else if",
	    // and "elifdef" starts with "elif".
	    if( token.startsWith( _ELSEIFDEF ) ) {
		type = T_IFDEF_ELSEIFDEF ;
	    } else if( token.startsWith( _ELIFDEF ) ) {
		type = T_IFDEF_ELIFDEF ;
	    } else if( token.startsWith( _ELSEIF ) ) {
		type = T_IFCOND_ELSEIF ;
	    } else if( token.startsWith( _ELIF ) ) {
		type = T_IFCOND_ELIF ;
	    } else {
		type = T_ELSE ;
	    }
	}
	else if( token.startsWith( _ENDIF ) ) { // YES ENDIF //
	    type = T_END ;
	}
	
	return type ;
    }
    
    private final int getTypeLength( int type ) {
	int i = 0 ;
	switch( type ) {
	case T_IFDEF_ELIFDEF:  i = _ELIFDEF.length(); break ;
	case T_IFDEF_ELSEIFDEF:i = _ELSEIFDEF.length(); break ;
	case T_IFDEF_IF:       i = _IFDEF.length();    break ;
	case T_IFCOND_ELSEIF:  i = _ELSEIF.length();break ;
	case T_IFCOND_ELIF:  i = _ELIF.length();break ;
	case T_IFCOND_IF:      i = _IF.length();    break ;
	case T_IFNDEF:         i = _IFNDEF.length();break ;
	case T_ELSE:           i = _ELSE.length();  break ;
	case T_END:            i = _ENDIF.length(); break ;
	default: break ; // ZERO MEANS TOKEN NOT QFPP
	
	}
	return i ;
    }
    
    private final void setProperties() {
	
	// ADD JDK //
	addCondition( _JDK, jdk );
	// ADD JUNIT FLAG //
	if( junit ) {
	    // Runs on every execute, so repeated runs append JUNIT again. Duplicates do not change
	    // hasFlag and only show up twice in the verbose listing.
	    flags.addElement( _JUNIT );
	}
	
	// SET FILE TYPE - NIX, WINDOWS, OR DEFAULT //
	if( filetype.equals(_UNIX) ) {
	    eof = "\n" ;
	} else if( filetype.equals(_WINDOWS)) {
	    eof = "\r\n" ;
	} else {
	    // Used for "default" and for any filetype value that is neither unix nor windows.
	    eof = System.getProperty( "line.separator" ) ;
	}
    }
    
    private final void printProperties() {
	String s ;
	System.out.println( "conditions: " );
	Enumeration e = conditions.keys();
	// Iterates by size rather than hasMoreElements; this relies on the table not changing during
	// the loop.
	for( int i=0; i < conditions.size(); i++ ) {
	    s = (String) e.nextElement();
	    System.out.println( "  " + s + " = " + (String) conditions.get( s ) );
	}
	
	System.out.println( "flags:" );
	if( flags.size() == 0 ) {
	    System.out.println( "  (no flags defined)" );
	} else {
	    for( int i = 0; i < flags.size(); i++ ) {
		System.out.println( "  "+ (String) flags.elementAt(i) );
	    }
	}
	System.out.println( "filetype = "+filetype );
	System.out.println( "extin = "+extin );
	System.out.println( "extout = "+extout );
    }
    
    // IMPLEMENTED METHODS //
    
    // EXECUTE //
    public void execute() {

	setProperties() ; // LOAD CONDITIONS, SET OUTPUT EOF FOR OS //
	
	if( verbose ) {
	    printProperties() ;
	}
	
	try {
	    // Requires a nested fileset; only the most recently created one is scanned.
	    DirectoryScanner ds = fileset.getDirectoryScanner( fileset.getProject() );
	    String[] files = ds.getIncludedFiles();
	    
	    String fn;
	    System.out.println( "Pre-processing "+files.length+" files under "+
				fileset.getDir( fileset.getProject()).getAbsolutePath() );
	    
	    for( int i=0; i < files.length ; i++ ) {
		
		if( files[i].endsWith( "."+extin ) ) {
		    // STRIP ".extin" AND APPEND ".extout" //
		    fn = files[i].substring( 0, files[i].length() - extin.length() - 1 ) + "."+extout;
		    if( verbose ) {
			System.out.println( (i+1)+". "+files[i] + " > " + fn );
		    }
		    // Scanner paths are relative to the fileset directory.
		    File base = fileset.getDir( fileset.getProject() );
		    processFile( new File( base, files[i] ).getPath(), new File( base, fn ).getPath() );
		}
		
		else {
		    if( verbose ) {
			System.err.println( files[i] +" ignored, does not match input extension ." + extin );
		    }
		}
		
	    }
	    
	} catch( IOException e ) {
	    // An unreadable or badly formed file fails the task, so the build stops there
	    throw new BuildException( e );
	}
    }
}//--- END CLASS QFPP ---
