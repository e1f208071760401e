package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AttributeAccessor;

/**
 * Accessor of the attribute AXEnabled.
 */
public interface AXEnabled extends AttributeAccessor {

    /**
     * Returns whether this element is enabled.
     *
     * @return whether this element is enabled, or null if it cannot be read
     */
    default Boolean isEnabled() {
        return (Boolean) getAttributeValueOrNull("AXEnabled");
    }
}
