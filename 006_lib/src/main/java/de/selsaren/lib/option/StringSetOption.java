package de.selsaren.lib.option;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.util.Misc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An Option that has, as the StringOption, a String value, but the comma divides the value into several values. You can
 * then call <code>contains(String)</code> and check whether a specific value is contained.
 */
public class StringSetOption extends StringOption {
	private static final QFLogger logger = new QFLogger(StringSetOption.class.getName());

	/**
	 * Synchronized set: contains locks on the set, so it waits while updateSet rebuilds it and
	 * never sees a half-filled set.
	 */
	private Set<String> valueSet = Collections.synchronizedSet(new HashSet<String>());

	/** Default constructor, used for reading a StringSetOption. */
	public StringSetOption() {
		if (logger.level >= 7) logger.lvlBuild(7, "StringSetOption()", 69).log();
	}

	/** A StringSetOption that is allowed to get <code>null</code> values. */
	public StringSetOption(String name, String value) {
		this(name, value, true);
		if (logger.level >= 7) logger.lvlBuild(7, "StringSetOption(String,String)", 80).addDetail("name", name).addDetail("value", value).log();
	}

	/** The constructor where you can decide about allowing or disallowing null values. */
	public StringSetOption(String name, String value, boolean canBeNull) {
		super(name, value, canBeNull);
		if (logger.level >= 7) logger.lvlBuild(7, "StringSetOption(String,String,boolean)", 92).addDetail("name", name).addDetail("value", value).addDetail("nullOK", canBeNull).log();
		// Runs after the superclass constructor has stored the value.
		updateSet();
	}

	/**
	 * Set the value.
	 * 
	 * @throws IllegalArgumentException
	 *             if the passed value is not conform to the constraints of this Option.
	 */
	public void setValue(Object value) throws IllegalArgumentException {
		if (logger.level >= 7) logger.lvlBuild(7, "setValue(Object)", 110).addDetail("value", value).log();
		super.setValue(value);
		// If super.setValue throws, this line is not reached and the set keeps the previous
		// entries.
		updateSet();
	}

	/** Check whether the key is contained in this StringSetOption. */
	public boolean contains(String key) {
		if (logger.level >= 7) logger.lvlBuild(7, "contains(String)", 127).addDetail("key", key).log();
		// Exact match against the parts of the value as stored by updateSet.
		return valueSet.contains(key);
	}

	private void updateSet() {
		if (logger.level >= 7) logger.lvlBuild(7, "updateSet()", 142).log();
		synchronized (valueSet) {
			valueSet.clear();
			if (getValue() != null) {
				// split drops trailing empty parts: "a,b," gives "a" and "b". Only parts for which
				// safeTrimToNull returns non-null are added.
				String[] vals = getValueAsString().split(",");
				for (String val : vals) {
					val = Misc.safeTrimToNull(val);
					if (val != null) valueSet.add(val);
				}
			}
		}
	}
}
