package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AttributeAccessor;

/**
 * Accessor of the attribute AXRole.
 */
public interface AXRole extends AttributeAccessor {

    /**
     * Returns the role of this element.
     *
     * @return the role of this element, or null if it cannot be read
     */
    default String getRole() {
        return (String) getAttributeValueOrNull("AXRole");
    }
}
