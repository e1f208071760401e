package de.selsaren.lib.option;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.util.Misc;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The option's text holds lines separated by '\n'. The first non-blank line is the default value
 * and every later line is "key=value". The map is rebuilt from the text on every setValue, so the
 * text is the only source of truth.
 */
public class StringMapOption extends StringOption {
  private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.StringMapOption");

  /**
   * Synchronized because updateMap clears and refills it. Callers iterating getKeys() must lock on
   * valueMap themselves.
   */
  private final Map<String, Object> valueMap = Collections.synchronizedMap(new HashMap<>());
  private Object defaultKeyValue;

  private static final char MAIN_SEPARATOR = '\n';
  private static final char EQUALS_SEPARATOR = '=';

  /**
   * '\0' means values are not split into lists, and parseValue returns the raw string.
   */
  private char listSeparator = '\0';
  private boolean asArray;

  public StringMapOption(String name, String value) {
    super(name, value, false);
    if (logger.level >= 7) {
      logger.lvlBuild(7, "StringMapOption(String,String)", 102).addDetail("name", name).addDetail("value", value).log();
    }
    updateMap();
  }

  public StringMapOption(String name, String value, char listSeparator, boolean asArray) {
    super(name, value, false);
    if (logger.level >= 7) {
      logger.lvlBuild(7, "StringMapOption(String,String,char,boolean)", 111).addDetail("name", name)
          .addDetail("value", value).addDetail("listSeparator", listSeparator).addDetail("asArray", asArray).log();
    }
    this.listSeparator = listSeparator;
    this.asArray = asArray;

    updateMap();
  }

