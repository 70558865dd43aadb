/*
 * Keeps named tables in insertion order; add skips a null name or table and replaces any table
 * already under that name. getTables and values expose the live map.
 */
package com.drarenor.aiready.smartcompute.torridity.hyperobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class HyperObjectSet {
  private final Map<String, HyperObjectTable> tables = new LinkedHashMap<>();

  public Map<String, HyperObjectTable> getTables() {
    return tables;
  }

  public boolean contains(String name) {
    return tables.containsKey(name);
  }

  public HyperObjectTable get(String name) {
    return tables.get(name);
  }

  public void add(String name, HyperObjectTable table) {
    if (name == null || table == null) {
      return;
    }
    tables.put(name, table);
  }

  public Collection<HyperObjectTable> values() {
    return tables.values();
  }
}
