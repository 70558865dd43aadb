/*
 * Indexes objects of one type by the value of its primary key, keeping insertion order. The key is
 * read once when add runs. Objects with a null key are skipped, and an object with an equal key
 * replaces the earlier one in its original position. Changing an object's key afterwards leaves it
 * filed under the old one.
 */
package com.drarenor.aiready.smartcompute.torridity.hyperobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class HyperObjectTable {
  private final HyperObjectType hyperObjectType;
  private final String name;
  private final Map<Object, HyperObject> rows = new LinkedHashMap<>();

  public HyperObjectTable(HyperObjectType hyperObjectType) {
    // The null check only lets the two-argument constructor raise its own error instead of failing
    // here on a null dereference.
    this(hyperObjectType, hyperObjectType != null ? hyperObjectType.getName() : "");
  }

  public HyperObjectTable(HyperObjectType hyperObjectType, String name) {
    if (hyperObjectType == null) {
      throw new IllegalArgumentException("hyperObjectType is required");
    }
    // The key must be set on the type before the table is built, because add and remove read it
    // with no null check.
    if (hyperObjectType.getPrimaryKey() == null) {
      throw new IllegalStateException("primary key is required for HyperObjectTable");
    }
    this.hyperObjectType = hyperObjectType;
    this.name = name == null ? "" : name;
  }

  public HyperObjectType getHyperObjectType() {
    return hyperObjectType;
  }

  public String getName() {
    return name;
  }

  public boolean contains(Object key) {
    return rows.containsKey(key);
  }

  public HyperObject get(Object key) {
    return rows.get(key);
  }

  public void add(HyperObject obj) {
    if (obj == null) {
      return;
    }
    Object key = hyperObjectType.getPrimaryKey().getValue(obj);
    if (key == null) {
      return;
    }
    rows.put(key, obj);
  }

  public void remove(Object key) {
    rows.remove(key);
  }

  public void remove(HyperObject obj) {
    if (obj == null) {
      return;
    }
    Object key = hyperObjectType.getPrimaryKey().getValue(obj);
    rows.remove(key);
  }

  public void clear() {
    rows.clear();
  }

  public int size() {
    return rows.size();
  }

  public Collection<HyperObject> values() {
    return rows.values();
  }
}
