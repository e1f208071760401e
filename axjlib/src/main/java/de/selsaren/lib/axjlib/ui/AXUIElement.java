package de.selsaren.lib.axjlib.ui;

import de.selsaren.lib.axjlib.AXError;
import de.selsaren.lib.axjlib.AXException;
import de.selsaren.lib.axjlib.AXJLib;
import de.selsaren.lib.axjlib.ui.attributes.AXChildren;
import de.selsaren.lib.axjlib.ui.attributes.AXChildrenInNavigationOrder;
import de.selsaren.lib.axjlib.ui.attributes.AXDescription;
import de.selsaren.lib.axjlib.ui.attributes.AXEnabled;
import de.selsaren.lib.axjlib.ui.attributes.AXFocused;
import de.selsaren.lib.axjlib.ui.attributes.AXFrame;
import de.selsaren.lib.axjlib.ui.attributes.AXGrowArea;
import de.selsaren.lib.axjlib.ui.attributes.AXIdentifier;
import de.selsaren.lib.axjlib.ui.attributes.AXParent;
import de.selsaren.lib.axjlib.ui.attributes.AXPosition;
import de.selsaren.lib.axjlib.ui.attributes.AXRole;
import de.selsaren.lib.axjlib.ui.attributes.AXRoleDescription;
import de.selsaren.lib.axjlib.ui.attributes.AXSize;
import de.selsaren.lib.axjlib.ui.attributes.AXSubrole;
import de.selsaren.lib.axjlib.ui.attributes.AXTitle;
import de.selsaren.lib.axjlib.ui.attributes.AXTopLevel;
import de.selsaren.lib.axjlib.ui.attributes.AXWindow;
import de.selsaren.lib.axjlib.ui.observers.AXObservable;
import de.selsaren.lib.axjlib.ui.observers.AXUIElementObserver;
import de.selsaren.lib.axjlib.utils.AXUtils;
import de.selsaren.lib.axjlib.utils.TypeConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * UI Element - base class of all UI elements accessible by the AXJLibrary.
 */
