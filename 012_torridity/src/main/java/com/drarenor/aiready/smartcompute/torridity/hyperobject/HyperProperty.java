/*
 * Describes one property of a type and routes reads and writes to the storage slot its ordinal
 * names on an object. Writes and resets are silently ignored for read-only properties and for a
 * null object, and reading a null object gives null.
 */
package com.drarenor.aiready.smartcompute.torridity.hyperobject;

public class HyperProperty {
  private final String name;
  private final Class<?> propertyType;
  private final boolean readOnly;
  private final boolean cacheGetValue;
  /**
   * Index into the object's value arrays, or -1 for read-only properties, which have no slot.
   */
  private final int fieldOrdinal;
  private final HyperObjectType reflectedType;

  public HyperProperty(String name, Class<?> propertyType, boolean readOnly, boolean cacheGetValue, int fieldOrdinal,
      HyperObjectType reflectedType) {
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("property name is required");
    }
    if (propertyType == null) {
      throw new IllegalArgumentException("property type is required");
    }
    if (reflectedType == null) {
      throw new IllegalArgumentException("reflected type is required");
    }

    this.name = name;
    this.propertyType = propertyType;
    this.readOnly = readOnly;
    this.cacheGetValue = cacheGetValue;
    this.fieldOrdinal = fieldOrdinal;
    this.reflectedType = reflectedType;
  }

  public String getName() {
    return name;
  }

  public Class<?> getPropertyType() {
    return propertyType;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean isCacheGetValue() {
    return cacheGetValue;
  }

  public int getFieldOrdinal() {
    return fieldOrdinal;
  }

  public HyperObjectType getReflectedType() {
    return reflectedType;
  }

  public Object getValue(HyperObject obj) {
    if (obj == null) {
      return null;
    }
    return obj.internalGetValue(this);
  }

  /**
   * Writing a value does not mark the slot as filled; that is a separate setIsFilled call on the
   * object.
   */
  public void setValue(HyperObject obj, Object value) {
    if (obj == null) {
      return;
    }
    if (readOnly) {
      return;
    }
    obj.internalSetValue(this, value);
  }

  /**
   * Clears both the value and the filled flag, where setValue leaves the flag untouched.
   */
  public void resetValue(HyperObject obj) {
    if (obj == null || readOnly) {
      return;
    }
    obj.internalResetValue(this);
  }
}
