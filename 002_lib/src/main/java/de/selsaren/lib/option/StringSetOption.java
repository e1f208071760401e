package de.selsaren.lib.option;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.util.Misc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The value is a comma-separated list. Entries are trimmed and empty ones dropped, so " a, ,b "
 * gives {a, b}.
 */
public class StringSetOption extends StringOption {
    private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.StringSetOption");
    
    private Set<String> valueSet = Collections.<String>synchronizedSet(new HashSet<String>());
    
    /**
     * No updateSet here, so the set stays empty until setValue is called.
     */
    public StringSetOption() {
      if(logger.level>=7)
        logger.lvlBuild(7,"StringSetOption()", 69)
            .log();
    }
    
    
  public StringSetOption(String label, String value) {
    // The two-argument form accepts a null value.
    this(label, value, true);
    if(logger.level>=7)
      logger.lvlBuild(7,"StringSetOption(String,String)", 80)
        .addDetail("name", label)
        .addDetail("value", value)
        .log();
  }

  
  public StringSetOption(String label, String value, boolean nullOK) {    
    super(label, value, nullOK);
    if(logger.level>=7)
      logger.lvlBuild(7,"StringSetOption(String,String,boolean)", 92)
        .addDetail("name", label)
        .addDetail("value", value)
        .addDetail("nullOK", nullOK)
        .log();
    updateSet();
  }
  
  
  @Override
  public void setValue(Object value) throws IllegalArgumentException {
    if(logger.level>=7)
      logger.lvlBuild(7,"setValue(Object)", 110)
        .addDetail("value", value)
        .log();
    super.setValue(value);
    updateSet();
  }
  
  public boolean contains(String name){
    if(logger.level>=7)
      logger.lvlBuild(7,"contains(String)", 127)
          .addDetail("key", name)
          .log();
    return valueSet.contains(name);
  }  
  
  private void updateSet() {
    if(logger.level>=7)
      logger.lvlBuild(7,"updateSet()", 142)
          .log();
    synchronized (valueSet) {
      valueSet.clear();
      Object v = getValue();
      if(v!=null) {
        // Unlike StringMapOption, line separators are not normalised, and only commas separate
        // entries.
        String[] vs = Misc.fastSplit(getValueAsString(),',');
        for (String v2 : vs) {
          v2=Misc.safeTrimToNull(v2);
          if(null==v2) continue;
          valueSet.add(v2);
        }
      }
    }
  }
}
