package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AXUIElement;
import de.selsaren.lib.axjlib.ui.AttributeAccessor;

import java.util.List;

/**
 * Accessor of the attribute AXChildren.
 */
public interface AXChildren extends AttributeAccessor {

    /**
     * Returns the child elements of this element.
     *
     * @return the child elements of this element, or null if it cannot be read
     */
    @SuppressWarnings("unchecked")
    default List<AXUIElement> getChildren() {
        return (List<AXUIElement>) getAttributeValueOrNull("AXChildren");
    }
}
