package de.selsaren.lib.axjlib.ui.attributes;

import de.selsaren.lib.axjlib.ui.AttributeAccessor;
import de.selsaren.lib.axjlib.values.CGRect;

/**
 * Accessor of the attribute AXFrame.
 */
public interface AXFrame extends AttributeAccessor {

    /**
     * Returns the frame of this element on the screen.
     *
     * @return the frame of this element on the screen, or null if it cannot be read
     */
    default CGRect getFrame() {
        return (CGRect) getAttributeValueOrNull("AXFrame");
    }
}
