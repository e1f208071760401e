/*
 * Point value of two float coordinates; Lombok adds chained setters, an all-arguments constructor,
 * equality and toString.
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
@EqualsAndHashCode
public class CGPoint extends AXValue {

    float x;
    float y;
}
