package de.selsaren.lib.axjlib.values;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * CoreFoundation type AXValue representing a range
 */
@Data
@AllArgsConstructor
public class CFRange extends AXValue {
    /**
     * Location 3 with length 2 covers indices 3 and 4.
     */
    long location;
    long length;
}
