package com.drarenor.aiready.smartcompute.torridity.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 有序的 DependencyProperty 集合。
 *
 * <p>此集合按照添加顺序维护属性列表，同时提供通过名称作为键的快速查找。</p>
 *
 * @param <T> 属性类型
 */
public class NamedPropertyCollection<T extends DependencyProperty> implements Iterable<T>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * items keeps insertion order and keeps duplicate names. byName keeps only the latest property
     * added for each name.
     */
    private final ArrayList<T> items = new ArrayList<>();
    private final Map<String, T> byName = new HashMap<>();

    /**
     * 将属性添加到集合中。
     *
     * @param property 要添加的属性
     * @throws IllegalArgumentException 当 property 为 null 时
     */
    public void add(T property) {
        if (property == null) {
            throw new IllegalArgumentException("property is null");
        }
        // A property is always appended, even if its name is already present. A later duplicate
        // replaces the earlier one in byName only.
        items.add(property);
        String name = property.getName();
        if (name != null && !name.isEmpty()) {
            byName.put(name, property);
        }
    }

    /**
     * As add, but the property is placed at index rather than at the end.
     */
    public void add(int index, T property) {
        add(property);
        items.add(index, items.remove(items.size() - 1));
    }

    /**
     * 将多个属性添加到集合中。
     *
     * @param properties 要添加的属性集合
     */
    public void addAll(Iterable<T> properties) {
        if (properties == null) {
            return;
        }
        for (T item : properties) {
            add(item);
        }
    }

    /**
     * 通过名称尝试获取属性。
     *
     * @param name 属性名称
     * @return 如果找到则返回属性，否则返回 Optional.empty()
     */
    public Optional<T> tryGet(String name) {
        if (name == null || name.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(byName.get(name));
    }

    /**
     * 通过索引获取属性。
     *
     * @param index 属性索引
     * @return 指定索引的属性
     */
    public T get(int index) {
        // This throws IndexOutOfBoundsException for an index outside 0 to size()-1.
        return items.get(index);
    }

    /**
     * 获取集合中属性的数量。
     *
     * @return 属性数量
     */
    public int size() {
        return items.size();
    }

    /**
     * 检查属性是否存在于集合中（按名称）。
     *
     * @param name 属性名称
     * @return 如果存在返回 true，否则返回 false
     */
    public boolean contains(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        return byName.containsKey(name);
    }

    /**
     * 从集合中移除属性。
     *
     * @param name 属性名称
     * @return 如果移除了属性返回 true，否则返回 false
     */
    public boolean remove(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        // Only the property currently mapped to the name is removed. An earlier duplicate stays in
        // items and can no longer be found by name.
        T item = byName.remove(name);
        if (item != null) {
            items.remove(item);
            return true;
        }
        return false;
    }

    /**
     * 获取按声明顺序排列的属性的只读视图。
     *
     * @return 只读属性列表
     */
    public List<T> asReadOnlyList() {
        // This is a live view, not a snapshot. Later add and remove calls show through it.
        return Collections.unmodifiableList(items);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
