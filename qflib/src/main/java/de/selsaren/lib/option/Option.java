package de.selsaren.lib.option;

import de.selsaren.lib.util.MapResourceBundle;
import de.selsaren.lib.util.Observed;

import java.awt.Component;
import java.io.Serializable;
import java.util.Objects;

/**
 * A named value. Setting the value marks the option changed, so that the next
 * {@link #notifyObservers()} reaches its observers, e.g. the {@link OptionSet} holding it.
 * <p>
 * Two options are equal when their names and values are.
 */
public class Option extends Observed implements Serializable, Cloneable {

	static final long serialVersionUID = 1L;

	private static MapResourceBundle resources;

	private String name;
	private Object value;
	private boolean nullOK = true;

	/**
	 * For reading.
	 */
	public Option() {
	}

	/**
	 * An option that accepts null.
	 */
	public Option(String name, Object value) {
		this(name, value, true);
	}

	public Option(String name, Object value, boolean nullOK) {
		// The value is stored directly: subclasses' setValue may need fields that are set only
		// after this constructor.
		this.name = name;
		this.value = value;
		this.nullOK = nullOK;
	}

	/**
	 * The resources of all options and their UIs, keyed "option.&lt;name&gt;.&lt;suffix&gt;" and
	 * the like, read once from /de/selsaren/lib/resources/properties/qflib.properties.
	 */
	public static synchronized MapResourceBundle getResources() {
		if (resources == null) {
			resources = new MapResourceBundle();
			resources.fetchProperties("/de/selsaren/lib/resources/properties/qflib", Option.class);
		}
		return resources;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * @throws IllegalArgumentException If {@link #checkValue(Component, Object)} rejects the value.
	 */
	public void setValue(Object value) throws IllegalArgumentException {
		if (!checkValue(null, value)) {
			throw new IllegalArgumentException("Illegal value for option " + name + ": " + value);
		}
		this.value = value;
		setChanged();
	}

	public boolean isNullOK() {
		return nullOK;
	}

	public void setNullOK(boolean nullOK) {
		this.nullOK = nullOK;
	}

	/**
	 * Whether the value may be set. Here: null only if null is OK; subclasses also test the type.
	 *
	 * @param parent The component asking, e.g. the option's edit.
	 */
	public boolean checkValue(Component parent, Object value) {
		return value != null || nullOK;
	}

	public String getValueAsString() {
		return value == null ? null : value.toString();
	}

	/**
	 * The value that {@link #getValueAsString()} gives the text of.
	 */
	public Object getValueFromString(String text) {
		return text;
	}

	/**
	 * The value as saved by the {@link ConfigurableOption} subclasses: "" for null.
	 */
	public String getConfigurableValue() {
		return value == null ? "" : getValueAsString();
	}

	/**
	 * The reverse of {@link #getConfigurableValue()}. "" gives null where null is OK.
	 */
	public void setConfigurableValue(String text) {
		setValue(text.isEmpty() && nullOK ? null : getValueFromString(text));
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(ex);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Option && Objects.equals(name, ((Option) obj).name)
				&& Objects.equals(value, ((Option) obj).value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, value);
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
