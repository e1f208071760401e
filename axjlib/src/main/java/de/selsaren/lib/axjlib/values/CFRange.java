/*
 * Range value holding a location and a length, both long; Lombok generates chained setters, so
 * each setter returns the range itself.
 */
package de.selsaren.lib.axjlib.values;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class CFRange extends AXValue {
    long location;
    long length;

}
