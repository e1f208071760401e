package de.selsaren.lib.option.group;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.NestedOption;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;

/**
 * A plain group over the set of a {@link NestedOption}: its members are options of the nested set
 * that the option named by <code>option.group.&lt;name&gt;.option</code> holds.
 */
public class NestedOptionGroup extends PlainOptionGroup {

	private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.group.NestedOptionGroup");

	public NestedOptionGroup(String name, OptionSet options) {
		super(name, nestedSet(name, options));
	}

	@Override
	public void update(OptionSet options) {
		super.update(nestedSet(name, options));
	}

	/**
	 * The set of the nested option that the group's description names, or null (logged) when
	 * that option is missing or not nested.
	 */
	static OptionSet nestedSet(String name, OptionSet options) {
		Option nested = options.getOption(Option.getResources().getString("option.group." + name + ".option", name));
		if (!(nested instanceof NestedOption)) {
			if (logger.level >= 1) {
				logger.lvlBuild(1, "nestedSet(String,OptionSet)", 0).add("No nested option for OptionGroup ").add(name).log();
			}
			return null;
		}
		return (OptionSet) nested.getValue();
	}
}
