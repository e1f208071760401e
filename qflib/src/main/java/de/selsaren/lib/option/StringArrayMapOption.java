package de.selsaren.lib.option;

import de.selsaren.lib.json.Json;
import de.selsaren.lib.json.JsonArray;
import de.selsaren.lib.json.JsonObject;
import de.selsaren.lib.json.JsonValue;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.util.ArrayUtil;
import de.selsaren.lib.util.Misc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

public class StringArrayMapOption extends Option {
	
	private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.StringArrayMapOption");
	
	private Map<String, String[]> valueMap;
	private String[] defaultKeyValue;
	
	/**
	 * super receives the combined map from createValue; the fields below then keep formatted
	 * arrays. valueMap, defaultKeyValue, every map value and every array element must be non-null,
	 * or formatting throws.
	 */
	public StringArrayMapOption(String name, String[] defaultKeyValue, Map<String, String[]> valueMap) {
		super(name, createValue(defaultKeyValue, valueMap), false);
		if (logger.level >= 7) {
			logger
				.lvlBuild(7, "StringArrayMapOption(String,String[],Map<String, String[]>)", 62)
				.addDetail("name", name)
				.addDetail("defaultKeyValue", defaultKeyValue)
				.addDetail("valueMap", valueMap)
				.log();
		}
		this.defaultKeyValue = createFormattedArray(defaultKeyValue);
		// formatMapValues rewrites the values of the given map in place, so this field is the
		// option's own copy; the caller's map stays as it is.
		this.valueMap = formatMapValues(new HashMap<>(valueMap));
	}
	
	/**
	 * Copies valueMap so the caller's map gains no entry, and passes the default array with the
	 * null key, which setValue(Object) reads back as the default.
	 */
	@SuppressWarnings("unchecked")
	@NonNull
	protected static HashMap<String, String[]> createValue(String[] defaultKeyValue, Map<String, String[]> valueMap) {
		if (logger.level >= 7) {
			logger
				.lvlBuild(7, "createValue(String[],Map<String, String[]>)", 71)
				.addDetail("defaultKeyValue", defaultKeyValue)
				.addDetail("valueMap", valueMap)
				.log();
		}
		return Misc.fillMap(new HashMap<>(valueMap), null, defaultKeyValue);
	}
	
