package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AXUIElement;
import de.selsaren.lib.axjlib.ui.AttributeAccessor;

/**
 * Accessor of the attribute AXTopLevelUIElement.
 */
public interface AXTopLevel extends AttributeAccessor {

    /**
     * Returns the top level element (window or sheet) of this element.
     *
     * @return the top level element (window or sheet) of this element, or null if it cannot be read
     */
    default AXUIElement getTopLevelUIElement() {
        return (AXUIElement) getAttributeValueOrNull("AXTopLevelUIElement");
    }
}
