package de.selsaren.lib.option;

import de.selsaren.lib.config.Configurable;
import de.selsaren.lib.config.Configuration;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.util.Misc;
import de.selsaren.lib.util.Observable;
import de.selsaren.lib.util.Observed;
import de.selsaren.lib.util.Observer;
import de.selsaren.lib.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Holds a set of named {@link Option}s and makes them available through the {@link Configurable}
 * interface.
 * 
 */
public class OptionSet extends Observed implements Serializable, Cloneable, Configurable, Observer {
  /**
   * Value precedence for an option is, from highest to lowest: the head of its value stack, then
   * the topmost layer whose map contains its name, with 'default' always at index 0. Methods that
   * change a layer only touch the option's current value when neither a pushed value nor a higher
   * layer overrides it.
   */
  private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.OptionSet");
  
  /**
   * Version UID
   */
  static final long serialVersionUID = -2172456472965747088L;

  /**
   * The options, mapped to their unique names.
   */
  protected transient Map<String, Option> options = Collections.synchronizedMap(new HashMap<>());

  /**
   * For each option that is pushed, this holds all pushed values.
   */
  protected transient Map<String, LinkedList<Object>> valueStacks = Collections.synchronizedMap(new HashMap<>());

  /**
   * Externalized form of options
   */
  private Option[] savedOptions;

  /** Unique ID of this Configurable */
  private String configurableName;

  /** Optional identifier of this OptionSet */
  private String identifier;

  /** Optional base optionset */
  private OptionSet base;

  /**
   * List of layered Option values. The first element holds the 'default' values as a map from Option names to default values. New layers, may override these values.
   */
  private List<Pair<String, Map<String, Object>>> layers;

  /**
   * Creates a new, empty <code>OptionSet</code>.
   * 
   * @param name The configurable name of this set.
   */
  public OptionSet(final String name) {
    if (logger.level >= 7) logger.lvlBuild(7, "OptionSet(String)", 145).addDetail("name", name).log();
    this.configurableName = name;
  }

  /**
   * Returns the identifier of this <code>OptionSet</code>.
   * 
   * @return The identifier.
   */
  public final String getIdentifier() {
    return this.identifier;
  }

