package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AttributeAccessor;

/**
 * Accessor of the attribute AXIdentifier.
 */
public interface AXIdentifier extends AttributeAccessor {

    /**
     * Returns the identifier of this element.
     *
     * @return the identifier of this element, or null if it cannot be read
     */
    default String getIdentifier() {
        return (String) getAttributeValueOrNull("AXIdentifier");
    }
}
