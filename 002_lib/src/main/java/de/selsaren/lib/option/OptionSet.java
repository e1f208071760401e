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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

public class OptionSet extends Observed implements Serializable, Cloneable, Configurable, Observer {
	private static final QFLogger logger = new QFLogger(OptionSet.class.getName());
	
	static final long serialVersionUID = -2172456472965747088L;
	
	protected transient Map<String, Option> options=Collections.synchronizedMap(new HashMap<String, Option>());
	/**
	 * Used only during serialization, since options itself is transient.
	 */
	private Option[] savedOptions; /*for serializing the options*/

	private String configurableName;
	private String identifier;
	private OptionSet base;

	/**
	 * Null until the first addLayer; index 0 is always the "default" layer once it exists.
	 */
	private List<Pair<String, Map<String, Object>>> layers;
	
	public OptionSet(String configurableName) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "OptionSet(String)", 138)
			.addDetail("name", (configurableName)).log();
		
		this.configurableName=configurableName;
	}

	public final String getIdentifier() {
		return identifier;
	}

	public final void setIdentifier(String id) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "setIdentifier(String)", 169)
			.addDetail("identifier", (id)).log();
		
		this.identifier = id;
	}

	public final OptionSet getBase() {
		return base;
	}

	public final void setBase(OptionSet base) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "setBase(OptionSet)", 198)
			.addDetail("base", (base)).log();
		
		this.base = base;
	}

	public synchronized void add(Supplier<Option> optionSupplier, boolean throwException) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "add(Supplier<Option>,boolean)", 216)
			.addDetail("optionSupplier", (optionSupplier))
			.addDetail("throwException", (throwException)).log();
		
		try {
			// A failure from the supplier or from add is logged and swallowed unless
			// throwException is set.
			add(optionSupplier.get());
		}
		catch(Throwable t) {
			if(logger.level >= 9)
				logger.lvlBuild(9, "add(Supplier<Option>,boolean)", 221)
				.add("ex", (t)).log();
			if(throwException)
				throw t;
		}
	}
	
	public synchronized void add(Option o) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "add(Option)", 236)
			.addDetail("option", (o)).log();
		
		// Replacing an option of the same name first detaches the old one and drops its name from
		// every layer map. The new value then goes into the default layer only.
		remove(o.getName());
		options.put(o.getName(),o);
		o.addObserver(this);
		setChanged();
		if(layers != null)
			layers.get(0).getSecond().put(o.getName(), o.getValue());
	}
	
	public synchronized void addAll(OptionSet set) {
		Option[] options=set.getOptions();
		for(int i=0;i<options.length;i++)
			add(options[i]);
	}
	
	public synchronized void remove(String name) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "remove(String)", 272)
			.addDetail("name", (name)).log();
		
		Option o=options.remove(name);
		if(o!=null) {
			o.deleteObserver(this);
			setChanged();
			if(layers != null)
				for(Pair<String, Map<String, Object>> pair : layers)
					pair.getSecond().remove(name);
		}
	}
	
	public Option getOption(String name) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "getOption(String)", 296)
			.addDetail("name", (name)).log();
		
		Option o=options.get(name);
		if(o==null) {
			int i=name.indexOf('/');
			// A '/' at the start or end is not treated as a nesting separator. For example
			// "ui/color" looks up "color" in the OptionSet held by option "ui".
			if(i>0 && i<name.length()-1) {
				Option nestOption=options.get(name.substring(0, i));
				// A matching nested set answers the lookup itself, even with null; base is only
				// consulted if no nested set applies.
				if(nestOption!=null && (nestOption.getValue() instanceof OptionSet))
					return ((OptionSet)(nestOption.getValue())).getOption(name.substring(i+1));
			}
		}
		if(o==null && base!=null)
			return base.getOption(name);
		else
			return o;
	}
	
	public Option[] getOptions() {
		if(logger.level >= 7)
			logger.lvlBuild(7, "getOptions()", 324).log();
		
		// Snapshot: later additions or removals do not change the returned array.
		return options.values().toArray(new Option[0]);
	}
	
	/**
	 * Retrieves options corresponding to a given layer.</br>
	 * <i>CAUTION: If no layers have been defined, this method returns an empty array!</br>
	 * If you want to list all options, rather use {@link #getOptions()}
	 * @param layer If null, a list of all options is returned, regardless of their layer affiliations
	 * @return all options that belong to that layer and their respective values
	 */
	public Option[] getOptions(String layer) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "getOptions(String)", 339)
			.addDetail("layer", (layer)).log();
		
		if(layer == null)
			return getOptions();
		else if(layers != null)
			for(int i = layers.size(); --i >= 0; ) {
				Pair<String, Map<String, Object>> pair = layers.get(i);
				
				if(logger.level >= 9)
					logger.lvlBuild(9, "getOptions(String)", 348)
					.add("pair", (pair)).log();
				
				if(layer.equals(pair.getFirst())) {
					ArrayList<Option> list = new ArrayList<>();
					
					for(Map.Entry<String, Object> entry : pair.getSecond().entrySet()) {
						if(logger.level >= 9)
							logger.lvlBuild(9, "getOptions(String)", 352)
							.add("entry", (entry)).log();
						
						// The returned options are clones carrying the layer's value, so changing
						// them does not affect this set.
						Option o = (Option)options.get(entry.getKey()).clone();
						o.setValue(entry.getValue());
						
						list.add(o);
					}
					
					return list.toArray(new Option[0]);
				}
			}
		
		return new Option[0];
	}
	
	public void renameOption(String oldName, String newName) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "renameOption(String,String)", 373)
			.addDetail("oldName", (oldName))
			.addDetail("newName", (newName)).log();
		
		Option option = options.remove(oldName);
		
		if(option != null) {
			option.setName(newName);
			options.put(newName, option);
			setChanged();
		}
	}
	
	public Object getValue(String name, Object def) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "getValue(String,Object)", 399)
			.addDetail("name", (name))
			.addDetail("def", (def)).log();
		
		Option o=getOption(name);
		if(o!=null)
			return o.getValue();
		else
			return def;
	}
	
	public boolean getBoolean(String name, boolean def) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "getBoolean(String,boolean)", 419)
			.addDetail("name", (name))
			.addDetail("def", (def)).log();
		
		Option o=getOption(name);
		if(o!=null && (o.getValue() instanceof Boolean))
			return ((Boolean)(o.getValue())).booleanValue();
		else
			return def;
	}

	public int getInt(String name, int def) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "getInt(String,int)", 439)
			.addDetail("name", (name))
			.addDetail("def", (def)).log();
		
		Option o=getOption(name);
		if(o!=null && (o.getValue() instanceof Integer))
			return ((Integer)(o.getValue())).intValue();
		else
			return def;
	}

	public String getString(String name, String def) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "getString(String,String)", 460)
			.addDetail("name", (name))
			.addDetail("def", (def)).log();
		
		Option o=getOption(name);
		// A null value returns null, not def. Any other non-String value returns def.
		if(o!=null && (o.getValue()==null || (o.getValue() instanceof String)))
			return (String)(o.getValue());
		else
			return def;
	}

	public File getFile(String name, File def) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "getFile(String,File)", 482)
			.addDetail("name", (name))
			.addDetail("def", (def)).log();
		
		Option o=getOption(name);
		// As with getString, a null value returns null rather than def.
		if(o!=null && (o.getValue()==null || (o.getValue() instanceof File)))
			return (File)(o.getValue());
		else
			return def;
	}

	public synchronized void addLayer(String name) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "addLayer(String)", 505)
			.addDetail("name", (name)).log();
		
		addLayer(name, null);
	}
	
	public synchronized void addLayer(String name, Map<String, Object> map) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "addLayer(String,Map<String, Object>)", 519)
			.addDetail("name", (name))
			.addDetail("map", (map)).log();
		
		if(map == null)
			map = new HashMap<>();
		
		// The default layer is created lazily at index 0 from the current option values. Later
		// layers are appended, and every lookup walks from the end, so the most recently added
		// layer wins.
		if(layers == null) {
			Map<String, Object> map0 = new HashMap<>();
			
			for(Option o : options.values())
				map0.put(o.getName(), o.getValue());
			
			layers = new ArrayList<>();
			
			layers.add(new Pair<>("default", map0));
		}
		
		layers.add(new Pair<String, Map<String, Object>>(name, map));
		
		if(logger.level >= 9)
			logger.lvlBuild(9, "addLayer(String,Map<String, Object>)", 534)
			.add("layers", (layers)).log();
		
		for(Map.Entry<String, Object> entry : map.entrySet()) {
			Option o = getOption(entry.getKey());
			
			if(logger.level >= 9)
				logger.lvlBuild(9, "addLayer(String,Map<String, Object>)", 537)
				.add("option", (o)).log();
			
			if(o != null) {
				o.setValue(entry.getValue());
				o.notifyObservers();
			}
		}
	}
	
	public synchronized Map<String, Object> removeLayer(String name) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "removeLayer(String)", 558)
			.addDetail("name", (name)).log();
		
		// The default layer holds the baseline that every fallback depends on.
		if("default".equals(name))
			throw new IllegalArgumentException("Cannot remove default layer");
		
		Map<String, Object> map = null;
		
		if(layers != null)
			for(int i = layers.size(); --i >= 0; ) {
				Pair<String, Map<String, Object>> pair = layers.get(i);
				
				// Returns null if no layer of that name exists.
				if(name.equals(pair.getFirst())) {
					map = pair.getSecond();
					
					layers.remove(i);
					
					break;
				}
			}
		
		// Each option that had a value in the removed layer falls back to the next binding layer's
		// value. With no binding layer left, it keeps its value.
		if(map != null)
			for(String key : map.keySet()) {
				Option o = getOption(key);

				if(logger.level >= 9)
					logger.lvlBuild(9, "removeLayer(String)", 577)
					.add("option", (o)).log();

				if(o != null) {
					Pair<String, Object> pair = getLayerBound(key);
					
					if(logger.level >= 9)
						logger.lvlBuild(9, "removeLayer(String)", 580)
						.add("pair", (pair)).log();
					
					if(pair != null) {
						o.setValue(pair.getSecond());
						o.notifyObservers();
					}
				}
			}
		
		return map;
	}
	
	public void setOption(String name, Object value, String layer) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "setOption(String,Object,String)", 604)
			.addDetail("name", (name))
			.addDetail("value", (value))
			.addDetail("layer", (layer)).log();
		
		Map<String, Object> map = null;
		
		synchronized(this) {
			// Writes to "default" leave map null, so nothing is put into the default layer map
			// here. An unknown non-default layer is created on demand and becomes the topmost,
			// binding layer.
			if(!"default".equals(layer)) {
				if(layers != null)
					for(int i = layers.size(); --i >= 0; ) {
						Pair<String, Map<String, Object>> pair = layers.get(i);
						
						// layer must not be null once layers exist; the comparison would throw.
						if(layer.equals(pair.getFirst())) {
							map = pair.getSecond();
							
							break;
						}
					}
				
				if(map == null) {
					addLayer(layer);
					
					map = layers.get(layers.size() - 1).getSecond();
				}
			}
		}
		
		/*Set value in layer-map*/
		if(logger.level >= 9)
			logger.lvlBuild(9, "setOption(String,Object,String)", 624)
			.add("layerMap", (map)).log();
		
		if(map != null)
			map.put(name, value);
		
		/*Determine whether the bounding layer of the option corresponds to the given layer.</br>
		If yes, the value of the option needs to be updated.*/
		Pair<String, Object> pair = getLayerBound(name);
		String bound = (pair == null)? null : pair.getFirst();
		
		if(logger.level >= 9)
			logger.lvlBuild(9, "setOption(String,Object,String)", 630)
			.add("bound", (bound)).log();
		
		// bound is null when no layer holds the name, or no layers exist yet; then only a
		// "default" write reaches the option. A write to a lower layer than the binding one is
		// stored but leaves the option's value alone.
		if(layer.equals(bound) || (bound == null && "default".equals(layer))) {
			Option option = getOption(name);
			
			if(logger.level >= 9)
				logger.lvlBuild(9, "setOption(String,Object,String)", 634)
				.add("option", (option)).log();
			
			if(option != null) {
				option.setValue(value);
				option.notifyObservers();
			}
		}
	}
	
	/**
	 * Removes an option from the given layer.</br>
	 * <i>CAUTION: an existing value of an option is changed iff the erased option was bound to the given layer</i></br>
	 * Furthermore, a value cannot be erased from the default-layer
	 * @param name name of option
	 * @param layer name of layer
	 */
	public void unsetOption(String name, String layer) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "unsetOption(String,String)", 654)
			.addDetail("name", (name))
			.addDetail("layer", (layer)).log();
		
		if("default".equals(layer)) {
			if(logger.level >= 3)
				logger.lvlBuild(3, "unsetOption(String,String)", 657)
				.add("Cannot remove an option from the default layer").log();
			
			return; //CANNOT remove keys from default layer!
		}
		
		Map<String, Object> map = null;
		
		synchronized(this) { 
			if(layers != null)
				for(int i = layers.size(); --i >= 0; ) {
					Pair<String, Map<String, Object>> pair = layers.get(i);
					
					if(layer.equals(pair.getFirst())) {
						map = pair.getSecond();
						
						break;
					}
				}
		}
		
		if(logger.level >= 9)
			logger.lvlBuild(9, "unsetOption(String,String)", 672)
			.add("layerMap", (map)).log();
		
		if(map != null && map.containsKey(name)) {
			// The bound is taken before removal, so the fallback below happens only if this layer
			// was the binding one. If no other layer holds the name, the option keeps its current
			// value.
			Pair<String, Object> pair = getLayerBound(name);
			
			if(logger.level >= 9)
				logger.lvlBuild(9, "unsetOption(String,String)", 679)
				.add("bound", (pair)).log();
			
			map.remove(name);
			
			if(pair != null && layer.equals(pair.getFirst())) {
				pair = getLayerBound(name);
				
				if(logger.level >= 9)
					logger.lvlBuild(9, "unsetOption(String,String)", 684)
					.add("bound", (pair)).log();
				
				if(pair != null) {
					Option option = getOption(name);
					
					if(logger.level >= 9)
						logger.lvlBuild(9, "unsetOption(String,String)", 687)
						.add("option", (option)).log();
					
					if(option != null) {
						option.setValue(pair.getSecond());
						option.notifyObservers();
					}
				}
			}
		}
	}
	
	/**
	 * @param name name of option that is to be queried
	 * @return the lowest (tightest) layer where a value of the given option is present</br>
	 * <i>May return null, if no layer was already defined when this method is called</i>
	 */
	public synchronized Pair<String, Object> getLayerBound(String name) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "getLayerBound(String)", 706)
			.addDetail("name", (name)).log();
		
		if(layers == null)
			return null;
		
		for(int i = layers.size(); --i >= 0; ) {
			Pair<String, Map<String, Object>> pair = layers.get(i);
			
			if(logger.level >= 9)
				logger.lvlBuild(9, "getLayerBound(String)", 714)
				.add("pair", (pair)).log();
			
			// containsKey is used so that a stored null still binds the option to that layer.
			if(pair.getSecond().containsKey(name))
				return new Pair<String, Object>(pair.getFirst(), pair.getSecond().get(name));
		}
		
		return null;
	}

	public final String getConfigurableName() {
		if(logger.level >= 7)
			logger.lvlBuild(7, "getConfigurableName()", 735).log();
		
		return configurableName;
	}

	public final void setConfigurableName(String configurableName) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "setConfigurableName(String)", 749)
			.addDetail("configurableName", (configurableName)).log();
		
		this.configurableName = configurableName;
	}
	
	public Properties getConfigurableState() {
		Properties props = new Properties();
		Option op[] = getOptions();
		for (int i = 0; i < op.length; i++)
			if (op[i] instanceof ConfigurableOption)
				props.put(op[i].getName(), ((ConfigurableOption) op[i])
						.getConfigurableValue());
		return props;
	}
	
	public void setConfigurableState(Properties s) {
		for (Enumeration e = s.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Option o = getOption(key);
			// getOption may resolve a nested path or an option of base, so the value can land
			// outside this set's own map.
			if (o == null) { // Option was not yet set, so create a StringOption
				o = new StringOption(key, null);
				add(o);
			}
			if (o instanceof ConfigurableOption) {
				((ConfigurableOption) o).setConfigurableValue(s
						.getProperty(key));
				o.notifyObservers(this);
			}
		}
	}
	
	public void registrationChanged(Configuration cfg, String path, boolean register, boolean recursive) {
		Option[] options = getOptions();
		for (int i = 0; i < options.length; i++)
			if (options[i] instanceof NestedOption) {
				OptionSet value = (OptionSet) options[i].getValue();
				if(value!=null) {
					if(register)
						cfg.registerAs(value, path+"."+options[i].getName());
					else
						cfg.unregisterAs(value, path+"."+options[i].getName(), recursive);
				}
			}
	}
	
	public void update(Observable obs, Object arg) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "update(Observable,Object)", 857)
			.addDetail("obs", (obs))
			.addDetail("arg", (arg)).log();
		
		// When an option changes directly, its new value is copied into the layer that binds it.
		// This way a later removeLayer or unsetOption falls back to the right value. If the values
		// already match, as after a layer update, nothing is written.
		if(layers != null && obs instanceof Option) {
			String optionName = ((Option)obs).getName();
			Pair<String, Object> pair = getLayerBound(optionName);
			
			if(logger.level >= 9)
				logger.lvlBuild(9, "update(Observable,Object)", 863)
				.add("bound", (pair)).log();
			
			if(pair == null) {
				if(logger.level >= 5)
					logger.lvlBuild(5, "update(Observable,Object)", 865)
					.add("No layer for ").add(obs).log();
			}
			else if(!Misc.equalOrNull(((Option)obs).getValue(), pair.getSecond())) {
				if(logger.level >= 5)
					logger.lvlBuild(5, "update(Observable,Object)", 867)
					.add("Updating layer ").add(pair.getFirst())
					.add(" for Option ").add(obs).log();
				
				for(int i = layers.size(); --i >= 0; ) {
					Pair<String, Map<String, Object>> layerPair = layers.get(i);
					
					if(pair.getFirst().equals(layerPair.getFirst())) {
						layerPair.getSecond().put(optionName, ((Option)obs).getValue());
						
						break;
					}
				}
			}
		}
		
		// Marked changed for every update, even when no layer map was touched.
		setChanged();
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		if(logger.level >= 7)
			logger.lvlBuild(7, "readObject(ObjectInputStream)", 897)
			.addDetail("stream", (stream)).log();
		
		stream.defaultReadObject();
		// add re-registers this set as observer of each option. Because layers is serialized, each
		// add also puts the option's value into the default layer.
		options=new HashMap<String, Option>();
		for(int i=0; i<savedOptions.length; i++)
			add(savedOptions[i]);
		savedOptions=null;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		if(logger.level >= 7)
			logger.lvlBuild(7, "writeObject(ObjectOutputStream)", 919)
			.addDetail("stream", (stream)).log();
		
		// savedOptions is non-null only while the set is being written; it carries the transient
		// map contents.
		savedOptions=getOptions();
		stream.defaultWriteObject();
		savedOptions=null;
	}

	public Object clone() {
		if(logger.level >= 7)
			logger.lvlBuild(7, "clone()", 947).log();
		
		try {
			OptionSet set=(OptionSet) super.clone();
			// super.clone shares the options map, so a fresh map is installed before filling it.
			// base is shared by reference.
			set.options=Collections.synchronizedMap(new HashMap<String, Option>());
			Option[] options = getOptions();
			for(int i=0;i<options.length;i++) {
				if(logger.level >= 10)
					logger.lvlBuild(10, "clone()", 954)
					.add("cloning ").add(options[i]).log();
				
				Option option = (Option)options[i].clone();
				// Nested sets are cloned too, so the copy's nested options are independent of the
				// original's.
				if(option instanceof NestedOption) {
					OptionSet nest=(OptionSet)option.getValue();
					if(nest!=null)
						option.setValue(nest.clone());
				}
				set.options.put(options[i].getName(), option);
			}
			return set;
		} catch (CloneNotSupportedException e) {
			if(logger.level >= 1)
				logger.lvlBuild(1, "clone()", 967)
				.add("ex", (e)).log();
			
			return null;
		}
	}

	public String listOptions() {
		StringBuilder buffer=new StringBuilder();

		Option[] options=getOptions();
		for(int i=0;i<options.length;i++) {
			buffer.append(options[i].toString());
			// Separator between entries only, never trailing.
			if(i<options.length-1)
				buffer.append(TextOption.LINESEP);
		}

		return buffer.toString();
	}
	
	/**
	 * Method to save all options and their present corresponding values into
	 * a key-value map
	 * @return mapping from option-name to value
	 */
	public Map<String, Object> saveToMap() {
		if(logger.level >= 7)
			logger.lvlBuild(7, "saveToMap()", 1010).log();
		
		Map<String, Object> map = new HashMap<>();
		
		for(Option o : getOptions())
			map.put(o.getName(), o.getValue());
		
		return map;
	}
	
	/**
	 * Method to restore all options based on a key-value map
	 * @param values mapping from option-name to value
	 */
	public void restoreFromMap(Map<String, Object> values) {
		if(logger.level >= 7)
			logger.lvlBuild(7, "restoreFromMap(Map<String, Object>)", 1028)
			.addDetail("values", (values)).log();
		
		for(Option o : getOptions()) {
			String name = o.getName();
			
			// Options whose names are absent from values keep their value. A present key with a
			// null value sets null. Observers are not notified here.
			if(values.containsKey(name))
				o.setValue(values.get(name));
		}
	}
	
	public boolean isEmpty() {
		if(logger.level >= 7)
			logger.lvlBuild(7, "isEmpty()", 1043).log();
		
		return options.isEmpty();
	}
}
