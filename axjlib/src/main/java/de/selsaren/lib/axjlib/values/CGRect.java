package de.selsaren.lib.axjlib.values;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A rectangle given by its origin and size. Setters return this for chaining.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class CGRect extends AXValue {

    CGPoint origin;
    CGSize size;
}
