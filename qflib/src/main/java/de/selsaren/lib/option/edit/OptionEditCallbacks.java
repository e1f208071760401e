package de.selsaren.lib.option.edit;

import java.util.function.Predicate;

/**
 * Hooks of the application into the making of edits.
 */
public class OptionEditCallbacks {

	/**
	 * If set, {@link OptionEdit#makeEdit(de.selsaren.lib.option.Option)} makes an edit only for the
	 * options whose resource name ("option.&lt;name&gt;") it accepts.
	 */
	public static Predicate<String> makeOptionEditFilter;
}
