package de.selsaren.lib.axjlib.ui;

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
import de.selsaren.lib.axjlib.utils.AXUtils;
import de.selsaren.lib.axjlib.utils.TypeConverter;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

/**
 * A class representing a UIElement. Implements all AXAttribute classes.
 */
@EqualsAndHashCode
public class AXUIElement implements
	AXChildrenInNavigationOrder,
	AXChildren,
	AXParent,
	AXWindow,
	AXDescription,
	AXEnabled,
	AXFocused,
	AXRole,
	AXRoleDescription,
	AXSubrole,
	AXTitle,
	AXIdentifier,
	AXPosition,
	AXSize,
	AXGrowArea,
	AXFrame,
	AXTopLevel
{
    
    /**
     * Static so callers holding only a raw reference can check its CoreFoundation type before
     * wrapping it.
     */
    public static boolean referenceIsAXUIElement(long reference) {
        return TypeConverter.instance().referenceIsOfType(reference, TypeConverter.AXUIElementTypeID);
    }

    /**
     * Raw CoreFoundation handle, owned by this wrapper through the retain in the constructor;
     * Lombok builds equals and hashCode from it and axjlib, so two wrappers of the same handle
     * compare equal.
     */
    protected final long reference;
    protected final AXJLib axjlib;

    /**
     * The constructor of this class retains the UIElement; it is released again in {@link #finalize() }.
     *
     * @param reference A valid CFReference of a UIElement. Must not be 0L
     */
    protected AXUIElement(long reference) {
        // Rejected before the retain, so CFRetain is never called with 0.
        if (reference == 0l) throw new IllegalArgumentException("Reference must not be 0");
        this.reference = reference;
        this.axjlib = AXJLib.INSTANCE;
        // Every wrapper adds its own retain, balanced by exactly one CFRelease in finalize, so
        // several wrappers may share one handle.
        axjlib.CFRetain(reference);
    }

    /**
     * The finalize method of this class releases the retained AXUIElement.
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        // Released before super.finalize, and only once per wrapper, matching the single retain in
        // the constructor.
        axjlib.CFRelease(reference);
        super.finalize();
    }

    @Override
    public String toString() {
        // Each call queries the element for role, role description and title, so it goes to the
        // accessibility API three times.
        return this.getClass().getSimpleName() + "[reference=0x" + Long.toHexString(reference)
            + ",Role=" + getRole() 
            + ",RoleDescription=" + getRoleDescription() 
            + ",Title=" + getTitle() + "]";
    }

    /**
     * Returns a description of this object.
     * @return description
     */
    public String getObjectDescription() {
        return AXUtils.getDescription(reference);
    }

    /**
     * Returns the unix process id of this element.
     * @return process id
     * @throws AXException if the process id cannot be determined
     */
    public int getPid() {
        // One-element array serves as the out-parameter the native call writes the pid into.
        final int pid[] = new int[1];
        int result = axjlib.AXUIElementGetPid(reference, pid);
        // A nonzero result is an accessibility error code and is passed on in the exception.
        if (result != 0) throw new AXException(result, "getPid");
        return pid[0];
    }

    /**
     * Returns a list of all attribute names the element supports.
     * @return list of supported attribute names
     */
    public List<String> getAttributeNames() {
        // Raw cast because the converted result is typed as Object; the elements are the attribute
        // names.
        return (List) AXUtils.callAXMethodWithResult("getAttributeNames",
            cfArrayRef -> axjlib.AXUIElementCopyAttributeNames(reference, cfArrayRef));
    }

    /**
     * Returns the value of the given attribute. The type will be converted to a Java Object depending on
     * the CoreFoundation type returned by this method.
     *
     * @param attributeName name of the atrribute whose value shall be returned.
     * @return The value of this attribute
     */
    @Override
    public Object getAttributeValue(
        final @NonNull String attributeName
    ) {
        return getAttributeValue(reference, attributeName);
    }
    
    /*package*/ static Object getAttributeValue(long reference, @NonNull String attributeName) {
        // Static variant uses AXJLib.INSTANCE because it has no wrapper instance and thus no
        // axjlib field.
        final long cfAttributeString = AXUtils.getCachedCFString(attributeName);
        return AXUtils.callAXMethodWithResult("getAttributeValue(" + attributeName + ")",
            value -> AXJLib.INSTANCE.AXUIElementCopyAttributeValue(reference, cfAttributeString, value));
    }

    /**
     * Returns the value of the given attribute or null, if this attribute does not exist, the value does not exist
     * or the value cannot be retrieved. The type will be converted to a Java Object depending on
     * the CoreFoundation type returned by this method.
     *
     * @param attributeName name of the atrribute whose value shall be returned.
     * @return The value of this attribute or null
     */
    @Override
    public Object getAttributeValueOrNull(
        final @NonNull String attributeName
    ) {
        return getAttributeValueOrNull(reference, attributeName);
    }
    
    public static Object getAttributeValueOrNull(long reference, @NonNull String attributeName) {
        try {
            return getAttributeValue(reference, attributeName);
        } catch (AXException ex) {
            // Only these three errors become null; a kAXErrorCannotComplete, for example from an
            // unresponsive application, therefore looks the same as a missing attribute.
            switch (ex.getError()) {
                case kAXErrorNoValue:
                case kAXErrorAttributeUnsupported:
                case kAXErrorCannotComplete:
                    return null;
                default:
                    // Any other error is rethrown unchanged.
                    throw ex;
            }
        }
    }

    /**
     * Returns true if the attribute with this name is settable.
     *
     * @param attributeName name of the attribute whose value shall be returned.
     * @return true if the atribute is settable, false otherwise
     */
    @Override
    public Boolean isAttributeSettable(@NonNull String attributeName) {
        final long cfAttributeString = AXUtils.getCachedCFString(attributeName);
        try {
            return AXUtils.callAXMethodWithBooleanResult("isAttributeSettable(" + attributeName + ")",
                cfBooleanRef -> axjlib.AXUIElementIsAttributeSettable(reference, cfAttributeString, cfBooleanRef));
        } catch (AXException ex) {
            // Every AXException, including one for an unknown attribute name, is reported as not
            // settable.
            return false;
        }
    }

    /**
     * Sets the value of this attribute.
     *
     * @param attributeName name of an existing and settable attribute
     * @throws AXException if the attribute does not exist or isn't settable or any other error occurs while calling
     * the method.
     * @see #isAttributeSettable(java.lang.String)
     */
    @Override
    public void setAttribute(
        @NonNull String attributeName,
        Object attributeValue
    ) {
        final long cfAttributeString = AXUtils.getCachedCFString(attributeName);
        // The value is converted before the call, so conversion happens even when setting then
        // fails.
        final long cfAttributeValue = TypeConverter.instance().createCFTypeRef(attributeValue);
        AXUtils.callAXMethod("setAttribute(" + attributeName + ")",
            () -> axjlib.AXUIElementSetAttributeValue(reference, cfAttributeString, cfAttributeValue));
    }

    /**
     * Sets the value of this attribute on a best effort basis. Any exceptions will be caught and a value of false
     * will be returned indicating that the attribute could not be set.
     *
     * @param attributeName an attribute name
     * @return true, if the attribute could be set, false otherwise
     */
    @Override
    public boolean safeSetAttribute(@NonNull String attributeName, Object attributeValue) {
        try {
            setAttribute(attributeName, attributeValue);
            return true;
        } catch (AXException ex) { }
        return false;
    }

    /**
     * Returns a list containing the names of all parameterized attributes supported by this element.
     * @return list of supported parameterized attributes.
     * @throws AXException if any error occurs while executing this method
     */
    public List<String> getParameterizedAttributeNames() {
        return (List) AXUtils.callAXMethodWithResult("getParameterizedAttributeNames()",
            cfArrayRef -> axjlib.AXUIElementCopyParameterizedAttributeNames(reference, cfArrayRef));
    }

    /**
     * Returns a list of Strings identifying all currently supported actions of this AXUIElement.
     *
     * @return a list of supported actions
     * @throws AXException if any error occurs while executing this method
     */
    public List<String> getActionNames() {
        return (List) AXUtils.callAXMethodWithResult("getActionNames()",
            cfArrayRef -> axjlib.AXUIElementCopyActionNames(reference, cfArrayRef));
    }

    /**
     * Returns a description of the given action.
     *
     * @param actionName name of the action whose description shall be returned
     * @return short description of the action
     * @throws AXException if the action does not exist or any other error occurs while executing this method
     */
    public String getActionDescription(@NonNull String actionName) {
        final long cfActionNameString = AXUtils.getCachedCFString(actionName);
        return (String) AXUtils.callAXMethodWithResult("getActionDescription(" + actionName + ")",
            cfArrayRef -> axjlib.AXUIElementCopyActionDescription(reference, cfActionNameString, cfArrayRef));
    }

    /**
     * Performs the action identified by actionName. If the action cannot be performed (currently or generally), an
     * AXException is thrown.
     *
     * @param actionName action to perform
     * @throws AXException if this action cannot be performed, of the action does not exist or any other error
     * occurs while calling this method
     */
    public void performAction(@NonNull String actionName) {
        final long cfActionNameString = AXUtils.getCachedCFString(actionName);
        AXUtils.callAXMethod("performAction(" + actionName + ")",
            () -> axjlib.AXUIElementPerformAction(reference, cfActionNameString));
    }

    /**
     * Performs the action identified by actionName on a best effort basis, that means, if the action cannot be
     * performed (currently or generally), false will be returned instead of throwing an exception.
     *
     * @param actionName name of the action
     * @return true, if the action could be performed, false otherwise
     * @throws AXException if the action does not exist or any other error than <code>kAXErrorCannotComplete</code>
     * occurs while calling this method
     */
    public boolean safePerformAction(@NonNull String actionName) {
        try {
            performAction(actionName);
            return true;
        } catch (AXException ex) {
            // Unlike getAttributeValueOrNull, only kAXErrorCannotComplete gives false; an
            // unsupported action still throws.
            switch (ex.getError()) {
                case kAXErrorCannotComplete:
                    return false;
                default:
                    throw ex;
            }
        }
    }

    /**
     * Sets the timeout for the messages sent to this AXUIElement.
     *
     * @param timeoutInMs timeout in milliseconds
     */
    public void setMessagingTimeout(int timeoutInMs) {
        // The API takes seconds as a float, e.g. 1500 ms becomes 1.5f and 250 ms becomes 0.25f.
        final float timeoutInSeconds = ((float) timeoutInMs) / 1000f;

        // The message keeps the original millisecond value, not the converted seconds.
        AXUtils.callAXMethod("setMessagingTimeout(" + timeoutInMs + ")",
            () -> axjlib.AXUIElementSetMessagingTimeout(reference, timeoutInSeconds));
    }
        
}