@EqualsAndHashCode(of = "reference")
public class AXUIElement implements
		AXChildrenInNavigationOrder, AXChildren, AXParent, AXWindow,
		AXDescription, AXEnabled, AXFocused, AXRole, AXRoleDescription, AXSubrole, AXTitle, AXIdentifier,
		AXPosition, AXSize, AXGrowArea, AXFrame,
		AXTopLevel, AXObservable {
	
	// THE REFERENCE TO THE NATIVE OBJECT
	protected final long reference;
	protected final AXJLib axjlib;
	
	// THE PID OF THE PROCESS OF WHICH THIS ELEMENT IS A PART
	@Getter(lazy=true) private final int pid = detectPid();
	
	// THE MAP OF OBSERVERS (notification name to set of observers)
	@Getter(lazy=true) private final Map<String, Set<AXUIElementObserver>> observers = createObserversMap();
	
	/**
	 * Checks whether the given reference represents an AXUIElement object.
	 * @param reference the reference
	 * @return whether the reference represents an AXUIElement object
	 */
	public static boolean referenceIsAXUIElement(long reference) {
		// Checks the CF type id of a raw reference, so callers can test an unknown reference
		// before wrapping it in an element.
		return TypeConverter.instance().referenceIsOfType(reference, TypeConverter.AXUIElementTypeID);
	}
	
	/**
	 * Normal constructor.
	 * @param reference the reference to the element
	 */
	protected AXUIElement(long reference) {
		// A zero reference is rejected before CFRetain, so every instance holds exactly one retain
		// on a non-zero native object, balanced by the CFRelease in finalize.
		if(reference == 0L)
			throw new IllegalArgumentException("Reference must not be 0");
		this.reference = reference;
		axjlib = AXJLib.INSTANCE;
		// The element takes its own retain, so the native object stays alive however long the
		// supplier of the reference keeps it.
		axjlib.CFRetain(reference);
	}

	/**
	 * Handles the finalization by releasing the native reference.
	 * @throws Throwable
	 */
	@Override
	protected void finalize() throws Throwable {
		// Releases the retain taken in the constructor. The JVM finalizes an object at most once,
		// so the release is not repeated, but it only happens after the element has become
		// unreachable.
		axjlib.CFRelease(reference);
		super.finalize();

	}
	
	/**
	 * toString.
	 * @return a descriptive string
	 */
	@Override
	public String toString() {
		// Role, role description and title are read through their getters on every call, so
		// printing an element queries three attributes rather than dumping fields.
		return getClass().getSimpleName() + 
				"[reference=0x" + Long.toHexString(reference) + 
				",Role=" + getRole() + 
				",RoleDescription=" + getRoleDescription() + 
				",Title=" + getTitle() +
				"]";
	}
	
	/**
	 * gets the AXJLib description of this direct object.
	 * @return the AXJLib description of this direct object
	 */
	public String getObjectDescription() {
		return AXUtils.getDescription(reference);
	}
	
	/**
	 * Detects and returns the PID of the process to which this element belongs.
	 * @return the PID
	 * @throws AXException if the method fails
	 */
	private int detectPid() {
		// Single-slot out-parameter; the native call writes the pid into index 0.
		int[] outPid = new int[1];
		int result = axjlib.AXUIElementGetPid(reference, outPid);
		// Any nonzero status is a failure. The pid is computed lazily by its getter, so this
		// exception surfaces on the first getPid call, not at construction.
		if(AXError.isError(result))
			throw new AXException(result, "getPid");
		return outPid[0];
	}
		
	/**
	 * Gets the names of all attributes of this element.
	 * @return the names of all attributes
	 * @throws AXException if the method fails
	 */
	public List<String> getAttributeNames() {
		return AXUtils.callAXMethodWithResult("getAttributeNames", cfArrayRef -> axjlib.AXUIElementCopyAttributeNames(reference, cfArrayRef));
	}
	
	/**
	 * Gets the value of an attribute of this element. The value is converted to a Java type. 
	 * @param attributeName the name of the attribute
	 * @return the value of the attribute
	 * @throws AXException if the method fails
	 */
	@Override
	public Object getAttributeValue(@NonNull String attributeName) {
		// Delegates to the static overload, which works on a raw reference without wrapping it in
		// an element.
		return getAttributeValue(reference, attributeName);
	}

	/**
	 * Gets the value of an attribute of this element. The value is converted to a Java type. 
	 * @param reference the reference of the object to read the attribute from
	 * @param attributeName the name of the attribute
	 * @return the value of the attribute
	 * @throws AXException if the method fails
	 */
	static Object getAttributeValue(long reference, @NonNull String attributeName) {
		long cfAttributeString = AXUtils.getCachedCFString(attributeName);
		// The label carries the attribute name, so a failure can be traced to the attribute that
		// was read.
		return AXUtils.callAXMethodWithResult("getAttributeValue(" + attributeName + ")", value -> AXJLib.INSTANCE.AXUIElementCopyAttributeValue(reference, cfAttributeString, value));
	}
	
	/**
	 * Same error-to-null mapping as the static overload, applied to this element's reference.
	 */
	@Override
	public Object getAttributeValueOrNull(@NonNull String attributeName) {
		return getAttributeValueOrNull(reference, attributeName);
	}
	
	/**
	 * Gets the value of an attribute. Errors for a missing value, an unsupported attribute or
	 * an incomplete call are turned into a null return value. 
	 * @param reference the reference of the object to read the attribute from
	 * @param attributeName the name of the attribute
	 * @return the value of the attribute or null if the attribute is not available
	 */
	public static Object getAttributeValueOrNull(long reference, @NonNull String attributeName) {
		try {
			return getAttributeValue(reference, attributeName);
		} catch(AXException ex) {
			// Only these three errors yield null. Any other error code is rethrown unchanged, so a
			// null result never hides an unrelated failure.
			switch (ex.getError()) {
			case kAXErrorNoValue:
			case kAXErrorAttributeUnsupported: 
			case kAXErrorCannotComplete: 
				return null;
			default:
				throw ex;
			}
		}
	}
	
	/**
	 * Checks whether an attribute of this element can be set.
	 * @param attributeName the name of the attribute
	 * @return true if this attribute can be set for this element, false otherwise or if the call fails
	 */
	@Override
	public Boolean isAttributeSettable(@NonNull String attributeName) {
		long cfAttributeString = AXUtils.getCachedCFString(attributeName);
		try {
			// Any AXException maps to false, so false does not distinguish a read-only attribute
			// from a failed call.
			return AXUtils.callAXMethodWithBooleanResult("isAttributeSettable(" + attributeName + ")", outSettable -> axjlib.AXUIElementIsAttributeSettable(reference, cfAttributeString, outSettable));
		} catch (AXException ex) {
			return false;
		}
	}
	
	/**
	 * Sets the value of an attribute of this element to the given Java value.
	 * @param attributeName the name of the attribute
	 * @param attributeValue the value the attribute should be set to
	 * @throws AXException if the method fails
	 */
	@Override
	public void setAttribute(@NonNull String attributeName, Object attributeValue) {
		long cfAttributeString = AXUtils.getCachedCFString(attributeName);
		long cfAttributeValue = TypeConverter.instance().createCFTypeRef(attributeValue);
		try {
			AXUtils.callAXMethod("setAttribute(" + attributeName + ")", () -> axjlib.AXUIElementSetAttributeValue(reference, cfAttributeString, cfAttributeValue));
		} finally {
			// the element keeps its own copy of the value, so the created reference is released
			if(cfAttributeValue != 0)
				axjlib.CFRelease(cfAttributeValue);
		}
	}
	
	/**
	 * Tries to set an attribute to a value. AXExceptions get disregarded. 
	 * Returns true on success, false otherwise.
	 * @param attributeName the name of the attribute
	 * @param attributeValue the Java object to set the attribute to
	 * @return whether setting the attribute succeeded
	 */
	@Override
	public boolean safeSetAttribute(@NonNull String attributeName, Object attributeValue) {
		// Every AXException is swallowed, unlike safePerformAction; exceptions of other types
		// still propagate.
		try {
			setAttribute(attributeName, attributeValue);
			return true;
		} catch (AXException ex) {
			return false;
		}
	}
	
	/**
	 * Gets the names of all parameterized attributes of this element.
	 * @return the names of all parameterized attributes
	 * @throws AXException if the method fails
	 */
	public List<String> getParameterizedAttributeNames() {
		return AXUtils.callAXMethodWithResult("getParameterizedAttributeNames()", cfArrayRef -> axjlib.AXUIElementCopyParameterizedAttributeNames(reference, cfArrayRef));
	}
	
	/**
	 * Gets the names of all available actions for this element.
	 * @return the list of all actions of this element
	 * @throws AXException if the method fails
	 */
	public List<String> getActionNames() {
		return AXUtils.callAXMethodWithResult("getActionNames()", cfArrayRef -> axjlib.AXUIElementCopyActionNames(reference, cfArrayRef));
	}
	
	/**
	 * Gets the description of an action.
	 * @param actionName the name of the action.
	 * @return the description of the action.
	 * @throws AXException if the method fails
	 */
	public String getActionDescription(@NonNull String actionName) {
		long cfActionNameString = AXUtils.getCachedCFString(actionName);
		return AXUtils.callAXMethodWithResult("getActionDescription(" + actionName + ")", cfStringRef -> axjlib.AXUIElementCopyActionDescription(reference, cfActionNameString, cfStringRef));
	}
	
	/**
	 * Performs an action of this element.
	 * @param actionName the name of the action
	 * @throws AXException if the method fails
	 */
	public void performAction(@NonNull String actionName) {
		long cfActionNameString = AXUtils.getCachedCFString(actionName);
		AXUtils.callAXMethod("performAction(" + actionName + ")", () -> axjlib.AXUIElementPerformAction(reference, cfActionNameString));
	}
	
	/**
	 * Tries to perform an action. A failure because the action cannot complete is disregarded.
	 * @param actionName the name of the action
	 * @return true for success, false if the action could not complete
	 * @throws AXException if the method fails for any other reason
	 */
	public boolean safePerformAction(@NonNull String actionName) {
		try {
			performAction(actionName);
			return true;
		} catch(AXException ex) {
			// Only kAXErrorCannotComplete becomes false; for example, an unsupported action still
			// throws.
			switch (ex.getError()) {
			case kAXErrorCannotComplete: 
				return false;
			default:
				throw ex;
			}
		}
	}
	
	/**
	 * Sets the timeout before giving up when this element (or any of its descendants) is requested.
	 * @param timeoutInMs the timeout in milliseconds
	 * @throws AXException if the method fails
	 */
	public void setMessagingTimeout(int timeoutInMs) {
		// Float division converts milliseconds to the seconds the native call expects: 1500 ms
		// becomes 1.5 s, where integer division would give 1.
		float timeoutInSeconds = timeoutInMs / 1000f;
		AXUtils.callAXMethod("setMessagingTimeout(" + timeoutInMs + ")", () -> axjlib.AXUIElementSetMessagingTimeout(reference, timeoutInSeconds));
	}
	
	/**
	 * Creates a new map of observers for this element.
	 * @return the new map observers
	 */
	private Map<String, Set<AXUIElementObserver>> createObserversMap() {
		// Called once by the lazy getter, so each element keeps one map for its lifetime. Callers
		// lock on this map, so it must stay the same instance.
		return new HashMap<>();
	}

	/**
	 * Returns the raw reference without an extra retain; it stays valid only while this element is
	 * reachable, because finalize releases it.
	 */
	@Override
	public long getReference() {
		return reference;
	}
}
