package de.selsaren.lib.axjlib.utils;

import de.selsaren.lib.axjlib.AXJLib;
import de.selsaren.lib.axjlib.ui.AXUIElementFactory;
import de.selsaren.lib.axjlib.values.AXValue;
import de.selsaren.lib.axjlib.values.AXValueFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Converts between CoreFoundation references, held as long pointers, and Java objects.
 */
public class TypeConverter {

  public static long AXUIElementTypeID;
  public static long AXValueTypeID;
  public static long CFStringTypeID;
  public static long CFBooleanTypeID;
  public static long CFNumberTypeID;
  public static long CFURLTypeID;
  public static long CFArrayTypeID;
  public static long CFDictionaryTypeID;

  static {
    // Runs before the instance is created, so every type id is set before any conversion compares
    // against it.
    initTypeConstants();
  }

  static TypeConverter instance = new TypeConverter();

  public static TypeConverter instance() {
    return instance;
  }

  static void initTypeConstants() {
    AXUIElementTypeID = AXJLib.INSTANCE.AXUIElementGetTypeID();
    AXValueTypeID = AXJLib.INSTANCE.AXValueGetTypeID();
    CFStringTypeID = AXJLib.INSTANCE.CFStringGetTypeID();
    CFBooleanTypeID = AXJLib.INSTANCE.CFBooleanGetTypeID();
    CFNumberTypeID = AXJLib.INSTANCE.CFNumberGetTypeID();
    CFURLTypeID = AXJLib.INSTANCE.CFURLGetTypeID();
    CFArrayTypeID = AXJLib.INSTANCE.CFArrayGetTypeID();
    CFDictionaryTypeID = AXJLib.INSTANCE.CFDictionaryGetTypeID();
  }

  protected TypeConverter() {
  }

  public boolean referenceIsOfType(long reference, long expectedTypeId) {
    return AXJLib.INSTANCE.CFGetTypeID(reference) == expectedTypeId;
  }

  /**
   * @return one of String, Boolean, Number, List, Map, URL, AXUIElement, AXValue,
   *     or UnknownType
   */
  public Object convertFromCFTypeRef(long reference) {
    // 0 maps to null, mirroring createCFTypeRef, which maps null to 0.
    if (reference == 0) {
      return null;
    }
    // The reference is not released here; the caller keeps ownership. Ids matching none of the
    // cached types yield an UnknownType, which retains the reference.
    final long typeId = AXJLib.INSTANCE.CFGetTypeID(reference);
    if (typeId == CFArrayTypeID) {
      return getListFromCfArray(reference);
    }

    if (typeId == CFDictionaryTypeID) {
      return getMapFromCfDictionary(reference);
    }

    if (typeId == CFStringTypeID) {
      return AXJLib.INSTANCE.StringCreateWithCFStringRef(reference);
    }

    if (typeId == CFBooleanTypeID) {
      return AXJLib.INSTANCE.BooleanCreateWithCFBoolean(reference);
    }

    if (typeId == CFNumberTypeID) {
      return AXJLib.INSTANCE.NumberCreateWithCFNumberRef(reference);
    }

    if (typeId == CFURLTypeID) {
      return AXJLib.INSTANCE.URLCreateWithCFURLRef(reference);
    }
    if (typeId == AXValueTypeID) {
      return AXValueFactory.instance().getValue(reference);
    }
    if (typeId == AXUIElementTypeID) {
      return AXUIElementFactory.instance().getElement(reference);
    }
    return new UnknownType(reference, typeId);
  }

