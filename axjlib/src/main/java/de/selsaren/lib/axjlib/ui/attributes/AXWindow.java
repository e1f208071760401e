package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AXUIElement;
import de.selsaren.lib.axjlib.ui.AttributeAccessor;

/**
 * Accessor of the attribute AXWindow.
 */
public interface AXWindow extends AttributeAccessor {

    /**
     * Returns the window of this element.
     *
     * @return the window of this element, or null if it cannot be read
     */
    default AXUIElement getWindow() {
        return (AXUIElement) getAttributeValueOrNull("AXWindow");
    }
}
