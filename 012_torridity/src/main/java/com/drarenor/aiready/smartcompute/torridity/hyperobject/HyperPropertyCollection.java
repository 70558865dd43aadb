/*
 * Maps property names to properties in registration order; adding a name that already exists
 * overwrites it without moving its position.
 */
package com.drarenor.aiready.smartcompute.torridity.hyperobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class HyperPropertyCollection {
  private final Map<String, HyperProperty> items = new LinkedHashMap<>();

  public void add(HyperProperty property) {
    if (property == null) {
      return;
    }
    items.put(property.getName(), property);
  }

  public boolean contains(String name) {
    return items.containsKey(name);
  }

  public HyperProperty get(String name) {
    return items.get(name);
  }

  /**
   * Walks the values in order on each call, so lookup is linear; an index past the end gives null,
   * and a negative one makes skip throw.
   */
  public HyperProperty get(int index) {
    return items.values().stream()
        .skip(index)
        .findFirst()
        .orElse(null);
  }

  public int count() {
    return items.size();
  }

  public Collection<HyperProperty> values() {
    return items.values();
  }

  /**
   * Unlike get, a null name gives an empty Optional without reaching the map.
   */
  public Optional<HyperProperty> tryGet(String name) {
    if (name == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(items.get(name));
  }
}
