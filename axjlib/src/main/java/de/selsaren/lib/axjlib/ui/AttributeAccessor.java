package de.selsaren.lib.axjlib.ui;

/**
 * Generic access to the attributes of an element, on which the attribute interfaces build.
 */
public interface AttributeAccessor {

	Object getAttributeValue(String attributeName);

	Object getAttributeValueOrNull(String attributeName);

	Boolean isAttributeSettable(String attributeName);

	void setAttribute(String attributeName, Object attributeValue);

	boolean safeSetAttribute(String attributeName, Object attributeValue);
}
