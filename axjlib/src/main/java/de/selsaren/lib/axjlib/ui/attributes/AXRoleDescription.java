package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AttributeAccessor;

/**
 * Accessor of the attribute AXRoleDescription.
 */
public interface AXRoleDescription extends AttributeAccessor {

    /**
     * Returns the readable description of the role of this element.
     *
     * @return the readable description of the role of this element, or null if it cannot be read
     */
    default String getRoleDescription() {
        return (String) getAttributeValueOrNull("AXRoleDescription");
    }
}
