/*
 * A BooleanOption whose enabled field mirrors its Boolean value. Lombok generates getters, chained
 * setters and equals/hashCode. setEnabled routes through setValue.
 */
package de.selsaren.lib.option;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
public class TogglingOption extends BooleanOption {

	private boolean enabled;

	public TogglingOption (String name, boolean initialValue) {
		super (name, new Boolean (initialValue));
		if (name == null) {
			throw new IllegalArgumentException ("name is null");
		}
		this.enabled = initialValue;
	}

	@Override
	public void setValue (Object value) throws IllegalArgumentException {
		super.setValue (value);
		// enabled changes only after super.setValue returns, and value must be a Boolean.
		this.enabled = ((Boolean)value).booleanValue ();
	}

	/** Sets the value, so enabled follows it as above. */
	public TogglingOption setEnabled (boolean enabled) {
		setValue (Boolean.valueOf (enabled));
		return this;
	}
}
