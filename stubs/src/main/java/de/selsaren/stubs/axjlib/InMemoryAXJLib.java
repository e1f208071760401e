/*
 * Stand-in for the native side of axjlib: the macOS Accessibility (AX) and CoreFoundation (CF)
 * C API behind de.selsaren.lib.axjlib.AXJLib, which exists only on macOS. AXJLib.INSTANCE loads
 * this class by name on other systems. It does the same calls in memory: CF objects and AX
 * elements in a table keyed by reference numbers, retain counts, the error codes of AXError.h,
 * the Create/Copy rule (+1 for the caller) and notifications delivered to registered observers.
 * A caller builds an application's element tree with createApplication and the Element methods.
 */
package de.selsaren.stubs.axjlib;

import static de.selsaren.lib.axjlib.AXError.*;

import de.selsaren.lib.axjlib.AXJLib;
import de.selsaren.lib.axjlib.AXObserverCallback;
import de.selsaren.lib.axjlib.values.AXValue;
import de.selsaren.lib.axjlib.values.CFRange;
import de.selsaren.lib.axjlib.values.CGPoint;
import de.selsaren.lib.axjlib.values.CGRect;
import de.selsaren.lib.axjlib.values.CGSize;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public class InMemoryAXJLib extends AXJLib {

	/**
	 * These type IDs are fixed numbers in this stub, while CoreFoundation assigns type IDs at run
	 * time. Callers should compare against the *GetTypeID methods rather than against these
	 * literals.
	 */
	static final long STRING = 7, BOOLEAN = 21, NUMBER = 22, URL_TYPE = 29, ARRAY = 19, DICTIONARY = 18,
			ELEMENT = 80, VALUE = 81, OBSERVER = 82;
	private static final Map<Long, String> TYPE_NAMES = Map.of(STRING, "CFString", BOOLEAN, "CFBoolean",
			NUMBER, "CFNumber", URL_TYPE, "CFURL", ARRAY, "CFArray", DICTIONARY, "CFDictionary",
			ELEMENT, "AXUIElement", VALUE, "AXValue", OBSERVER, "AXObserver");

	/** A CF object in the table. */
	private static final class CFObject {
		final long type;
		final Object payload;
		int retainCount = 1;

		CFObject(long type, Object payload) {
			this.type = type;
			this.payload = payload;
		}
	}

	/** The contents of an AXValue: its AXValueType and fields. */
	private record Value(long type, double[] fields) {
	}

	private record Action(String description, BooleanSupplier handler) {
	}

	private record Registration(Element element, String notification) {
	}

	private record Observer(int pid, AXObserverCallback callback, Map<Registration, Long> refcons) {
	}

	private final Map<Long, CFObject> table = new HashMap<>();
	private long nextReference = 0x10000;
	private final Map<Integer, Element> applications = new HashMap<>();
	private final long kCFBooleanTrue = add(BOOLEAN, true), kCFBooleanFalse = add(BOOLEAN, false);

	public static InMemoryAXJLib get() {
		return (InMemoryAXJLib) AXJLib.INSTANCE;
	}

	/**
	 * An element of an application's tree: attributes (String, Boolean, Number, URL, CGPoint,
	 * CGSize, CGRect, CFRange, Element or a List of these; null for no value) and actions.
	 */
	public final class Element {
		final int pid;
		final long reference = add(ELEMENT, this);
		final Map<String, Object> attributes = new LinkedHashMap<>();
		final List<String> settable = new ArrayList<>();
		final Map<String, Action> actions = new LinkedHashMap<>();

		Element(int pid) {
			this.pid = pid;
		}

		public Element put(String name, Object value) {
			synchronized (InMemoryAXJLib.this) {
				attributes.put(name, value instanceof AXValue ? value((AXValue) value) : value);
			}
			return this;
		}

		public Element putSettable(String name, Object value) {
			synchronized (InMemoryAXJLib.this) {
				settable.add(name);
			}
			return put(name, value);
		}

		@SuppressWarnings("unchecked")
		public Element addChild(String role, String title) {
			synchronized (InMemoryAXJLib.this) {
				Element child = new Element(pid).put("AXRole", role).put("AXTitle", title).put("AXParent", this);
				((List<Object>) attributes.computeIfAbsent("AXChildren", name -> new ArrayList<>())).add(child);
				return child;
			}
		}

		/** The handler runs when the action is performed; false means it could not complete. */
		public Element addAction(String name, String description, BooleanSupplier handler) {
			synchronized (InMemoryAXJLib.this) {
				actions.put(name, new Action(description, handler));
			}
			return this;
		}

		/** Delivers a notification of this element to the observers registered for it. */
		public void post(String notification) {
			// Callbacks run synchronously on the thread that calls post, once the lock is
			// released. On macOS, notifications only arrive through the observer's run loop source
			// once it is added to a run loop; this stub has no run loop.
			List<Runnable> calls = new ArrayList<>();
			long name;
			synchronized (InMemoryAXJLib.this) {
				name = CFStringCreateWithJavaString(notification);
				for (Map.Entry<Long, CFObject> entry : table.entrySet()) {
					long observer = entry.getKey();
					if (entry.getValue().payload instanceof Observer o) {
						Long refcon = o.refcons().get(new Registration(this, notification));
						if (refcon != null)
							calls.add(() -> o.callback().callback(observer, reference, name, refcon));
					}
				}
			}
			try {
				calls.forEach(Runnable::run);
			} finally {
				CFRelease(name);
			}
		}
	}

	/** Gets the application element of a pid, with role AXApplication and the title. */
	public synchronized Element createApplication(int pid, String title) {
		return application(pid).put("AXRole", "AXApplication").put("AXTitle", title);
	}

	/** The number of live CF objects. */
	public synchronized int liveCount() {
		return table.size();
	}

	private Element application(int pid) {
		return applications.computeIfAbsent(pid, Element::new);
	}

	private synchronized long add(long type, Object payload) {
		long reference = nextReference += 0x10;
		table.put(reference, new CFObject(type, payload));
		return reference;
	}

	/** Where the native call would crash, the stand-in throws. */
	private CFObject object(long reference) {
		CFObject o = table.get(reference);
		if (o == null)
			throw new IllegalArgumentException("Not a live CF reference: 0x" + Long.toHexString(reference));
		return o;
	}

	private Object payload(long reference, long type) {
		CFObject o = object(reference);
		if (o.type != type)
			throw new IllegalArgumentException(TYPE_NAMES.get(o.type) + " is no " + TYPE_NAMES.get(type));
		return o.payload;
	}

	private Element element(long reference) {
		CFObject o = table.get(reference);
		return o != null && o.type == ELEMENT ? (Element) o.payload : null;
	}

	private String string(long reference) {
		CFObject o = table.get(reference);
		return o != null && o.type == STRING ? (String) o.payload : null;
	}

	private static Value value(AXValue v) {
		if (v instanceof CGPoint p)
			return new Value(AXValue.kAXValueCGPointType, new double[] {p.getX(), p.getY()});
		if (v instanceof CGSize s)
			return new Value(AXValue.kAXValueCGSizeType, new double[] {s.getWidth(), s.getHeight()});
		if (v instanceof CGRect r)
			return new Value(AXValue.kAXValueCGRectType, new double[] {r.getOrigin().getX(), r.getOrigin().getY(),
					r.getSize().getWidth(), r.getSize().getHeight()});
		if (v instanceof CFRange r)
			return new Value(AXValue.kAXValueCFRangeType, new double[] {r.getLocation(), r.getLength()});
		return null;
	}

	/** A model value as a new CF object (+1). */
	private long toCF(Object value) {
		if (value instanceof Element e)
			return CFRetain(e.reference);
		if (value instanceof Value v)
			return add(VALUE, new Value(v.type(), v.fields().clone()));
		if (value instanceof List<?> list) {
			long[] members = list.stream().mapToLong(this::toCF).toArray();
			long array = CFArrayCreate(members);
			Arrays.stream(members).forEach(this::CFRelease);
			return array;
		}
		if (value instanceof Boolean b)
			return CFBooleanCreateWithJavaBoolean(b);
		if (value instanceof String || value instanceof Number || value instanceof URL)
			return add(value instanceof String ? STRING : value instanceof Number ? NUMBER : URL_TYPE, value);
		throw new IllegalArgumentException("No attribute value: " + value);
	}

	/** A CF object as a model value, copied. */
	private Object fromCF(long reference) {
		CFObject o = object(reference);
		if (o.payload instanceof Value v)
			return new Value(v.type(), v.fields().clone());
		if (o.type == ARRAY)
			return new ArrayList<>(Arrays.stream((long[]) o.payload).mapToObj(this::fromCF).toList());
		if (o.type == DICTIONARY || o.type == OBSERVER)
			throw new IllegalArgumentException("No attribute value: " + TYPE_NAMES.get(o.type));
		return o.payload;
	}

	@Override public long AXUIElementGetTypeID() { return ELEMENT; }
	@Override public long AXValueGetTypeID() { return VALUE; }
	@Override public long CFStringGetTypeID() { return STRING; }
	@Override public long CFBooleanGetTypeID() { return BOOLEAN; }
	@Override public long CFNumberGetTypeID() { return NUMBER; }
	@Override public long CFURLGetTypeID() { return URL_TYPE; }
	@Override public long CFArrayGetTypeID() { return ARRAY; }
	@Override public long CFDictionaryGetTypeID() { return DICTIONARY; }

	@Override
	public synchronized long CFGetTypeID(long cf) {
		return object(cf).type;
	}

	@Override
	public synchronized long CFRetain(long cf) {
		CFObject o = object(cf);
		if (cf != kCFBooleanTrue && cf != kCFBooleanFalse)
			o.retainCount++;
		return cf;
	}

	@Override
	public synchronized void CFRelease(long cf) {
		CFObject o = object(cf);
		if (cf == kCFBooleanTrue || cf == kCFBooleanFalse || --o.retainCount > 0)
			return;
		table.remove(cf);
		if (o.payload instanceof long[] members)
			Arrays.stream(members).forEach(this::CFRelease);
		if (o.payload instanceof long[][] keysAndValues)
			Arrays.stream(keysAndValues).flatMapToLong(Arrays::stream).forEach(this::CFRelease);
	}

	@Override
	public synchronized long CFCopyDescription(long cf) {
		Object p = object(cf).payload;
		String text = p instanceof Element e ? "pid=" + e.pid + " role=" + e.attributes.get("AXRole")
				: p instanceof Value v ? "type=" + v.type() + " " + Arrays.toString(v.fields())
				: p instanceof long[] a ? a.length + " values"
				: p instanceof long[][] kv ? kv[0].length + " pairs"
				: String.valueOf(p);
		// The description uses this stub's own text format, not CoreFoundation's, so nothing
		// should parse it.
		return add(STRING, "<" + TYPE_NAMES.get(object(cf).type) + " 0x" + Long.toHexString(cf) + "> " + text);
	}

	@Override
	public synchronized String StringCreateWithCFStringRef(long cfString) {
		return cfString == 0 ? null : (String) payload(cfString, STRING);
	}

	@Override
	public synchronized Boolean BooleanCreateWithCFBoolean(long cfBoolean) {
		return (Boolean) payload(cfBoolean, BOOLEAN);
	}

	@Override
	public synchronized Number NumberCreateWithCFNumberRef(long cfNumber) {
		return (Number) payload(cfNumber, NUMBER);
	}

	@Override
	public synchronized URL URLCreateWithCFURLRef(long cfURL) {
		return (URL) payload(cfURL, URL_TYPE);
	}

	@Override
	public long CFStringCreateWithJavaString(String string) {
		return add(STRING, string);
	}

	@Override
	public long CFBooleanCreateWithJavaBoolean(boolean value) {
		return value ? kCFBooleanTrue : kCFBooleanFalse;
	}

	@Override
	public long CFNumberCreateWithJavaNumber(Number number) {
		return add(NUMBER, number);
	}

	@Override
	public long CFURLCreateWithJavaURL(URL url) {
		return add(URL_TYPE, url);
	}

	/** Returns 0 for a value of no AXValueType, as Apple returns NULL. */
	@Override
	public long AXValueCreate(AXValue value) {
		Value v = value(value);
		return v == null ? 0 : add(VALUE, v);
	}

	@Override
	public synchronized long AXValueGetType(long value) {
		return object(value).payload instanceof Value v ? v.type() : AXValue.kAXValueIllegalType;
	}

	@Override
	public synchronized boolean AXValueGetValue(long value, long type, double[] out) {
		if (!(object(value).payload instanceof Value v) || v.type() != type)
			return false;
		System.arraycopy(v.fields(), 0, out, 0, v.fields().length);
		return true;
	}

	/** Crashes (throws) for a NULL member, which a CFArray cannot hold. */
	@Override
	public synchronized long CFArrayCreate(long[] values) {
		Arrays.stream(values).forEach(this::object);
		Arrays.stream(values).forEach(this::CFRetain);
		return add(ARRAY, values.clone());
	}

	@Override
	public synchronized long CFDictionaryCreate(long[] keys, long[] values) {
		if (keys.length != values.length)
			throw new IllegalArgumentException("keys and values differ in number");
		long[][] keysAndValues = {keys.clone(), values.clone()};
		Arrays.stream(keysAndValues).flatMapToLong(Arrays::stream).forEach(this::object);
		Arrays.stream(keysAndValues).flatMapToLong(Arrays::stream).forEach(this::CFRetain);
		return add(DICTIONARY, keysAndValues);
	}

	@Override
	public synchronized long[] ArrayCopyFromCFArrayRef(long cfArray) {
		long[] members = ((long[]) payload(cfArray, ARRAY)).clone();
		Arrays.stream(members).forEach(this::CFRetain);
		return members;
	}

	@Override
	public synchronized long[][] ArraysCopyFromCFDictionaryRef(long cfDictionary) {
		long[][] keysAndValues = (long[][]) payload(cfDictionary, DICTIONARY);
		long[][] copy = {keysAndValues[0].clone(), keysAndValues[1].clone()};
		Arrays.stream(copy).flatMapToLong(Arrays::stream).forEach(this::CFRetain);
		return copy;
	}

	/** Like Apple's, gives an element for any pid; one without a tree has no attributes. */
	@Override
	public synchronized long AXUIElementCreateApplication(int pid) {
		return CFRetain(application(pid).reference);
	}

	@Override
	public synchronized int AXUIElementGetPid(long element, int[] outPid) {
		Element e = element(element);
		if (e == null)
			return kAXErrorInvalidUIElement.getCode();
		outPid[0] = e.pid;
		return 0;
	}

	@Override
	public synchronized int AXUIElementCopyAttributeNames(long element, long[] outNames) {
		return copyNames(element, outNames, e -> e.attributes.keySet());
	}

	@Override
	public synchronized int AXUIElementCopyAttributeValue(long element, long attribute, long[] outValue) {
		Element e = element(element);
		String name = string(attribute);
		if (e == null || name == null)
			return check(e, name);
		if (!e.attributes.containsKey(name))
			return kAXErrorAttributeUnsupported.getCode();
		Object value = e.attributes.get(name);
		if (value == null)
			return kAXErrorNoValue.getCode();
		outValue[0] = toCF(value);
		return 0;
	}

	@Override
	public synchronized int AXUIElementIsAttributeSettable(long element, long attribute, boolean[] outSettable) {
		Element e = element(element);
		String name = string(attribute);
		if (e == null || name == null)
			return check(e, name);
		if (!e.attributes.containsKey(name))
			return kAXErrorAttributeUnsupported.getCode();
		outSettable[0] = e.settable.contains(name);
		return 0;
	}

	/** Stores a copy of the value; the caller keeps its reference. */
	@Override
	public synchronized int AXUIElementSetAttributeValue(long element, long attribute, long value) {
		Element e = element(element);
		String name = string(attribute);
		if (e == null)
			return kAXErrorInvalidUIElement.getCode();
		if (name == null || value == 0)
			return kAXErrorIllegalArgument.getCode();
		if (!e.settable.contains(name))
			return kAXErrorAttributeUnsupported.getCode();
		e.attributes.put(name, fromCF(value));
		return 0;
	}

	@Override
	public synchronized int AXUIElementCopyParameterizedAttributeNames(long element, long[] outNames) {
		// Every element reports an empty list of parameterized attributes here, while on macOS
		// elements such as text areas report theirs.
		return copyNames(element, outNames, e -> List.of());
	}

	@Override
	public synchronized int AXUIElementCopyActionNames(long element, long[] outNames) {
		return copyNames(element, outNames, e -> e.actions.keySet());
	}

	/** Puts a new CFArray of the element's names into out[0]. */
	private int copyNames(long element, long[] out, Function<Element, Collection<String>> names) {
		Element e = element(element);
		if (e == null)
			return kAXErrorInvalidUIElement.getCode();
		out[0] = toCF(new ArrayList<>(names.apply(e)));
		return 0;
	}

	@Override
	public synchronized int AXUIElementCopyActionDescription(long element, long action, long[] outDescription) {
		Element e = element(element);
		String name = string(action);
		if (e == null || name == null)
			return check(e, name);
		if (!e.actions.containsKey(name))
			return kAXErrorActionUnsupported.getCode();
		outDescription[0] = CFStringCreateWithJavaString(e.actions.get(name).description());
		return 0;
	}

	/** Runs the action's handler outside the lock. */
	@Override
	public int AXUIElementPerformAction(long element, long action) {
		Action a;
		synchronized (this) {
			Element e = element(element);
			String name = string(action);
			if (e == null || name == null)
				return check(e, name);
			a = e.actions.get(name);
			if (a == null)
				return kAXErrorActionUnsupported.getCode();
		}
		return a.handler().getAsBoolean() ? 0 : kAXErrorCannotComplete.getCode();
	}

	/** Nothing here blocks, so the timeout is only checked. */
	@Override
	public synchronized int AXUIElementSetMessagingTimeout(long element, float timeoutInSeconds) {
		if (element(element) == null)
			return kAXErrorInvalidUIElement.getCode();
		return timeoutInSeconds < 0 ? kAXErrorIllegalArgument.getCode() : 0;
	}

	@Override
	public synchronized int AXObserverCreate(int pid, AXObserverCallback callback, long[] outObserver) {
		if (callback == null)
			return kAXErrorIllegalArgument.getCode();
		outObserver[0] = add(OBSERVER, new Observer(pid, callback, new HashMap<>()));
		return 0;
	}

	@Override
	public synchronized int AXObserverAddNotification(long observer, long element, long notification, long refcon) {
		return register(observer, element, notification, refcon);
	}

	@Override
	public synchronized int AXObserverRemoveNotification(long observer, long element, long notification) {
		return register(observer, element, notification, null);
	}

	/** Adds a registration with its refcon, or removes it for null. */
	private int register(long observer, long element, long notification, Long refcon) {
		CFObject o = table.get(observer);
		Element e = element(element);
		String name = string(notification);
		if (o == null || o.type != OBSERVER)
			return kAXErrorInvalidUIElementObserver.getCode();
		if (e == null || name == null)
			return check(e, name);
		Map<Registration, Long> refcons = ((Observer) o.payload).refcons();
		Registration registration = new Registration(e, name);
		if (refcon != null)
			return refcons.putIfAbsent(registration, refcon) == null ? 0 : kAXErrorNotificationAlreadyRegistered.getCode();
		return refcons.remove(registration) != null ? 0 : kAXErrorNotificationNotRegistered.getCode();
	}

	/** The error for a missing element, else for a missing name. */
	private static int check(Element element, String name) {
		return element == null ? kAXErrorInvalidUIElement.getCode() : kAXErrorIllegalArgument.getCode();
	}
}
