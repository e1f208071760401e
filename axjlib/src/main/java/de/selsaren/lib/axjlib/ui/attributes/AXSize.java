package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AttributeAccessor;
import de.selsaren.lib.axjlib.values.CGSize;

import lombok.NonNull;

/**
 * Size accessors built only on the generic attribute methods of AttributeAccessor.
 */
public interface AXSize extends AttributeAccessor {
    
    /**
     * Returns the current element's size as returned by the element itself.
     *
     * @return element's size
     */
    default CGSize getSize() {
        // Gives null rather than throwing when no size can be read.
        return (CGSize) getAttributeValueOrNull("AXSize");
    }

    /**
     * Sets the size of this element to the given size.
     *
     * @param size desired size of this element.
     * @return true, if the element could be resized, false otherwise.
     */
    default boolean setSize(@NonNull CGSize size) {
        // Failure is reported as false, never as an AXException.
        return safeSetAttribute("AXSize", size);
    }
}
