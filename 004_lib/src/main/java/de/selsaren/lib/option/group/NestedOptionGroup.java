package de.selsaren.lib.option.group;

import de.selsaren.lib.option.NestedOption;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;

/**
 * A plain group over the set of a {@link NestedOption}: its members are options of the nested set
 * that the option named by <code>option.group.&lt;name&gt;.option</code> holds.
 */
public class NestedOptionGroup extends PlainOptionGroup {

	public NestedOptionGroup(String name, OptionSet options) {
		super(name, nestedSet(name, options));
	}

	@Override
	public void update(OptionSet options) {
		super.update(nestedSet(name, options));
	}

	private static OptionSet nestedSet(String name, OptionSet options) {
		Option nested = options.getOption(Option.getResources().getString("option.group." + name + ".option", name));
		if (!(nested instanceof NestedOption)) {
			throw new IllegalArgumentException("No nested option for OptionGroup " + name);
		}
		return (OptionSet) nested.getValue();
	}
}
