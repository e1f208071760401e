package de.selsaren.lib.xml;

import de.selsaren.lib.log.QFLogger;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Generated;

/**
 * Extension helper functions for XSL transformations: date formatting, file
 * sizes, split file ids and index grouping.
 */
public class XSLTUtilities {

	@Generated
	private static final QFLogger logger = new QFLogger("de.selsaren.lib.xml.XSLTUtilities");

  /** List of split files */
  private List splitFiles = new ArrayList();

  /** Mapping from id to split file */
  private Map splitIds = new HashMap();

  /** Name prefix for generated main page */
  private String mainFile = "TOP";
  /** Helper for nextIndex() */
  private String lastIndex = null;
  /** Helper for nextIndex() */
  private boolean lastSub = false;

  private static final boolean DEBUG = false;

  public XSLTUtilities() {
		if (logger.level >= 7) logger.lvlBuild(7, "XSLTUtilities()", 79).log();
		
  }

  //**********************************************************************

  /**
   * Returns the current time formatted as specified by the given format string.
   * The format string is a {@link java.text.SimpleDateFormat} format.
   */
  public String time(String format) {
		if (logger.level >= 7) logger.lvlBuild(7, "time(String)", 98).addDetail("format", format).log();
		
    String s = new SimpleDateFormat(format).format(new Date());
		if (logger.level >= 9) logger.lvlBuild(9, "time(String)", 105).add("ret", s).log();
		
    return s;
  }

  /**
   * Parsing a date string and change to a new format and language
   * 
   *
   * Formats the localized date to another
   *
   * @param inputDate a localized date string
   * @param inputDateFormatPattern the format of the given date a {@link java.text.SimpleDateFormat} format
   * @param inputDateLocale the language of the given date
   * @param outputDateFormatPattern the format in which the date should be formated
   * @param outputDateLocale the target language
   * @return the date in the output format, or an empty string if it could not be parsed
   */
  public String parsetime(String inputDate, String inputDateFormatPattern, String inputDateLocale,
      String outputDateFormatPattern, String outputDateLocale) {
		if (logger.level >= 7) logger.lvlBuild(7, "parsetime(String,String,String,String,String)", 122).addDetail("text", inputDate).addDetail("inFormat", inputDateFormatPattern).addDetail("inLanguage", inputDateLocale).addDetail("outFormat", outputDateFormatPattern).addDetail("outLanguage", outputDateLocale).log();
		
    SimpleDateFormat inputSdf = new SimpleDateFormat(inputDateFormatPattern, new Locale(inputDateLocale));
    ParsePosition pp = new ParsePosition(0);
    Date d = inputSdf.parse(inputDate, pp);
    if (d != null) {
      SimpleDateFormat outputSdf = new SimpleDateFormat(outputDateFormatPattern, new Locale(outputDateLocale));
      String s = outputSdf.format(d);
			if (logger.level >= 9) logger.lvlBuild(9, "parsetime(String,String,String,String,String)", 141).add("result", s).log();
			
      return s;
    }
    return "";
  }

  /**
   * Computes the size of the given file in units of the base number.
   * 
   * <p>
   * <tt>fileSize( name, 1 )</tt> returns the size in bytes <br>
   * <tt>fileSize( name, 1024 )</tt> returns the size in KB
   * <tt>fileSize( name, 1024 * 1024 )</tt> returns the size in MB
   *
   * @param filename
   *          The file to measure
   * @param base
   *          Factor to divide the filesize by.
   * @return
   *          the result, "0" if the file does not exist
   */
  public String fileSize(String filename, Double base) {
		if (logger.level >= 7) logger.lvlBuild(7, "fileSize(String,Double)", 159).addDetail("filename", filename).addDetail("base", base).log();
		
    File f = new File(filename);
    if (f.exists() == false) {
			if (logger.level >= 1) logger.lvlBuild(1, "fileSize(String,Double)", 170).add("XSLTUtilities.fileSize - Error: No such file ").add(filename).log();
			
      return "0";
    }
    long fl = f.length();
    long b = base.longValue();
    // Round up to whole units
    String s = "" + ((fl + b - 1) / (b));
		if (logger.level >= 9) logger.lvlBuild(9, "fileSize(String,Double)", 180).add("ret", s).log();
		
    return s;
  }

  /**
   * Returns the given type unchanged.
   *
   * @param type
   *          type
   *
   * @return type
   */
  public String addSplitFile(String type) {
		if (logger.level >= 7) logger.lvlBuild(7, "addSplitFile(String)", 188).addDetail("type", type).log();
		
    return type;
  }

  /**
   * Pushes a split file onto the stack and returns its file name.
   */
  public String pushSplitFile(String type) {
		if (logger.level >= 7) logger.lvlBuild(7, "pushSplitFile(String)", 199).addDetail("type", type).log();
		
    splitFiles.add(type + ".html");
    String s = (String) (splitFiles.get(splitFiles.size() - 1));
		if (logger.level >= 9) logger.lvlBuild(9, "pushSplitFile(String)", 206).add("ret", s).log();
		
    return s;
  }

  /**
   * Pops the current split file from the stack and returns it.
   */
  public String popSplitFile() {
		if (logger.level >= 7) logger.lvlBuild(7, "popSplitFile()", 213).log();
		
    String s = (String) (splitFiles.remove(splitFiles.size() - 1));
		if (logger.level >= 9) logger.lvlBuild(9, "popSplitFile()", 219).add("ret", s).log();
		
    return s;
  }

