package de.selsaren.lib.axjlib;

/**
 * An Accessibility API call returned an error code.
 */
public class AXException extends RuntimeException {

	private final int errorCode;

	public AXException(int errorCode, String message) {
		super(message + ": " + AXError.of(errorCode) + " (" + errorCode + ")");
		this.errorCode = errorCode;
	}

	public AXError getError() {
		return AXError.of(errorCode);
	}
}
