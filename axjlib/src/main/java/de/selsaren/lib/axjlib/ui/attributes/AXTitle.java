package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AttributeAccessor;

/**
 * Accessor of the attribute AXTitle.
 */
public interface AXTitle extends AttributeAccessor {

    /**
     * Returns the title of this element.
     *
     * @return the title of this element, or null if it cannot be read
     */
    default String getTitle() {
        return (String) getAttributeValueOrNull("AXTitle");
    }
}
