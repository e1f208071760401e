/*
 * A Properties table whose keys() enumerates its own keys in English collation order, and whose
 * entrySet() is built from keys(), so any iteration over entries also follows that sorted order.
 */
package de.selsaren.lib.util;

import de.selsaren.lib.log.Logger;

import java.text.Collator;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SortedProperties extends java.util.Properties {

	private static final Logger logger = new Logger("de.selsaren.lib.util.SortedProperties");
	
	public SortedProperties() {
		super();
		if (logger.level >= 7) logger.log(7,"SortedProperties()","");
	}

	public SortedProperties(Properties properties) {
		super(properties);
		if (logger.level >= 7) {
			Logger.Builder bld = logger.build("SortedProperties(Properties)");
			// Level 7 logs only the call; the defaults are added from level 8 up.
			if (logger.level < 8) {
				bld.log(7);
			} else {
				bld.add("defaults: ").add(properties).log(7);
			}
		}
	}

	public Enumeration keys() {
		if (logger.level >= 7) logger.log(7,"keys()","");
		ArrayList list = new ArrayList();
		Enumeration eKeys = super.keys();
		while (eKeys.hasMoreElements()) {
			list.add(eKeys.nextElement());
		}
		// The Collator compares Strings, so a non-String key makes this sort throw
		// ClassCastException.
		Collections.sort(list, Collator.getInstance(new Locale("en")));
		if (logger.level >= 9) logger.build("keys()").add("list: ").add(list).log(9);
		return Collections.enumeration(list);
	}

	/**
	 * Since Java 9, Properties.store writes the entries of entrySet(), not keys(): a snapshot in
	 * the order of keys() keeps stored files sorted.
	 */
	public Set<Map.Entry<Object, Object>> entrySet() {
		Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<>();
		for (Enumeration eKeys = keys(); eKeys.hasMoreElements();) {
			Object key = eKeys.nextElement();
			// get reads only this table, never the constructor's defaults, matching the keys that
			// super.keys() yields.
			entries.add(new AbstractMap.SimpleImmutableEntry<>(key, get(key)));
		}
		// A snapshot: later puts or removes are not reflected, and the returned set cannot change
		// the properties.
		return Collections.unmodifiableSet(entries);
	}

}
