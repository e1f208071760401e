package de.selsaren.lib.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command line options given by spec strings: {@code "+name"} takes a value ({@code -name v} or
 * {@code -name=v}), {@code "=name"} takes an optional value ({@code -name}, {@code -name=v} or
 * {@code -name v}), a plain {@code "name"} is a flag. A leading {@code m} lets the option repeat.
 */
public class ArgsParser {

	private final Map<String, Character> kinds = new HashMap<>();
	private final Map<String, Boolean> multiple = new HashMap<>();
	private final Map<String, List<String>> values = new HashMap<>();

	public ArgsParser(String[] spec) {
		for (String s : spec) {
			addOption(s);
		}
	}

	public void addOption(String spec) {
		boolean m = spec.startsWith("m");
		if (m) {
			spec = spec.substring(1);
		}
		char kind = spec.charAt(0) == '+' || spec.charAt(0) == '=' ? spec.charAt(0) : ' ';
		String name = kind == ' ' ? spec : spec.substring(1);
		kinds.put(name, kind);
		multiple.put(name, m);
	}

	/**
	 * @throws IllegalArgumentException for an unknown option, a missing value, a value given to a
	 *         flag or a repeated option that may not repeat.
	 */
	public void parse(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (!arg.startsWith("-")) {
				throw new IllegalArgumentException("Unexpected argument: " + arg);
			}
			String name = arg.substring(1);
			String value = null;
			int eq = name.indexOf('=');
			if (eq > 0) {
				value = name.substring(eq + 1);
				name = name.substring(0, eq);
			}
			Character kind = kinds.get(name);
			if (kind == null) {
				throw new IllegalArgumentException("Unknown option: -" + name);
			}
			boolean nextIsValue = value == null && i + 1 < args.length;
			if (kind == '+' && value == null) {
				if (!nextIsValue) {
					throw new IllegalArgumentException("Missing value for -" + name);
				}
				value = args[++i];
			} else if (kind == '=' && nextIsValue && !args[i + 1].startsWith("-")) {
				value = args[++i];
			} else if (kind == ' ' && value != null) {
				throw new IllegalArgumentException("-" + name + " takes no value");
			}
			List<String> list = values.computeIfAbsent(name, k -> new ArrayList<>());
			if (!list.isEmpty() && !multiple.get(name)) {
				throw new IllegalArgumentException("-" + name + " given more than once");
			}
			list.add(value == null ? "" : value);
		}
	}

	/**
	 * The value of an option, "" for an option given without one, def if it was not given.
	 */
	public String getString(String name, String def) {
		List<String> list = values.get(name);
		return list == null ? def : list.get(list.size() - 1);
	}

	/**
	 * All values of an option in command line order, def if it was not given.
	 */
	public String[] getStrings(String name, String[] def) {
		List<String> list = values.get(name);
		return list == null ? def : list.toArray(new String[0]);
	}
}
