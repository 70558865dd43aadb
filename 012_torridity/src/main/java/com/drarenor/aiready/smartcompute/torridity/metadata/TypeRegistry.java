/*
 * Keeps a name-to-type map backed by a ConcurrentHashMap, so registration and lookup can run from
 * several threads. A later registration under the same name replaces the earlier one.
 */
package com.drarenor.aiready.smartcompute.torridity.metadata;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 用于注册依赖对象类型的注册表。
 *
 * <p>TypeRegistry 维护所有注册类型的中央目录。它允许注册自定义类型，
 * 并提供对这些类型的统一访问。它使用 ConcurrentHashMap 进行线程安全的操作。
 *
 * <p>TypeRegistry 用于：
 * <ul>
 *   <li>集中管理所有已注册的依赖对象类型</li>
 *   <li>支持运行时类型注册</li>
 *   <li>按名称查找类型</li>
 * </ul>
 *
 * @see DependencyObjectType
 */
public class TypeRegistry {
    private final ConcurrentMap<String, DependencyObjectType> types = new ConcurrentHashMap<String, DependencyObjectType>();

    public Map<String, DependencyObjectType> getTypes() {
        // Callers get a read-only live view: later registrations show through it, but it cannot be
        // used to add or remove entries.
        return Collections.unmodifiableMap(types);
    }

    public void register(String name, DependencyObjectType type) {
        // A null name or type is ignored without error, since ConcurrentHashMap rejects null keys
        // and values.
        if (name == null || type == null) return;
        types.put(name, type);
    }

    public void registerAll(ConcurrentMap<String, DependencyObjectType> others) {
        types.putAll(others);
    }

    public boolean contains(String name) {
        return types.containsKey(name);
    }

    public DependencyObjectType get(String name) {
        return types.get(name);
    }
}
