package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AttributeAccessor;

/**
 * Accessor of the attribute AXSubrole.
 */
public interface AXSubrole extends AttributeAccessor {

    /**
     * Returns the subrole of this element.
     *
     * @return the subrole of this element, or null if it cannot be read
     */
    default String getSubrole() {
        return (String) getAttributeValueOrNull("AXSubrole");
    }
}
