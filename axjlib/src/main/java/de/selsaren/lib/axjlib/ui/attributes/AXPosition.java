package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AttributeAccessor;
import de.selsaren.lib.axjlib.values.CGPoint;

import lombok.NonNull;

/**
 * Position accessors built only on the generic attribute methods, so any AttributeAccessor gains
 * them.
 */
public interface AXPosition extends AttributeAccessor {
    
    /**
     * Returns the position of this element on the screen.
     *
     * @return element's position
     */
    default CGPoint getPosition() {
        // Gives null rather than throwing when no position can be read.
        return (CGPoint) getAttributeValueOrNull("AXPosition");
    }

    /**
     * Sets the current position of this element to the given position.
     *
     * @param position new position
     * @return true, if the position has been updated, false otherwise
     */
    default boolean setPosition(@NonNull CGPoint position) {
        // Failure is reported as false, never as an AXException.
        return safeSetAttribute("AXPosition", position);
    }
}
