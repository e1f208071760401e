package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AXUIElement;
import de.selsaren.lib.axjlib.ui.AttributeAccessor;

/**
 * Accessor of the attribute AXGrowArea.
 */
public interface AXGrowArea extends AttributeAccessor {

    /**
     * Returns the grow area of this window.
     *
     * @return the grow area of this window, or null if it cannot be read
     */
    default AXUIElement getGrowArea() {
        return (AXUIElement) getAttributeValueOrNull("AXGrowArea");
    }
}
