package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AttributeAccessor;

/**
 * Accessor of the attribute AXFocused.
 */
public interface AXFocused extends AttributeAccessor {

    /**
     * Returns whether this element has the keyboard focus.
     *
     * @return whether this element has the keyboard focus, or null if it cannot be read
     */
    default Boolean isFocused() {
        return (Boolean) getAttributeValueOrNull("AXFocused");
    }
}
