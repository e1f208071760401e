package de.selsaren.lib.axjlib.values;

import de.selsaren.lib.axjlib.AXJLib;

/**
 * Converts native AXValue references into Java values.
 */
public class AXValueFactory {

    private static final AXValueFactory instance = new AXValueFactory();

    public static AXValueFactory instance() {
        return instance;
    }

    protected AXValueFactory() {
    }

    /**
     * Reads the value of a reference; the caller keeps its ownership of it.
     *
     * @param reference the reference of the AXValue
     * @return a CGPoint, CGSize, CGRect, CFRange or, for other types, an AXValue.Unknown
     */
    public AXValue getValue(long reference) {
        final AXJLib axjlib = AXJLib.INSTANCE;
        final long type = axjlib.AXValueGetType(reference);
        final double[] v = new double[4];
        if (axjlib.AXValueGetValue(reference, type, v)) {
            if (type == AXValue.kAXValueCGPointType) {
                return new CGPoint((float) v[0], (float) v[1]);
            }
            if (type == AXValue.kAXValueCGSizeType) {
                return new CGSize((float) v[0], (float) v[1]);
            }
            if (type == AXValue.kAXValueCGRectType) {
                return new CGRect(new CGPoint((float) v[0], (float) v[1]), new CGSize((float) v[2], (float) v[3]));
            }
            if (type == AXValue.kAXValueCFRangeType) {
                return new CFRange((long) v[0], (long) v[1]);
            }
        }
        return new AXValue.Unknown(reference);
    }
}
