/*
 * Java-side accessibility values, one subclass per kind: createAXValueRef passes the whole object
 * to the native library, which builds a native reference that TypeConverter.createCFTypeRef hands
 * back to its caller.
 */
package de.selsaren.lib.axjlib.values;

import de.selsaren.lib.axjlib.AXJLib;
import de.selsaren.lib.axjlib.utils.AXUtils;

import lombok.EqualsAndHashCode;
import lombok.ToString;

public abstract class AXValue {

	public static final long kAXValueCGPointType = 1;
	public static final long kAXValueCGSizeType = 2;
	public static final long kAXValueCGRectType = 3;
	public static final long kAXValueCFRangeType = 4;
	public static final long kAXValueAXErrorType = 5;
	public static final long kAXValueIllegalType = 0;

	public long createAXValueRef() {
		return AXJLib.INSTANCE.AXValueCreate(this);
	}

	/**
	 * represents an unknown axValue
	 */
	@EqualsAndHashCode
	@ToString
	public static class Unknown extends AXValue {
		final String description;

		final long reference;

		/**
		 * The description is read once here, so equality and toString use this snapshot together
		 * with the reference.
		 */
		Unknown(long reference) {
			this.reference = reference;
			this.description = AXUtils.getDescription(reference);

		}
	}
}