  /**
   * Sets the identifier. Does not take into acount the layers, nor a possible base {@link OptionSet}
   * 
   * @param identifier The identifier to set.
   */
  public final void setIdentifier(final String identifier) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "setIdentifier(String)", 176).addDetail("identifier", identifier).log();
    this.identifier = identifier;
  }

  /**
   * Returns the base.
   * 
   * @return The base.
   */
  public final OptionSet getBase() {
    return this.base;
  }

  /**
   * Sets the base. The base is asked for options that cannot be found in this set.
   * 
   * @param base The base to set.
   */
  public final void setBase(final OptionSet base) {
    if (logger.level >= 7) logger.lvlBuild(7, "setBase(OptionSet)", 205).addDetail("base", base).log();
    this.base = base;
  }

  /**
   * Adds an option, that is not directly available (that is an instance), but as a
   * {@link Supplier}. This is used, if the desired class is only loaded on demand, for example by
   * implementing the {@link Supplier} as a method reference, or as an anonymous inner class.
   * 
   * @param optionSupplier The {@link Option} supplier.
   * @param throwException Whether an exception, should it occur, shall be rethrown.
   */
  public synchronized void add(final Supplier<Option> optionSupplier, final boolean throwException) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "add(Supplier<Option>,boolean)", 223).addDetail("optionSupplier", optionSupplier)
        .addDetail("throwException", throwException).log();
    try {
      // The catch can rethrow a Throwable without declaring it because neither the supplier nor
      // add declares checked exceptions. With throwException false, a failing supplier leaves the
      // set unchanged.
      add(optionSupplier.get());
    }
    catch (Throwable ex) {
      if (logger.level >= 9)
        logger.lvlBuild(9, "add(Supplier<Option>,boolean)", 228).add("ex", ex).log();
      if (throwException) throw ex;
    }
  }

  /**
   * Adds an option.
   * <p>
   * If another option with the same name is already in the set, this added option will replace the
   * old one.
   * 
   * @param option The option to add.
   */
  public synchronized void add(final Option option) {
    if (logger.level >= 7) logger.lvlBuild(7, "add(Option)", 243).addDetail("option", option).log();
    // Removing first detaches this set as observer of any older option with the same name. It also
    // deletes that name from every layer, so a replaced option keeps no layered values.
    remove(option.getName());
    this.options.put(option.getName(), option);
    option.addObserver(this);
    setChanged();

    // Index 0 is always the 'default' layer, so a newly added option is known only there until
    // some layer sets it.
    if (null != this.layers) {
      this.layers.get(0).getSecond().put(option.getName(), option.getValue());
    }
  }

  /**
   * Adds all options of the given set.
   * 
   * @param set The OptionSet to get the options from.
   */
  public synchronized void addAll(final OptionSet set) {
    // The same Option instances end up in both sets, so a value change in one is seen by the
    // other.
    Option[] opts = set.getOptions();
    for (int i = 0; i < opts.length; i++) {
      add(opts[i]);
    }
  }

  /**
   * Removes an option with the given name.
   * 
   * @param optionName The name of the option to remove.
   */
  public synchronized void remove(final String optionName) {
    if (logger.level >= 7) logger.lvlBuild(7, "remove(String)", 279).addDetail("name", optionName).log();
    Option removed = this.options.remove(optionName);
    if (null != removed) {
      removed.deleteObserver(this);
      this.setChanged();

      if (null != this.layers) {
        for (Pair<String, Map<String, Object>> layer : this.layers) {
          layer.getSecond().remove(optionName);
        }
      }
    }
  }

  /**
   * Returns the option with the given name.
   * <p>
   * This method supports retrieving nested options for {@link OptionSet} - Values. To do this, the
   * optionName must contain at least one '/' character, which acts as a path delimiter to the
   * subset.
   * <p>
   * For example, consider optionset 'root', which contains optionset 'sub', which in turn contains
   * an option 'opt' that should be retrieved. To do so, one can use the following expression:
   * <code>option = root.getOption("sub/opt")</code>
   * <p>
   * A leading or trailing '/' is not treated as a path delimiter. If no option was found for the
   * given name, and a base {@link OptionSet} was specified, the call will be forwarded to the base.
   * 
   * @param optionName The option's name.
   * @return The option or null if such an option does not exist.
   */
  public Option getOption(final String optionName) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getOption(String)", 303).addDetail("name", optionName).log();
    Option opt = this.options.get(optionName);

    if (null == opt) {
      // Only the first '/' splits the name, and the rest is resolved recursively. For "a/b/c", "a"
      // is looked up here and "b/c" in its subset. A '/' at index 0 or at the last index fails
      // this test, so "/x" and "x/" are only looked up as plain names.
      final int idx = optionName.indexOf('/');
      if ((idx > 0) && (idx < optionName.length() - 1)) {
        final Option subSetOpt = this.options.get(optionName.substring(0, idx));

        if (null != subSetOpt) {
          final Object value = subSetOpt.getValue();

          if (value instanceof OptionSet) {
            final OptionSet subSet = (OptionSet) value;
            // Once a subset is found its answer is returned as is, so this set's base is not asked
            // for nested names.
            return subSet.getOption(optionName.substring(idx + 1));
          }
        }
      }
    }
    if ((null == opt) && (null != this.base)) {
      opt = this.base.getOption(optionName);
    }
    return opt;
  }

  /**
   * Returns all options, that are currently contained in this {@link OptionSet}.
   * 
   * @return An array containing the {@link Option}s, may be zero-length.
   */
  public Option[] getOptions() {
    if (logger.level >= 7) logger.lvlBuild(7, "getOptions()", 331).log();
    // This is a snapshot, and its order follows the hash map, not insertion.
    return this.options.values().toArray(new Option[0]);
  }

  /**
   * Returns the options holding the values for the given layer. This means, that for the given
   * layer, <b>every</b> option in layer 'default' must be present, even if its value has not been
   * set in the given layer! If the layer name is the same as "default", the default options will be
   * returned.
   * 
   * @param layerName The name of the layer.
   * @return The options of the given layer.
   */
  public Option[] getOptions(final String layerName) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getOptions(String)", 346).addDetail("layer", layerName).log();
    if (null == layerName) {
      return getOptions();
    }

    if (null != this.layers) {
      // Searching from the top means that of several layers with the same name, the most recently
      // added one is used.
      for (int i = this.layers.size() - 1; i >= 0; --i) {
        final Pair<String, Map<String, Object>> pair = this.layers.get(i);

        if (logger.level >= 9) logger.lvlBuild(9, "getOptions(String)", 355).add("pair", pair).log();
        if (layerName.equals(pair.getFirst())) {
          final ArrayList<Option> toReturn = new ArrayList<Option>();

          for (Map.Entry<String, Object> entry : pair.getSecond().entrySet()) {

            if (logger.level >= 9)
              logger.lvlBuild(9, "getOptions(String)", 359).add("entry", entry).log();
            // Unknown names are skipped; getOption finds nested ones. The clone carries the
            // layer value, so the set's own options keep their current values.
            final Option option = getOption(entry.getKey());
            if (null == option) {
              continue;
            }
            Option clone = (Option) option.clone();
            clone.setValue(entry.getValue());
            toReturn.add(clone);
          }
          return toReturn.toArray(new Option[0]);
        }
      }
    }
    // An unknown layer name, or a set without layers, yields an empty array rather than null.
    return new Option[0];
  }

  /**
   * Renames an option.
   * 
   * @param oldName The old name of the option.
   * @param newName The new name of the option.
   */
  public void renameOption(final String oldName, final String newName) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "renameOption(String,String)", 380).addDetail("oldName", oldName).addDetail("newName",
        newName).log();
    final Option removed = this.options.remove(oldName);
    if (null != removed) {
      removed.setName(newName);
      this.options.put(newName, removed);
      setChanged();
    }
  }

  /**
   * Returns the value for the given option name or def, if there is no such option.
   * 
   * @param name The name of the option to retrieve.
   * @param def The default value used if there is no option with the given name
   * @return The option's value.
   */
  public Object getValue(final String name, final Object def) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getValue(String,Object)", 406).addDetail("name", name).addDetail("def", def).log();
    final Option opt = getOption(name);
    if (null != opt) {
      return opt.getValue();
    }
    return def;
  }

  /**
   * Returns the value for the given option name assuming that it is a <code>Boolean</code> value, or
   * def, if there is no such option.
   * 
   * @param name The name of the option to retrieve.
   * @param def The default value used if there is no option with the given name
   * @return The option's value.
   */
  public boolean getBoolean(final String name, final boolean def) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getBoolean(String,boolean)", 426).addDetail("name", name).addDetail("def", def).log();
    final Option opt = getOption(name);
    if ((null != opt) && (opt.getValue() instanceof Boolean)) {
      return ((Boolean) opt.getValue()).booleanValue();
    }
    return def;
  }

  /**
   * Returns the value for the given option name assuming that it is an int value, or def, if there
   * is no such option.
   * 
   * @param name The name of the option to retrieve.
   * @param def The default value used if there is no option with the given name
   * @return The option's value.
   */
  public int getInt(final String name, final int def) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getInt(String,int)", 446).addDetail("name", name).addDetail("def", def).log();
    final Option opt = getOption(name);
    if ((null != opt) && (opt.getValue() instanceof Integer)) {
      return ((Integer) opt.getValue()).intValue();
    }
    return def;
  }

  /**
   * Returns the value for the given option name assuming that it is a String value, or def, if there
   * is no such option.
   * 
   * @param name The name of the option to retrieve.
   * @param def The default value used if there is no option with the given name
   * @return The option's value.
   */
  public String getString(final String name, final String def) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getString(String,String)", 467).addDetail("name", name).addDetail("def", def).log();
    final Option opt = getOption(name);
    // A null value is returned as null, not as def. Only a value of another type falls back to
    // def.
    if ((null != opt) && ((null == opt.getValue()) || (opt.getValue() instanceof String))) {
      return (String) opt.getValue();
    }
    return def;
  }

  /**
   * Returns the value for the given option name assuming that it is a File value, or def, if there
   * is no such option.
   * 
   * @param name The name of the option to retrieve.
   * @param def The default value used if there is no option with the given name
   * @return The option's value.
   */
  public File getFile(final String name, final File def) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getFile(String,File)", 489).addDetail("name", name).addDetail("def", def).log();
    final Option opt = getOption(name);
    if ((null != opt) && ((null == opt.getValue()) || (opt.getValue() instanceof File))) {
      return (File) opt.getValue();
    }
    return def;
  }

  /**
   * Adds a new, empty layer.
   * 
   * @param layerName The name of the new layer.
   */
  public synchronized void addLayer(final String layerName) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "addLayer(String)", 512).addDetail("name", layerName).log();
    addLayer(layerName, null);
  }

  /**
   * Adds a new layer, with already provided options.
   * 
   * @param layerName The name of the new layer.
   * @param layerValues Option values, mapped to Option names.
   */
  public synchronized void addLayer(final String layerName, Map<String, Object> layerValues) {
    if (logger.level >= 7) logger.lvlBuild(7, "addLayer(String,Map<String, Object>)", 526)
      .addDetail("name", layerName).addDetail("map", layerValues).log();
    if (null == layerValues) {
      layerValues = new HashMap<>();
    }

    // The 'default' layer is created lazily on the first addLayer call, as a snapshot of the
    // current values. Later value changes reach it only through update or add.
    if (null == this.layers) {
      final Map<String, Object> defValues = new HashMap<>();

      for (Option opt : this.options.values()) {
        defValues.put(opt.getName(), opt.getValue());
      }
      this.layers = new ArrayList<>();
      this.layers.add(new Pair<String, Map<String, Object>>("default", defValues));
    }
    this.layers.add(new Pair<String, Map<String, Object>>(layerName, layerValues));

    if (logger.level >= 9)
      logger.lvlBuild(9, "addLayer(String,Map<String, Object>)", 541).add("layers", this.layers).log();
    // Names without a matching option stay in the layer map but change nothing. Names with '/'
    // reach options of nested sets through getOption.
    for (Map.Entry<String, Object> setting : layerValues.entrySet()) {
      final Option opt = getOption(setting.getKey());

      if (logger.level >= 9)
        logger.lvlBuild(9, "addLayer(String,Map<String, Object>)", 544).add("option", opt).log();
      if (opt != null) {
        opt.setValue(setting.getValue());
        opt.notifyObservers();
      }
    }
  }

  /**
   * Removes an option layer.
   * 
   * @param layerName The layer to remove.
   * @return The removed layer, mapped from {@link Option} names to values or null.
   */
  public synchronized Map<String, Object> removeLayer(final String layerName) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "removeLayer(String)", 565).addDetail("name", layerName).log();
    // Every other method assumes index 0 is 'default', so it must never be removed.
    if ("default".equals(layerName)) {
      throw new IllegalArgumentException("Cannot remove default layer");
    }

    Map<String, Object> removed = null;

    if (null != this.layers) {
      for (int i = this.layers.size() - 1; i >= 0; --i) {
        final Pair<String, Map<String, Object>> pair = this.layers.get(i);

        if (layerName.equals(pair.getFirst())) {
          removed = pair.getSecond();
          this.layers.remove(i);
          break;
        }
      }
    }
    if (null != removed) {
      for (String optionName : removed.keySet()) {
        final Option opt = getOption(optionName);

        if (logger.level >= 9)
          logger.lvlBuild(9, "removeLayer(String)", 584).add("option", opt).log();
        if (opt != null) {
          final LinkedList<Object> stack = this.valueStacks.get(optionName);

          // While a value is pushed, the option keeps it. popOption later falls back to whatever
          // layer is bound then.
          if ((null != stack) && !stack.isEmpty()) {
            continue;
          }

          // The layer is already gone here, so this finds the next lower layer that sets the
          // option, ending at 'default'.
          final Pair<String, Object> bound = getLayerBound(optionName);

          if (logger.level >= 9)
            logger.lvlBuild(9, "removeLayer(String)", 589).add("pair", bound).log();
          if (bound != null) {
            opt.setValue(bound.getSecond());
            opt.notifyObservers();
          }
        }
      }
    }
    return removed;
  }

  /**
   * Sets a new value for the {@link Option} with the given name in the given layer. For any layer
   * other than 'default', the layer is created if it does not exist yet. The option's current value
   * is only changed if no value is pushed for it and the given layer is the one currently bound for
   * the option (or 'default', if no layer is bound).
   * 
   * @param optName The name of the option in question.
   * @param newValue The new value.
   * @param layerName The name of the layer whose options to set.
   */
  public void setOption(final String optName, final Object newValue, final String layerName) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "setOption(String,Object,String)", 614).addDetail("name", optName).addDetail("value",
        newValue).addDetail("layer", layerName).log();

    Pair<String, Object> bound = null;
    Map<String, Object> layerToSet = null;
    LinkedList<Object> stack;

    // The lock covers only the lookup and creation of the layer. The option itself is updated
    // outside it, so observers run without this set's monitor held.
    synchronized (this) {
      stack = this.valueStacks.get(optName);
      // For 'default', layerToSet is the first layer, once there are layers.
      if (!"default".equals(layerName)) {
        if (null != this.layers) {
          for (int i = this.layers.size() - 1; i >= 0; --i) {
            final Pair<String, Map<String, Object>> pair = this.layers.get(i);

            if (layerName.equals(pair.getFirst())) {
              layerToSet = pair.getSecond();
              break;
            }
          }
        }
        if (null == layerToSet) {
          this.addLayer(layerName);
          // addLayer has just appended the new layer, so it is the last element.
          layerToSet = this.layers.get(this.layers.size() - 1).getSecond();
        }
      } else if (null != this.layers) {
        layerToSet = this.layers.get(0).getSecond();
      }
    }

    if (logger.level >= 9)
      logger.lvlBuild(9, "setOption(String,Object,String)", 636).add("layerMap", layerToSet).log();
    if (null != layerToSet) {
      layerToSet.put(optName, newValue);
    }

    if ((null == stack) || stack.isEmpty()) // no value is pushed
    {
      bound = getLayerBound(optName);

      final String boundLayerName = bound == null ? null : bound.getFirst();

      if (logger.level >= 9)
        logger.lvlBuild(9, "setOption(String,Object,String)", 643).add("bound", boundLayerName).log();
      // The current value changes only when the modified layer is the one bound for the option.
      // With layers default, A and B all setting the option, a new value in A is stored but the
      // option keeps B's value.
      if (layerName.equals(boundLayerName)
        || ((null == boundLayerName) && "default".equals(layerName))) // modified layer has priority
      {
        final Option opt = getOption(optName);
        if (logger.level >= 9)
          logger.lvlBuild(9, "setOption(String,Object,String)", 647).add("option", opt).log();
        if (opt != null) {
          opt.setValue(newValue);
          opt.notifyObservers();
        }
      }
    }
  }

  /**
   * Removes the {@link Option} with the given name from the given layer. If there is no such option
   * in this layer, nothing happens. Otherwise, the value for this layer should now be set to the
   * previous (lower) layer's value.
   * 
   * @param name The name of the {@link Option} to remove.
   * @param layerName The name of the layer from which to remove the {@link Option}.
   */
  public void unsetOption(final String name, final String layerName) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "unsetOption(String,String)", 668).addDetail("name", name).addDetail("layer",
        layerName).log();
    if ("default".equals(layerName)) {
      if (logger.level >= 3)
        logger.lvlBuild(3, "unsetOption(String,String)", 671).add("Cannot remove an option from the default layer")
          .log();
      return;
    }

    Map<String, Object> layer = null;
    LinkedList<Object> stack;

    synchronized (this) {
      stack = this.valueStacks.get(name);
      if (null != this.layers) {
        for (int i = this.layers.size() - 1; i >= 0; --i) {
          final Pair<String, Map<String, Object>> pair = this.layers.get(i);

          if (layerName.equals(pair.getFirst())) {
            layer = pair.getSecond();
            break;
          }
        }
      }
    }

    if (logger.level >= 9)
      logger.lvlBuild(9, "unsetOption(String,String)", 688).add("layerMap", layer).log();
    // Unsetting a name the layer does not hold is a no-op, so the current value is left as is.
    if ((null == layer) || !layer.containsKey(name)) {
      return;
    }

    // The bound layer must be read before the removal, to know whether the unset layer was the one
    // supplying the current value.
    final Pair<String, Object> bound = getLayerBound(name);

    if (logger.level >= 9)
      logger.lvlBuild(9, "unsetOption(String,String)", 695).add("bound", bound).log();

    layer.remove(name);

    // copy value from previous layer
    if (((null == stack) || stack.isEmpty()) && (null != bound) && layerName.equals(bound.getFirst())) {
      // After the removal this yields the next lower layer that still holds the option.
      final Pair<String, Object> previousBound = getLayerBound(name);

      if (logger.level >= 9)
        logger.lvlBuild(9, "unsetOption(String,String)", 701).add("bound", previousBound).log();
      if (previousBound != null) {
        final Option opt = getOption(name);
        if (logger.level >= 9)
          logger.lvlBuild(9, "unsetOption(String,String)", 704).add("option", opt).log();
        if (opt != null) {
          opt.setValue(previousBound.getSecond());
          opt.notifyObservers();
        }
      }
    }
  }

  /**
   * Returns the layer, bound to the given name and its current value. The returned layer and value
   * are not necessarily those which were applied most recently. Use {@link #getOption(String)} to
   * obtain that value.
   * 
   * @param optionName The name of the {@link Option} for which to retrieve the layer.
   * @return The name of the layer and this layer's value for the given {@link Option} or null.
   */
  public synchronized Pair<String, Object> getLayerBound(final String optionName) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "getLayerBound(String)", 724).addDetail("name", optionName).log();
    if (null == this.layers) {
      return null;
    }

    for (int i = this.layers.size() - 1; i >= 0; --i) {
      final Pair<String, Map<String, Object>> layer = this.layers.get(i);

      if (logger.level >= 9)
        logger.lvlBuild(9, "getLayerBound(String)", 732).add("pair", layer).log();
      if (layer.getSecond().containsKey(optionName)) {
        return new Pair<String, Object>(layer.getFirst(), layer.getSecond().get(optionName));
      }
    }

    return null;
  }

  /**
   * Pushes a constant value for the {@link Option} with the given name and applies it. While values
   * are pushed for an option, changes to its layers do not alter the option's current value, until
   * {@link #popOption(String)} is called. If there is no such option, nothing happens.
   * 
   * @param optionName The name of the {@link Option} whose value to push.
   * @param value The new (constant) value of the option.
   */
  public void pushOption(final String optionName, final Object value) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "pushOption(String,Object)", 747).addDetail("name", optionName).addDetail("value", value)
        .log();
    final Option option = getOption(optionName);
    if (logger.level >= 9)
      logger.lvlBuild(9, "pushOption(String,Object)", 750).add("option", option).log();
    if (option == null) {
      return;
    }
    LinkedList<Object> stack;

    synchronized (this) {
      // One stack per option name is created on first push. Its head is always the value currently
      // applied.
      stack = this.valueStacks.get(optionName);
      if (null == stack) {
        stack = new LinkedList<>();
        this.valueStacks.put(optionName, stack);
      }
    }
    stack.addFirst(value);

    if (logger.level >= 9)
      logger.lvlBuild(9, "pushOption(String,Object)", 764).add("stack", stack).log();

    option.setValue(value);
    option.notifyObservers();
  }

  /**
   * Since the value of {@link Option}s may be pushed (see {@link #pushOption(String, Object)}), thus
   * keeping constant value until popped, they must be popped afterwards. The previous value will
   * then either be the previously pushed value, or the current layer's value.
   * 
   * @param optionName The name of the {@link Option}.
   */
  public void popOption(final String optionName) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "popOption(String)", 772).addDetail("name", optionName).log();
    final Option option = getOption(optionName);
    if (logger.level >= 9)
      logger.lvlBuild(9, "popOption(String)", 775).add("option", option).log();

    if (option == null) {
      return;
    }

    Object previous = null;
    boolean updateValue = false;

    synchronized (this) {
      final LinkedList<Object> stack = this.valueStacks.get(optionName);
      // A pop without a matching push is logged and ignored.
      if (null == stack) {
        if (logger.level >= 3)
          logger.lvlBuild(3, "popOption(String)", 786).add("Stack underflow. Nothing to pop for Option ")
            .add(optionName).log();
        return;
      }

      stack.removeFirst();
      if (stack.isEmpty()) {
        // The entry is dropped when the stack empties, so the other methods treat the option as
        // unpushed again.
        this.valueStacks.remove(optionName);
      }
      else {
        previous = stack.getFirst();
        updateValue = true;
      }
    }
    if (!updateValue) {
      final Pair<String, Object> bound = this.getLayerBound(optionName);

      if (logger.level >= 9)
        logger.lvlBuild(9, "popOption(String)", 800).add("bound", bound).log();
      // Without layers there is no value to go back to, so the option keeps the last popped value.
      if (bound == null) {
        if (logger.level >= 3)
          logger.lvlBuild(3, "popOption(String)", 803).add("Cannot determine bound value for Option ")
            .add(optionName).log();
        return;
      }
      previous = bound.getSecond();
    }
    option.setValue(previous);
    option.notifyObservers();
  }

  /* (non-Javadoc)
   * @see de.selsaren.lib.config.Configurable#getConfigurableName() */
  @Override
  public final String getConfigurableName() {
    if (logger.level >= 7) logger.lvlBuild(7, "getConfigurableName()", 826).log();
    return this.configurableName;
  }

  /* (non-Javadoc)
   * @see de.selsaren.lib.config.Configurable#setConfigurableName(java.lang.String) */
  @Override
  public final void setConfigurableName(final String name) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "setConfigurableName(String)", 840).addDetail("configurableName", name).log();
    this.configurableName = name;
  }

  /* (non-Javadoc)
   * @see de.selsaren.lib.config.Configurable#getConfigurableState() */
  @Override
  public Properties getConfigurableState() {
    final Properties properties = new Properties();
    final Option[] options = this.getOptions();

    for (int i = 0; i < options.length; i++) {
      // Options that are not ConfigurableOption are left out of the saved state.
      if (options[i] instanceof ConfigurableOption) {
        properties.put(options[i].getName(), ((ConfigurableOption) options[i]).getConfigurableValue());
      }
    }
    return properties;
  }

  /* (non-Javadoc)
   * @see de.selsaren.lib.config.Configurable#setConfigurableState(java.util.Properties) */
  @Override
  public void setConfigurableState(final Properties properties) {
    final Enumeration<?> enm = properties.keys();

    while (enm.hasMoreElements()) {
      final String key = (String) enm.nextElement();
      Option option = getOption(key);

      if (null == option) {
        // Keys with no matching option become new StringOptions, so a saved state can be restored
        // before the real options are added.
        option = new StringOption(key, null);
        this.add(option);
      }

      if (option instanceof ConfigurableOption) {
        ((ConfigurableOption) option).setConfigurableValue(properties.getProperty(key));
        option.notifyObservers(this);
      }
    }
  }

  /* (non-Javadoc)
   * @see de.selsaren.lib.config.Configurable#registrationChanged(de.selsaren.lib.config.Configuration, java.lang.String, boolean, boolean) */
  @Override
  public void registrationChanged(final Configuration config, final String keyPrefix, final boolean register,
    final boolean replace) {
    final Option[] options = this.getOptions();

    for (int i = 0; i < options.length; i++) {
      if (options[i] instanceof NestedOption) {
        final OptionSet subSet = (OptionSet) options[i].getValue();

        if (null != subSet) {
          if (register) {
            // Nested sets are registered under the prefix, a dot and the option name. Prefix "app"
            // and option "sub" give "app.sub".
            config.registerAs(subSet, keyPrefix + "." + options[i].getName());
          }
          else {
            config.unregisterAs(subSet, keyPrefix + "." + options[i].getName(), replace);
          }
        }
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see de.selsaren.lib.util.Observer#update(de.selsaren.lib.util.Observable, java.lang.Object)
   */
  @Override
  public void update(final Observable obs, final Object arg) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "update(Observable,Object)", 948).addDetail("obs", obs).addDetail("arg", arg).log();
    // A value set directly on an option is written back into its bound layer, so removing or
    // unsetting a higher layer later does not lose it. This happens only when nothing is pushed,
    // since pushed values must never leak into a layer.
    if ((null != this.layers) && (obs instanceof Option)) {
      final String optName = ((Option) obs).getName();
      final Pair<String, Object> bound = this.getLayerBound(optName);
      final LinkedList<Object> stack = this.valueStacks.get(optName);

      if (logger.level >= 9)
        logger.lvlBuild(9, "update(Observable,Object)", 955).add("bound", bound).add("stack", stack).log();
      if ((null == stack) || stack.isEmpty()) {
        if (null == bound) {
          if (logger.level >= 5) logger.lvlBuild(5, "update(Observable,Object)", 958).add("No layer for ")
            .add(obs).log();
        }
        else if (!Misc.equalOrNull(((Option) obs).getValue(), bound.getSecond()))
        {
          if (logger.level >= 5)
            logger.lvlBuild(5, "update(Observable,Object)", 960).add("Updating layer ").add(bound.getFirst())
              .add(" for Option ").add(obs).log();
          // This matches the same layer that getLayerBound found, namely the topmost one with that
          // name.
          for (int i = this.layers.size() - 1; i >= 0; --i) {
            final Pair<String, Map<String, Object>> layer = this.layers.get(i);

            if (bound.getFirst().equals(layer.getFirst())) {
              layer.getSecond().put(optName, ((Option) obs).getValue());
              break;
            }
          }
        }
      }
    }

    // The set is marked changed for every notification from any observed object, whether or not
    // layers exist.
    setChanged();
  }

  /**
   * Reads the object from the given {@link ObjectInputStream}.
   * 
   * @param in The stream to read from.
   * @throws IOException If reading fails.
   * @throws ClassNotFoundException If deserializing fails.
   */
  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    if (logger.level >= 7)
      logger.lvlBuild(7, "readObject(ObjectInputStream)", 991).addDetail("stream", in).log();
    in.defaultReadObject();

    // Both maps are transient and are rebuilt from savedOptions. add registers this set as
    // observer of each option again.
    this.options = Collections.synchronizedMap(new HashMap<String, Option>());
    this.valueStacks = Collections.synchronizedMap(new HashMap<>());
    for (int i = 0; i < this.savedOptions.length; i++) {
      // The map is empty, so remove finds nothing. When layers were serialized, each option's
      // current value is written into the 'default' layer.
      this.add(this.savedOptions[i]);
    }
    this.savedOptions = null;
  }

  /**
   * Writes the object to the given {@link ObjectOutputStream}.
   * 
   * @param out The stream to write to.
   * @throws IOException If writing fails.
   */
  private void writeObject(final ObjectOutputStream out) throws IOException {
    if (logger.level >= 7)
      logger.lvlBuild(7, "writeObject(ObjectOutputStream)", 1013).addDetail("stream", out).log();
    // The options are placed in a serializable field only for the duration of defaultWriteObject
    // and cleared afterwards, so they are never kept twice in memory.
    this.savedOptions = this.getOptions();
    out.defaultWriteObject();
    this.savedOptions = null;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "clone()", 1041).log();
    try {
      final OptionSet copy = (OptionSet) super.clone();
      // options, the value stacks and the layers are copied here. The other fields keep what
      // super.clone gives them.
      copy.options = Collections.synchronizedMap(new HashMap<String, Option>());
      copy.valueStacks = Collections.synchronizedMap(new HashMap<>());
      this.valueStacks.forEach((name, stack) -> copy.valueStacks.put(name, new LinkedList<>(stack)));
      if (null != this.layers) {
        copy.layers = new ArrayList<>();
        for (Pair<String, Map<String, Object>> layer : this.layers) {
          copy.layers.add(new Pair<String, Map<String, Object>>(layer.getFirst(), new HashMap<>(layer.getSecond())));
        }
      }

      final Option[] opts = this.getOptions();
      for (int i = 0; i < opts.length; i++) {
        if (logger.level >= 10)
          logger.lvlBuild(10, "clone()", 1048).add("cloning ").add(opts[i]).log();
        final Option cloned = (Option) opts[i].clone();
        // Nested sets are cloned too, so changes in a nested set of the copy do not reach the
        // original.
        if (cloned instanceof NestedOption) {
          OptionSet nested = (OptionSet) cloned.getValue();
          if (null != nested) {
            nested = (OptionSet) nested.clone();
            cloned.setValue(nested);
          }
        }

        copy.options.put(opts[i].getName(), cloned);
      }
      return copy;
    }
    catch (final CloneNotSupportedException ex) {
      if (logger.level >= 1) logger.lvlBuild(1, "clone()", 1061).add("ex", ex).log();
    }
    // This is reached only when super.clone throws, and callers then get null.
    return null;
  }

  /**
   * Lists the options of this set.
   * 
   * @return A {@link String} representation of the Options, one option per line.
   */
  public String listOptions() {
    final StringBuilder builder = new StringBuilder();
    final Option[] opts = this.getOptions();
    for (int i = 0; i < opts.length; i++) {
      builder.append(opts[i].toString());
      // The separator goes only between entries, so an empty set gives an empty string and there
      // is no trailing separator.
      if (i < opts.length - 1) {
        builder.append(TextOption.LINESEP);
      }
    }
    return builder.toString();
  }

  /**
   * Converts this {@link OptionSet} to a {@link Map}, mapping from the name of the Option to its
   * current value. The contained values are not cloned.
   *
   * @return The current values, mapped from the {@link Option} names.
   */
  public Map<String, Object> saveToMap() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "saveToMap()", 1104).log();
    final Map<String, Object> values = new HashMap<>();
    for (final Option option : this.getOptions()) {
      // Only this set's own options are included, not those of base or of nested names.
      values.put(option.getName(), option.getValue());
    }
    return values;
  }

  /**
   * Sets values for {@link Option}s with the given name. For every {@link Option} in this
   * {@link OptionSet}, it is checked if it can be found inside the provided {@link Map}. If so, the
   * value for the corresponding {@link Option} in this set is set.
   *
   * @param values The values, mapped from {@link Option} names.
   */
  public void restoreFromMap(final Map<String, Object> values) {
    if (logger.level >= 7)
      logger.lvlBuild(7, "restoreFromMap(Map<String, Object>)", 1122).addDetail("values", values).log();
    for (final Option option : this.getOptions()) {
      final String name = option.getName();
      // containsKey lets an explicit null value be restored. Names in the map without an option
      // are ignored, and layers and stacks are not touched.
      if (values.containsKey(name)) {
        option.setValue(values.get(name));
      }
    }
  }

  /**
   * Returns whether this {@link OptionSet} contains any options. Has the same effect as
   * {@code OptionSet.getOptions().length == 0} but is slightly more efficient.
   *
   * @return True iff the set contains no options
   */
  public boolean isEmpty() {
    if (logger.level >= 7)
      logger.lvlBuild(7, "isEmpty()", 1137).log();
    // The base set is not considered.
    return this.options.isEmpty();
  }
}
