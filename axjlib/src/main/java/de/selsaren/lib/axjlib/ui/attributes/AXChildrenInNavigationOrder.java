package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AXUIElement;
import de.selsaren.lib.axjlib.ui.AttributeAccessor;

import java.util.List;

/**
 * Accessor of the attribute AXChildrenInNavigationOrder.
 */
public interface AXChildrenInNavigationOrder extends AttributeAccessor {

    /**
     * Returns the child elements of this element in keyboard navigation order.
     *
     * @return the child elements of this element in keyboard navigation order, or null if it cannot be read
     */
    @SuppressWarnings("unchecked")
    default List<AXUIElement> getChildrenInNavigationOrder() {
        return (List<AXUIElement>) getAttributeValueOrNull("AXChildrenInNavigationOrder");
    }
}