	/**
	 * Accepts only a Map; anything else throws IllegalArgumentException. The map must map null to
	 * the default array and hold no null values, since every array is formatted. Its values are
	 * reformatted in place.
	 */
	@Override
	public void setValue(Object value) throws IllegalArgumentException {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "setValue(Object)", 86).addDetail("value", value).log();
		}
		if (value instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String,String[]> mapVal = (Map<String,String[]>) value;
			super.setValue(value);
			this.defaultKeyValue = createFormattedArray(mapVal.get(null));
			// The null key is dropped so valueMap holds only named keys and the default lives only
			// in defaultKeyValue.
			this.valueMap = formatMapValues(mapVal).entrySet()
				.stream()
				.filter(e -> e.getKey() != null)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			
			return;
		}
		throw new IllegalArgumentException();
	}
	
	
	/**
	 * Checks whether this option contains the given key or not.
	 *
	 * @param key used to check for containment
	 * @return true if the key is contained in this option, else false
	 */
	public boolean contains(String key) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "contains(String)", 108).addDetail("key", key).log();
		}
		return valueMap.containsKey(key);
	}
	
	/**
	 * Get the value for a given key. If the key is not contained in this option,
	 * the default value will be returned.
	 * Use null as key to get the default value.
	 *
	 * @param key used to get the corresponding array
	 * @return an array
	 * @see #getDefaultKeyValue()
	 */
	public String[] getValueForKey(String key) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "getValueForKey(String)", 122).addDetail("key", key).log();
		}
		if (valueMap.containsKey(key)) {
			// Returns the stored array itself, so changing its elements alters the option without
			// going through setValue.
			return valueMap.get(key);
		}
		return defaultKeyValue;
	}
	
	public void setValue(String key, String value) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "setValue(String,String)", 133).addDetail("key", key).addDetail("value", value).log();
		}
		// A null value leaves the option unchanged; a null key sets the default array instead of a
		// named entry.
		if (value == null) {
			return;
		}
		
		// Splits on commas before formatting, e.g. "foo-bar,baz_1" becomes {"FOOBAR", "BAZ1"}.
		String[] tags = Misc.fastSplit(value, ',');
		String[] array = createFormattedArray(tags);
		
		if (key == null) {
			this.defaultKeyValue = array;
		} else {
			this.valueMap.put(key, array);
		}
		
		// Rebuilds the stored value so it matches the fields; this also replaces valueMap with a
		// new map.
		this.setValue(createValue(this.defaultKeyValue, this.valueMap));
	}
	
	/**
	 * Same as the String variant, but the array is taken as given without comma splitting.
	 */
	public void setValue(String key, String[] value) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "setValue(String,String[])", 149).addDetail("key", key).addDetail("value", value).log();
		}
		if (value == null) {
			return;
		}
		
		String[] array = createFormattedArray(value);
		
		if (key == null) {
			this.defaultKeyValue = array;
		} else {
			this.valueMap.put(key, array);
		}
		
		this.setValue(createValue(this.defaultKeyValue, this.valueMap));
	}
	
	public void removeKey(String key) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "removeKey(String)", 165).addDetail("key", key).log();
		}
		// The default array cannot be removed, and an unknown key causes no rebuild.
		if (key != null && this.valueMap.containsKey(key)) {
			this.valueMap.remove(key);
			this.setValue(createValue(this.defaultKeyValue, this.valueMap));
		}
	}
	
	/**
	 * The returned view is tied to the map current at this call; each setter ends by replacing
	 * valueMap, so a set returned earlier stops following the option.
	 */
	public Set<String> getKeys() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "getKeys()", 175).log();
		}
		return this.valueMap.keySet();
	}
	
	@Override
	@NonNull
	public String getValueAsString() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "getValueAsString()", 184).log();
		}
		// Writes [default, {key: array, ...}], the layout getValueFromString reads back.
		JsonArray valueJson = new JsonArray();
		valueJson.add(Json.value(defaultKeyValue));
		valueJson.add(Json.value(valueMap));
		return valueJson.toString();
	}
	
	@Override
	public Object getValueFromString(String jsonValue) {
		// An empty string means no value and yields null.
		if (jsonValue.equals("")) {
			return null;
		}
		Map<String, String[]> optionValue = new HashMap<>();
		// JSON array: first the default array, then an object mapping keys to arrays
		JsonValue jsonObj = Json.parse(jsonValue);
		// Json.parse runs outside this block, so malformed JSON throws; a wrong layout or a
		// non-string element is only logged, and the entries read so far are returned, possibly an
		// empty map.
		try {
			JsonArray jsonArray = jsonObj.asArray();
			// The default array goes under the null key, as setValue(Object) expects.
			String optionValueEntryKey = null;
			JsonValue optionValueEntryJsonValue = jsonArray.get(0);
			addEntryToOptionValue(optionValue, optionValueEntryKey, optionValueEntryJsonValue);
			JsonValue jsonMap = jsonArray.get(1);
			for (JsonObject.Member member : jsonMap.asObject()) {
				optionValueEntryKey = member.getName();
				optionValueEntryJsonValue = member.getValue();
				addEntryToOptionValue(optionValue, optionValueEntryKey, optionValueEntryJsonValue);
			}
		} catch (Exception ex) {
			if (logger.level >= 1) {
				logger.lvlBuild(1, "getValueFromString(String)", 212).add("Could not parse option value")
					.add("jsonValue", jsonObj)
					.add("this", this)
					.add("ex", ex)
					.log();
			}
		}
		return optionValue;
	}
	
	
	private void addEntryToOptionValue(Map<String, String[]> optionValue, String optionValueEntryKey, JsonValue optionValueEntryJsonValue) {
		if (logger.level >= 7) {
			logger
				.lvlBuild(7, "addEntryToOptionValue(Map<String, String[]>,String,JsonValue)", 221)
				.addDetail("optionValue", optionValue)
				.addDetail("optionValueEntryKey", optionValueEntryKey)
				.addDetail("optionValueEntryJsonValue", optionValueEntryJsonValue)
				.log();
		}
		// Every element must be a JSON string; asString() fails otherwise and the catch in
		// getValueFromString handles it.
		JsonArray optionValueEntryJsonArray = optionValueEntryJsonValue.asArray();
		String[] optionValueEntryElements = new String[optionValueEntryJsonArray.size()];
		int i = 0;
		for (JsonValue jsonValueElement : optionValueEntryJsonArray) {
			optionValueEntryElements[i++] = jsonValueElement.asString();
		}
		optionValue.put(optionValueEntryKey, optionValueEntryElements);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "equals(Object)", 237).addDetail("o", obj).log();
		}
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StringArrayMapOption)) {
			return false;
		}
		// Not Option.equals: it would compare the arrays of the value by identity.
		if (!Objects.equals(getName(), ((Option) obj).getName())) {
			return false;
		}
		StringArrayMapOption other = (StringArrayMapOption) obj;
		return valueMap.keySet().equals(other.valueMap.keySet())
				&& valueMap.keySet().stream().allMatch(key -> Arrays.equals(valueMap.get(key), other.valueMap.get(key)))
				&& Arrays.equals(this.defaultKeyValue, other.defaultKeyValue);
	}
	
	@Override
	public int hashCode() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "hashCode()", 250).log();
		}
		// Uses the same fields as equals, with the default array hashed by content to match
		// Arrays.equals.
		int result = Objects.hash(getName(), valueMap.keySet());
		result = 31 * result + Arrays.hashCode(defaultKeyValue);
		return result;
	}
	
	@Override
	@NonNull
	public String toString() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "toString()", 263).log();
		}
		String defaultKeyString = ArrayUtil.arrayToString(defaultKeyValue);
		// Entries are sorted so the text does not depend on HashMap order:
		// "<default>;a=<array>;b=<array>". With no keys the text ends in ";".
		String mapString = valueMap.entrySet()
			.stream()
			.map(e -> e.getKey() + "=" + ArrayUtil.arrayToString(e.getValue()))
			.sorted()
			.collect(Collectors.joining(";"));
		return defaultKeyString + ";" + mapString;
	}
	
	/**
	 * Static method to format all the values of a map of string arrays: removes '-' and '_' and converts to uppercase
	 * @param valueMap a map of string to string array
	 * @return the map with formatted string array values
	 */
	private static Map<String, String[]> formatMapValues(Map<String, String[]> valueMap) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "formatMapValues(Map<String, String[]>)", 275).addDetail("valueMap", valueMap).log();
		}
		// Replacing the value of an existing key is not a structural change, so this loop does not
		// throw ConcurrentModificationException. The argument map itself is changed and returned.
		for (String key : valueMap.keySet()) {
			valueMap.put(key, createFormattedArray(valueMap.get(key)));
		}
		
		return valueMap;
	}
	
	/**
	 * Static method to format all the values of a string array: removes '-' and '_' and converts to uppercase
	 * @param values a string array
	 * @return the formatted string array
	 */
	@NonNull
	private static String[] createFormattedArray(String[] values) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "createFormattedArray(String[])", 287).addDetail("defaultKeyValue", values).log();
		}
		String[] array = new String[values.length];
		for (int i = 0; i < array.length; i++) {
			// Example: "web-ui_2" becomes "WEBUI2". toUpperCase() without a locale follows the
			// default locale.
			array[i] = values[i].replace("-", "").replace("_", "").toUpperCase();
		}
		return array;
	}
	
	public String[] getDefaultKeyValue() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "getDefaultKeyValue()", 46).log();
		}
		return this.defaultKeyValue;
	}
}