  @Override
  public void setValue(Object value) throws IllegalArgumentException {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "setValue(Object)", 131).addDetail("value", value).log();
    }
    super.setValue(value);
    updateMap();
  }

  public boolean contains(String key) {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "contains(String)", 149).addDetail("key", key).log();
    }
    return valueMap.containsKey(key);
  }

  /**
   * Gets the Object associated with <code>key</code>. For an entry "key=something" returns the
   * parsed "something". If <code>key</code> has no entry, the default value (the first line of
   * this option) is returned.
   *
   * @param key
   *          the key
   * @return the value for <code>key</code>, the default value, or <code>null</code> if neither
   *         exists
   */
  public Object getValueForKey(String key) {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "getValueForKey(String)", 164).addDetail("key", key).log();
    }
    if (valueMap.containsKey(key)) {
      return valueMap.get(key);
    } else {
      return defaultKeyValue;
    }
  }

  /**
   * Sets the value for <code>key</code>, appending a new entry if the key is unknown. A
   * <code>null</code> key replaces the default value (the first line). A <code>null</code> value
   * is ignored.
   *
   * @param key
   *          value key
   * @param value
   *          new value
   */
  public void setValue(String key, Object value) {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "setValue(String,Object)", 176).addDetail("key", key).addDetail("value", value)
          .log();
    }
    if (value == null) {
      return;
    }
    // An unknown key is appended as a new line. For example, "def\na=1" with setValue("b", 2)
    // becomes "def\na=1\nb=2".
    String val = getValueAsString();
    if (key != null && !valueMap.containsKey(key)) {
      val = String.format("%s%s%s%s%s", val, MAIN_SEPARATOR, key, EQUALS_SEPARATOR, value);
      valueMap.put(key, value);
    } else {
      String[] valArr = Misc.fastSplit(Misc.lineSepToLineFeed(val), MAIN_SEPARATOR);
      if (key != null) {
        // Starts at 1 because line 0 is the default value, not a key entry.
        for (int i = 1; i < valArr.length; i++) {
          String[] split = Misc.fastSplit(valArr[i], EQUALS_SEPARATOR);
          if (key.equals(split[0])) {
            valArr[i] = String.format("%s%s%s", key, EQUALS_SEPARATOR, value);
            break;
          }
        }
        valueMap.put(key, value);
      } else {
        // A null key replaces the first line only. Key lines are left untouched.
        valArr[0] = value.toString();
        this.defaultKeyValue = value;
      }
      val = String.join(String.valueOf(MAIN_SEPARATOR), valArr);
    }
    // This reparses the whole text through updateMap. The map entries put above are then replaced
    // by parseValue results, which are arrays or lists when listSeparator is set.
    setValue(val);
  }

  /**
   * Removes the given key from this map. Has no effect if the key is not in this map.
   *
   * @param key
   *          value key
   */
  public void removeKey(String key) {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "removeKey(String)", 207).addDetail("key", key).log();
    }
    if (key != null && valueMap.containsKey(key)) {
      valueMap.remove(key);
      String value = getValueAsString();
      String[] lines = Misc.fastSplit(Misc.lineSepToLineFeed(value), MAIN_SEPARATOR);
      // Line 0 is the default value, not a key entry, so it stays even when its text equals key.
      value = Stream.concat(Stream.of(lines[0]), Arrays.stream(lines, 1, lines.length)
          .filter(kv -> !(key.equals(Misc.fastSplit(kv, EQUALS_SEPARATOR)[0])))).collect(Collectors.joining(String.valueOf(MAIN_SEPARATOR)));
      setValue(value);
    }
  }

  public Set<String> getKeys() {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "getKeys()", 221).log();
    }
    // This is a live view of the map and changes whenever the value is reset.
    return valueMap.keySet();
  }

  private void updateMap() {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "updateMap()", 234).log();
    }
    // Holding the map's lock makes clear-and-rebuild appear atomic to other synchronized map
    // users.
    synchronized (valueMap) {
      valueMap.clear();
      defaultKeyValue = null;
      Object v = getValue();
      if (v != null) {
        boolean first = true;
        String[] lines = Misc.fastSplit(Misc.lineSepToLineFeed(getValueAsString()), MAIN_SEPARATOR);
        for (String line : lines) {
          // Lines are trimmed, and blank lines neither count as the default line nor create keys.
          line = Misc.safeTrimToNull(line);
          if (line == null) {
            continue; // skip empty lines
          }
          if (first) {
            first = false;
            defaultKeyValue = parseValue(line);
            continue;
          }

          String[] split = Misc.fastSplit(line, EQUALS_SEPARATOR);
          // Only "key=value" and bare "key" lines are stored. Any other split result is dropped.
          if (split.length == 2) {
            valueMap.put(split[0], parseValue(split[1]));
          }
          if (split.length == 1) {
            // A bare key maps to an empty String[] even when asArray is false.
            valueMap.put(split[0], new String[] {});
          }
        }
      }
    }
  }

  /**
   * With listSeparator ',', "x,y" yields ["x","y"] as an array if asArray is set, otherwise as a
   * fixed-size List.
   */
  protected Object parseValue(String val) {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "parseValue(String)", 264).addDetail("val", val).log();
    }
    if (listSeparator != '\0') {
      String[] split = Misc.fastSplit(val, listSeparator);
      if (asArray) {
        return split;
      }
      return Arrays.asList(split);
    } else {
      return val;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "equals(Object)", 278).addDetail("o", obj).log();
    }
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof StringMapOption)) {
      return false;
    }
    if (!super.equals(obj)) {
      return false;
    }
    StringMapOption that = (StringMapOption) obj;
    // Compares the parsed content as well as the base option state.
    return valueMap.keySet().equals(that.valueMap.keySet()) && Objects.deepEquals(defaultKeyValue, that.defaultKeyValue)
        && valueMap.keySet().stream().allMatch(key -> Objects.deepEquals(valueMap.get(key), that.valueMap.get(key)));
  }

  @Override
  public int hashCode() {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "hashCode()", 288).log();
    }
    // Array values hash by identity, so only the keys of the parsed content take part.
    return Objects.hash(super.hashCode(), valueMap.keySet());
  }

  /**
   * @return the defaultKeyValue
   */
  public Object getDefaultKeyValue() {
    if (logger.level >= 7) {
      logger.lvlBuild(7, "getDefaultKeyValue()", 66).log();
    }
    return this.defaultKeyValue;
  }
}
