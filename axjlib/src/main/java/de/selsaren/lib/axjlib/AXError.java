/*
 * Maps the integer status codes returned by Accessibility API calls to named constants, so
 * exception handlers can switch on them. Zero is the only success code; every other value counts
 * as an error.
 */
package de.selsaren.lib.axjlib;

import lombok.Getter;

/**
 * The error codes of the Accessibility API.
 */
public enum AXError {
	kAXErrorSuccess(0),
	kAXErrorFailure(-25200),
	kAXErrorIllegalArgument(-25201),
	kAXErrorInvalidUIElement(-25202),
	kAXErrorInvalidUIElementObserver(-25203),
	kAXErrorCannotComplete(-25204),
	kAXErrorAttributeUnsupported(-25205),
	kAXErrorActionUnsupported(-25206),
	kAXErrorNotificationUnsupported(-25207),
	kAXErrorNotImplemented(-25208),
	kAXErrorNotificationAlreadyRegistered(-25209),
	kAXErrorNotificationNotRegistered(-25210),
	kAXErrorAPIDisabled(-25211),
	kAXErrorNoValue(-25212),
	kAXErrorParameterizedAttributeUnsupported(-25213),
	kAXErrorNotEnoughPrecision(-25214);

	@Getter private final int code;

	AXError(int code) {
		this.code = code;
	}

	/**
	 * Compares against zero only, so an unknown code such as 5 is still an error.
	 */
	public static boolean isError(int code) {
		return code != kAXErrorSuccess.code;
	}

	/**
	 * Gets the error of a code; an unknown code gives kAXErrorFailure.
	 */
	public static AXError of(int code) {
		// Linear scan over all 16 constants; values() returns a fresh array copy on each call.
		for(AXError error : values())
			if(error.code == code)
				return error;
		return kAXErrorFailure;
	}
}
