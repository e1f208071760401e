package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AXUIElement;
import de.selsaren.lib.axjlib.ui.AttributeAccessor;

/**
 * Accessor of the attribute AXParent.
 */
public interface AXParent extends AttributeAccessor {

    /**
     * Returns the parent element of this element.
     *
     * @return the parent element of this element, or null if it cannot be read
     */
    default AXUIElement getParent() {
        return (AXUIElement) getAttributeValueOrNull("AXParent");
    }
}