  /**
   * Adds an id to the side list of ids. This must be called for a lot of ids
   * 'ahead of time' to get all forward references right.
   * The id is stored together with the current split file name in
   * 'file#id' form.
   *
   * @param id
   *          id
   *
   * @return
   *          id
   */
  public String addId(String id) {
		if (logger.level >= 7) logger.lvlBuild(7, "addId(String)", 226).addDetail("id", id).log();
		
    if (!(id.length() <= 0 || splitFiles.isEmpty())) {
      String store = (String) (splitFiles.get(splitFiles.size() - 1)) + '#' + id;
			if (logger.level >= 9) logger.lvlBuild(9, "addId(String)", 233).add("store", store).log();
			
      splitIds.put(id, store);
    }
    return id;
  }

  /**
   * Returns the local id usable in a href for a element with a given id.
   * Will return a local '#...' id for ids stored for the current split file.
   * Ids that are not known (references that cannot be resolved, forward
   * references) are forwarded to the common mainFile while split files are
   * active.
   * <br>
   * Noop for anything that is not an id reference
   * 
   * In short: pair this method with the corresponding call to addId()
   * to generate fail safe ids. 
   *
   * @param id
   *          id
   */
  public String getSplitId(String id) {
		if (logger.level >= 7) logger.lvlBuild(7, "getSplitId(String)", 245).addDetail("id", id).log();
		
    if (id.length() == 0 || id.charAt(0) != '#')
      return id;
    String s = (String) (splitIds.get(id.substring(1)));
		if (logger.level >= 9) logger.lvlBuild(9, "getSplitId(String)", 255).add("ret", s).log();
		
    if (s == null) {
      String r;
      if (!splitFiles.isEmpty())
        r = mainFile + id;
      else
        r = id;
			if (logger.level >= 9) logger.lvlBuild(9, "getSplitId(String)", 262).add("ret", r).log();
			
      return r;
    }
    String currentSplitFile = null;
    if (!splitFiles.isEmpty()) {
      currentSplitFile = (String) (splitFiles.get(splitFiles.size() - 1));
			if (logger.level >= 9) logger.lvlBuild(9, "getSplitId(String)", 273).add("currentSplitFile", currentSplitFile).log();
			
      if (currentSplitFile != null && currentSplitFile.equals(s.substring(0, s.indexOf('#')))) {
				if (logger.level >= 9) logger.lvlBuild(9, "getSplitId(String)", 275).add("local").log();
				
        return id; // Local reference
      }
    }
    return s;
  }

  /**
   * Returns the localized link attribute for an id that was found/internalized
   * with addId().
   *
   * @param id
   *          id
   * @param language
   *          language
   *
   * @return
   *          the link
   */
  public String getSplitIdInLanguage(String id, String language) {
		if (logger.level >= 7) logger.lvlBuild(7, "getSplitIdInLanguage(String,String)", 285).addDetail("id", id).addDetail("language", language).log();
		
    if (!id.isEmpty() && id.charAt(0) == '#') {
      String s = (String) (splitIds.get(id.substring(1)));
			if (logger.level >= 9) logger.lvlBuild(9, "getSplitIdInLanguage(String,String)", 292).add("ret", s).log();
			
      if (s == null) {
        s = mainFile + id;
      }

      return "../" + language + "/" + s;

    } else {
      return "../" + language + "/" + id;
    }
  }

  /**
   * Decides how this word relates to the previous index entry.
   * Returns "false" if index and sub are the same as before, "sep" if the
   * leading letter or digit group changes, "true" otherwise.
   * @param index
   *          index
   * @param sub
   *          sub
   *
   * @return
   *          "true", "false" or "sep"
   */
  public String nextIndex(String index, boolean sub) {
		if (logger.level >= 7) logger.lvlBuild(7, "nextIndex(String,boolean)", 302).addDetail("index", index).addDetail("isSub", sub).log();
		
    if (index.equals(lastIndex) && sub == lastSub)
      return "false";

    String r = "true";
    if (lastIndex != null) {
      char lastChar = lastIndex.charAt(0);
      char thisChar = index.charAt(0);
      boolean lastLetter = Character.isLetter(lastChar);
      boolean thisLetter = Character.isLetter(thisChar);
      boolean lastDigit = Character.isDigit(lastChar);
      boolean thisDigit = Character.isDigit(thisChar);
      if (!lastLetter) {
        if (!lastDigit) {
          if (thisDigit || thisLetter)
            r = "sep";
        } else {
          if (!thisDigit || thisChar != lastChar)
            r = "sep";
        }
      } else {
        if (!thisLetter
            || Character.toLowerCase(lastChar) != Character.toLowerCase(thisChar))
          r = "sep";
      }
    }

    lastIndex = index;
    lastSub = sub;
    return r;
  }

  /** The split mode. */
  private String split = "";

  /**
   * Returns the split mode.
   *
   * @return split
   */
  public final String getSplit() {
		if (logger.level >= 9) logger.lvlBuild(9, "getSplit()", 358).add("split", split).log();
		
    return split;
  }

  /**
   * Sets the split mode.
   *
   * @param split split
   * @return always true
   */
  public final boolean setSplit(String split) {
		if (logger.level >= 7) logger.lvlBuild(7, "setSplit(String)", 370).addDetail("split", split).log();
		
    this.split = split;
    return true;
  }

  /**
   * Returns the first line of the trimmed string, trimmed.
   *
   * @param str
   *          str
   *
   * @return
   *          the first line
   */
  public final String trimForAttribute(String str) {
		if (logger.level >= 7) logger.lvlBuild(7, "trimForAttribute(String)", 383).addDetail("string", str).log();
		
    return str.trim().split("[\\r\\n]+", 2)[0].trim();
  }

}
