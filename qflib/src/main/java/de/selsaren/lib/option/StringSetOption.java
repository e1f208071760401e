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

	private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.StringSetOption");

	/**
	 * Synchronized so readers see the set either before or after a whole refill in updateSet,
	 * which locks this same object.
	 */
	private Set<String> valueSet = Collections.synchronizedSet(new HashSet<>());

	public StringSetOption() {
		super();
		if (logger.level >= 7) {
			logger.lvlBuild(7, "StringSetOption()", 66).log();
		}
	}

	public StringSetOption(String name, String value) {
		this(name, value, true);
		if (logger.level >= 7) {
			logger.lvlBuild(7, "StringSetOption(String,String)", 77).addDetail("name", name).addDetail("value", value).log();
		}
	}

	public StringSetOption(String name, String value, boolean valueCanBeNull) {
		super(name, value, valueCanBeNull);
		if (logger.level >= 7) {
			logger
			.lvlBuild(7, "StringSetOption(String,String,boolean)", 89)
			.addDetail("name", name)
			.addDetail("value", value)
			.addDetail("nullOK", valueCanBeNull)
			.log();
		}
		// Filled here because the valueSet initializer runs only after the super constructor
		// returns. The no-argument constructor leaves the set empty.
		this.updateSet();
	}

	/**
	 * Set the value.
	 * 
	 * @throws IllegalArgumentException
	 *             if the passed value is not conform to the constraints of this Option.
	 */
	@Override
	public void setValue(Object value) throws IllegalArgumentException {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "setValue(Object)", 107).addDetail("value", value).log();
		}
		super.setValue(value);
		// Keeps the set in step with every new value.
		this.updateSet();
	}

	/**
	 * Checks whether the {@code valueSet} contains the given key or not.
	 *
	 * @param key value which is checked for containment in {@code valueSet}.
	 * @return {@code true} if the key is contained in the {@code valueSet}, otherwise {@code false}
	 */
	public boolean contains(String key) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "contains(String)", 124).addDetail("key", key).log();
		}
		return this.valueSet.contains(key);
	}

	/**
	 * Get all keys of the valueSet, or an empty set if there are none.
	 *
	 * @return the contents of {@code valueSet}.
	 */
	public Set<String> getKeys() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "getKeys()", 137).log();
		}
		// A non-empty result is the live set, to be iterated while synchronized on it; an empty
		// result is a new set not tied to the option.
		if (!Misc.emptyOrNull(this.valueSet)) {
			return this.valueSet;
		}
		return new HashSet<>();
	}

	/**
	 * Updates the internal String {@code Set}.
	 */
	private void updateSet() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "updateSet()", 155).log();
		}
		synchronized (this.valueSet) {
			this.valueSet.clear();
			if (this.getValue() != null) {
				// Pieces are trimmed by safeTrimToNull and dropped when it returns null;
				// duplicates collapse into one entry.
				for (String v : Misc.fastSplit(this.getValueAsString(), ',')) {
					String trimV = Misc.safeTrimToNull(v);
					if (trimV != null) {
						this.valueSet.add(trimV);
					}
				}
			}
		}
	}
}
