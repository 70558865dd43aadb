/*
 * Builds a fresh dependency object from the type each time provide is called, then copies each
 * non-null map value onto it by field name. Any set call that throws IllegalArgumentException is
 * skipped, so one unusable key does not stop the remaining entries from being applied.
 */
package com.drarenor.aiready.smartcompute.torridity.metadata;

import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObject;

import java.util.Map;

/**
 * 基于映射的默认值 Provider 实现。
 *
 * <p>此提供程序使用字段默认值的映射一次性创建完全初始化的依赖对象实例。</p>
 *
 * @see DefaultValueProvider
 */
public class MapBasedDefaultValueProvider implements DefaultValueProvider {
    private final DependencyObjectType type;
    private final Map<String, Object> data;

    /**
     * 创建一个新的基于映射的默认值 Provider。
     *
     * @param type 目标实体类型
     * @param data 字段名到要设置的默认值的映射
     */
    public MapBasedDefaultValueProvider(DependencyObjectType type, Map<String, Object> data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public Object provide() {
        // Returns null, not an empty instance, when either the type or the map is missing.
        if (type == null || data == null) {
            return null;
        }
        DependencyObject obj = (DependencyObject) type.createInstance();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() != null) {
                try {
                    obj.set(entry.getKey(), entry.getValue());
                } catch (IllegalArgumentException e) {
                    // Ignore invalid fields
                }
            }
        }
        return obj;
    }
}