  /**
   * @return the cfType pointer. Remember to release it if you do not need it
   *     anymore
   */
  public long createCFTypeRef(Object object) {

    if (object == null) {
      return 0;
    }
    if (object instanceof String) {
      return AXJLib.INSTANCE.CFStringCreateWithJavaString((String) object);
    }
    if (object instanceof Boolean) {
      return AXJLib.INSTANCE.CFBooleanCreateWithJavaBoolean((Boolean) object);
    }
    if (object instanceof Number) {
      return AXJLib.INSTANCE.CFNumberCreateWithJavaNumber((Number) object);
    }
    if (object instanceof URL) {
      return AXJLib.INSTANCE.CFURLCreateWithJavaURL((URL) object);
    }
    if (object instanceof AXValue) {
      return ((AXValue) object).createAXValueRef();
    }

    // Collections are tricky. We have three possibilities:
    // 1. Copy collection content to new Java Collection and then copy this into
    // CFCollection
    // 2. Create CFCollection directly and append the entries (removing this is a
    // pain)
    // 3. Create list of CFs, use this list to create the CFCollection and
    // afterwards release
    // all items of the list

    // 1. Convert all entries to CF-Types
    if (object instanceof Collection) {
      // Members are converted recursively, so nested collections and maps become nested CF
      // collections.
      final int size = ((Collection<?>) object).size();
      final long[] references = new long[size];
      int i = 0;
      for (Object member : (Collection<?>) object) {
        try {
          references[i] = createCFTypeRef(member);
        } catch (RuntimeException ex) {
          // the members converted before this one are released before the exception goes on
          while (i > 0)
            AXJLib.INSTANCE.CFRelease(references[--i]);
          throw ex;
        }
        i++;
      }
      // Copy them into a CFCollection and afterwards release. If we encounter an
      // exception,
      // we release the CFTypeRefs nonetheless
      try {
        // The member references are released in all cases, even if creating the array throws. The
        // returned array is owned by the caller.
        return AXJLib.INSTANCE.CFArrayCreate(references);
      } finally {
        for (i = 0; i < size; i++) {
          AXJLib.INSTANCE.CFRelease(references[i]);
        }
      }
    }
    if (object instanceof Map) {
      final int size = ((Map<?, ?>) object).size();
      final long[] keys = new long[size];
      final long[] values = new long[size];
      int i = 0;
      for (Map.Entry<?, ?> member : ((Map<?, ?>) object).entrySet()) {
        // Keys always go through String.valueOf, so the key 42 becomes "42" and a null key becomes
        // "null".
        keys[i] = createCFTypeRef(String.valueOf(member.getKey()));
        values[i++] = createCFTypeRef(member.getValue());
      }
      // Copy them into a CFDictionary and afterwards release. If we encounter an
      // exception,
      // we release the CFTypeRefs nonetheless
      try {
        return AXJLib.INSTANCE.CFDictionaryCreate(keys, values);
      } finally {
        for (i = 0; i < size; i++) {
          AXJLib.INSTANCE.CFRelease(keys[i]);
          AXJLib.INSTANCE.CFRelease(values[i]);
        }
      }
    }
    // Any other type, for example a Character, is rejected.
    throw new IllegalArgumentException("Cannot create cfTypeRef for " +
            object.getClass());
  }

  private List<Object> getListFromCfArray(long cfArray) {
    final List<Object> list = new ArrayList<>();
    if (cfArray == 0) {
      return list;
    }
    // Each copied element reference is released after conversion, even when the conversion throws.
    final long[] arrayContent = AXJLib.INSTANCE.ArrayCopyFromCFArrayRef(cfArray);
    for (long reference : arrayContent) {
      try {
        list.add(convertFromCFTypeRef(reference));
      } finally {
        AXJLib.INSTANCE.CFRelease(reference);
      }
    }
    return list;
  }

  private Map<String, Object> getMapFromCfDictionary(long cfDict) {
    final Map<String, Object> map = new HashMap<>();
    if (cfDict == 0) {
      return map;
    }
    final long[][] contentArrays = AXJLib.INSTANCE.ArraysCopyFromCFDictionaryRef(cfDict);
    final long[] keys = contentArrays[0];
    final long[] values = contentArrays[1];

    // If the key and value arrays differ in length, the extra entries are neither converted nor
    // released.
    int size = Math.min(keys.length, values.length);
    for (int i = 0; i < size; i++) {
      final long keyRef = keys[i];
      final long valRef = values[i];
      Object value = null;
      try {
        value = convertFromCFTypeRef(valRef);
      } finally {
        AXJLib.INSTANCE.CFRelease(valRef);
      }

      try {
        final String key = AXJLib.INSTANCE.StringCreateWithCFStringRef(keyRef);
        // Keys that convert to equal strings collapse; the later entry wins.
        map.put(key, value);
      } finally {
        AXJLib.INSTANCE.CFRelease(keyRef);
      }
    }
    return map;
  }

  /**
   * Returned if an unknown CFTypeRef has been encountered. The CFTypeRef will not
   * be released as
   * long as this object lives
   */
  @EqualsAndHashCode
  public static class UnknownType {

    @Getter
    final long reference;
    @Getter
    final long typeId;
    final AXJLib axjlib;

    UnknownType(long reference, long typeId) {
      // convertFromCFTypeRef already returns null for 0, so a null reference never gets here.
      if (reference == 0) {
        throw new IllegalArgumentException("Reference must not be 0");
      }
      this.reference = reference;
      this.typeId = typeId;
      this.axjlib = AXJLib.INSTANCE;
      this.axjlib.CFRetain(reference);
    }

    @Override
    protected void finalize() throws Throwable {
      this.axjlib.CFRelease(reference);
      super.finalize();
    }

    @Override
    public String toString() {
      return "UnknownType [reference=" + reference + ", typeId=" + typeId + "] " +
              AXUtils.getDescription(reference);
    }

  }
}
