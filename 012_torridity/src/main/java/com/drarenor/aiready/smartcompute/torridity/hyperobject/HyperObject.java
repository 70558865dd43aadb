/*
 * Holds one instance's property values in an array slot per property ordinal, with a parallel
 * array of filled flags. Name-based get and set look the property up in the type's collection and
 * pass it to the property, which calls back into the package-private internal methods here. Both
 * arrays start empty and grow together on the first write past their end, so they always share one
 * length.
 */
package com.drarenor.aiready.smartcompute.torridity.hyperobject;

import java.util.Arrays;

public class HyperObject {
  private static final Object[] EMPTY = new Object[0];
  private static final boolean[] EMPTY_FLAGS = new boolean[0];

  private final HyperObjectType hyperObjectType;
  private Object[] values = EMPTY;
  private boolean[] filledFlags = EMPTY_FLAGS;

  public HyperObject(HyperObjectType hyperObjectType) {
    if (hyperObjectType == null) {
      throw new IllegalArgumentException("hyperObjectType is required");
    }
    this.hyperObjectType = hyperObjectType;
  }

  public HyperObjectType getHyperObjectType() {
    return hyperObjectType;
  }

  /**
   * Unknown names read as null, and writes to them are dropped without error.
   */
  public Object get(String name) {
    HyperProperty property = hyperObjectType.getProperties().get(name);
    if (property == null) {
      return null;
    }
    return property.getValue(this);
  }

  public void set(String name, Object value) {
    HyperProperty property = hyperObjectType.getProperties().get(name);
    if (property == null) {
      return;
    }
    property.setValue(this, value);
  }

  /**
   * A negative ordinal marks a read-only property with no slot; slots past the array's end were
   * never written and read as null.
   */
  Object internalGetValue(HyperProperty property) {
    int ordinal = property.getFieldOrdinal();
    if (ordinal < 0) {
      return null;
    }
    return ordinal < values.length ? values[ordinal] : null;
  }

  void internalSetValue(HyperProperty property, Object value) {
    int ordinal = property.getFieldOrdinal();
    if (ordinal < 0) {
      return;
    }
    // For ordinal 3 on a fresh object, both arrays grow from length 0 to 4, leaving slots 0 to 2
    // null and unfilled.
    ensureCapacity(ordinal + 1);
    values[ordinal] = value;
  }

  void internalResetValue(HyperProperty property) {
    int ordinal = property.getFieldOrdinal();
    // Only slots that already exist are cleared, since nothing beyond the array holds a value.
    if (ordinal < 0 || ordinal >= values.length) {
      return;
    }
    values[ordinal] = null;
    if (ordinal < filledFlags.length) {
      filledFlags[ordinal] = false;
    }
  }

  public boolean isFilled(HyperProperty property) {
    int ordinal = property.getFieldOrdinal();
    if (ordinal < 0 || ordinal >= filledFlags.length) {
      return false;
    }
    return filledFlags[ordinal];
  }

  public void setIsFilled(HyperProperty property, boolean filled) {
    int ordinal = property.getFieldOrdinal();
    if (ordinal < 0) {
      return;
    }
    ensureCapacity(ordinal + 1);
    filledFlags[ordinal] = filled;
  }

  private void ensureCapacity(int required) {
    if (values.length >= required) {
      return;
    }
    values = Arrays.copyOf(values, required);
    filledFlags = Arrays.copyOf(filledFlags, required);
  }

  @Override
  public String toString() {
    // Shows the primary key value when there is one, otherwise the identity hash in hex.
    HyperProperty pk = hyperObjectType.getPrimaryKey();
    if (pk != null) {
      Object key = pk.getValue(this);
      if (key != null) {
        return key.toString();
      }
    }
    return Integer.toHexString(System.identityHashCode(this));
  }
}
