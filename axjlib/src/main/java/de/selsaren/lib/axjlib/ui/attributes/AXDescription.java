package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AttributeAccessor;

/**
 * Accessor of the attribute AXDescription.
 */
public interface AXDescription extends AttributeAccessor {

    /**
     * Returns the description of this element.
     *
     * @return the description of this element, or null if it cannot be read
     */
    default String getDescription() {
        return (String) getAttributeValueOrNull("AXDescription");
    }
}
