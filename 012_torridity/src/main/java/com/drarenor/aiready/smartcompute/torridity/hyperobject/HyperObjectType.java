/*
 * Defines a named set of properties and hands out storage ordinals as they are registered;
 * instances created from it index their value arrays by those ordinals. The primary key is set
 * separately and is what HyperObjectTable files rows under.
 */
package com.drarenor.aiready.smartcompute.torridity.hyperobject;

public class HyperObjectType {
  private final String name;
  private final HyperPropertyCollection properties = new HyperPropertyCollection();

  private int fieldCount;
  private HyperProperty primaryKey;

  public HyperObjectType(String name) {
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("type name is required");
    }
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public HyperPropertyCollection getProperties() {
    return properties;
  }

  public HyperObject createInstance() {
    return new HyperObject(this);
  }

  /**
   * Defaults to a writable property with value caching on.
   */
  public HyperProperty register(String propName, Class<?> propertyType) {
    return register(propName, propertyType, false, true);
  }

  public HyperProperty register(String propName, Class<?> propertyType, boolean readOnly) {
    return register(propName, propertyType, readOnly, true);
  }

  public HyperProperty register(String propName, Class<?> propertyType, boolean readOnly, boolean cacheGetValue) {
    if (propName == null || propName.isEmpty()) {
      throw new IllegalArgumentException("property name is required");
    }
    if (propertyType == null) {
      throw new IllegalArgumentException("property type is required");
    }

    // read-only properties get no storage slot
    int ordinal = -1;
    // Ordinals run densely over writable properties only: registering a, then read-only b, then c
    // gives a=0, b=-1, c=1.
    if (!readOnly) {
      ordinal = fieldCount++;
    }

    HyperProperty property = new HyperProperty(propName, propertyType, readOnly, cacheGetValue, ordinal, this);
    // Registering a name that already exists replaces it in the collection but still uses up a new
    // ordinal.
    properties.add(property);
    return property;
  }

  public HyperProperty getPrimaryKey() {
    return primaryKey;
  }

  public void setPrimaryKey(HyperProperty primaryKey) {
    if (primaryKey == null) {
      throw new IllegalArgumentException("primaryKey is required");
    }
    this.primaryKey = primaryKey;
  }

  int getFieldCount() {
    return fieldCount;
  }
}
