/*
 * Copies map data into a tree of dependency objects, and finds entities in that tree by
 * dot-separated property names, using each object's type metadata to look up properties. applyMap
 * walks down the tree and fills it: simple values go through convertValue, nested maps fill
 * complex children that already exist, and lists of maps rebuild collections. resolvePath and
 * resolveTargets walk downward from a starting entity. findTargetByPath, matchesPath and
 * getParentIfAttachedTo walk upward through getParent and check, at each step, that the child is
 * held under the named property of its parent. The class has no fields, so calls share no state.
 */
package com.drarenor.aiready.smartcompute.torridity.util;

import com.drarenor.aiready.smartcompute.torridity.core.DataEntityBase;
import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObject;
import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObjectCollection;
import com.drarenor.aiready.smartcompute.torridity.metadata.CollectionProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.ComplexProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyObjectType;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.SimpleProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DataEntityUtils {
    /**
     * Map keys that name no property are skipped. A complex property is filled only when its child
     * object already exists. A collection property is cleared and rebuilt whenever its value is a
     * List, so the map replaces the collection's contents rather than merging into them.
     */
    public static void applyMap(DependencyObject entity, Map<String, Object> data) {
        if (entity == null || data == null) {
            return;
        }

        DependencyObjectType type = entity.getDependencyObjectType();

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // 1. 检查属性是否存在
            Optional<DependencyProperty> propOpt = type.safeGetProperty(key);
            if (propOpt.isEmpty()) {
                continue;
            }

            DependencyProperty prop = propOpt.get();

            // 2. 根据属性类型处理
            if (prop instanceof SimpleProperty) {
                // 类型转换
                Object converted = convertValue(value, prop.getPropertyType());
                // convertValue returns the original value when it cannot convert it, so setValue
                // may receive a value whose type differs from the property type.
                entity.setValue(prop, converted);
            } else if (prop instanceof ComplexProperty) {
                // 递归处理子对象
                if (value instanceof Map) {
                    // No child object is ever created here; if the property currently holds null,
                    // the nested map is dropped.
                    DependencyObject child = (DependencyObject) entity.getValue(prop);
                    if (child != null) {
                        applyMap(child, (Map<String, Object>) value);
                    }
                }
            } else if (prop instanceof CollectionProperty) {
                // 集合处理：创建新元素并递归填充
                if (value instanceof List) {
                    CollectionProperty colProp = (CollectionProperty) prop;
                    DependencyObjectCollection col = (DependencyObjectCollection) entity.getValue(prop);

                    // 清空现有集合
                    col.clear();

                    DependencyObjectType itemType = colProp.getItemType();
                    // List entries that are not maps are skipped, so a list holding a string and
                    // one map produces a collection with a single item.
                    for (Object itemData : ((List<?>) value)) {
                        if (itemData instanceof Map) {
                            // 创建并递归填充
                            DependencyObject item = (DependencyObject) itemType.createInstance();
                            // The item is added before its fields are filled, so it stays in the
                            // collection even if filling it fails partway.
                            col.add(item);
                            applyMap(item, (Map<String, Object>) itemData);
                        }
                    }
                }
            }
        }
    }

    /**
     * 类型转换辅助方法
     */
    private static Object convertValue(Object value, Class<?> targetType) {
        // A primitive target type never passes isInstance with a boxed value, so an Integer aimed
        // at int.class falls through to the Number branch and comes back as intValue().
        if (value == null)
            return null;
        if (targetType.isInstance(value))
            return value;

        try {
            if (targetType == String.class) {
                return String.valueOf(value);
            }

            // String conversions
            if (value instanceof String) {
                String str = (String) value;
                // A blank string becomes null, even for a primitive target type.
                if (str.isBlank()) {
                    return null;
                }
                if (targetType == Integer.class || targetType == int.class)
                    return Integer.valueOf(str);
                if (targetType == Long.class || targetType == long.class)
                    return Long.valueOf(str);
                if (targetType == Double.class || targetType == double.class)
                    return Double.valueOf(str);
                // Boolean.valueOf yields true only for "true" (case ignored), so "yes" becomes
                // false rather than staying unconverted.
                if (targetType == Boolean.class || targetType == boolean.class)
                    return Boolean.valueOf(str);
                if (targetType == java.math.BigDecimal.class)
                    return new java.math.BigDecimal(str);
                // Date parsing
                if (targetType == java.time.LocalDate.class)
                    return java.time.LocalDate.parse(str);
                if (targetType == java.time.LocalDateTime.class)
                    return java.time.LocalDateTime.parse(str);
            }

            // Number to Number conversions
            if (value instanceof Number) {
                Number num = (Number) value;
                // The narrowing calls truncate or wrap: 3.9 becomes 3, and a Long above the int
                // range wraps.
                if (targetType == Integer.class || targetType == int.class)
                    return num.intValue();
                if (targetType == Long.class || targetType == long.class)
                    return num.longValue();
                if (targetType == Double.class || targetType == double.class)
                    return num.doubleValue();
                // A number is tested through intValue, so 0.5 becomes 0 and therefore false, while
                // -2 becomes true.
                if (targetType == Boolean.class || targetType == boolean.class)
                    return num.intValue() != 0;
                if (targetType == java.math.BigDecimal.class) {
                    if (num instanceof java.math.BigDecimal)
                        return num;
                    // Integer and Long go through longValue so that no precision is lost. Any
                    // other Number goes through doubleValue, so a Float is converted via its
                    // double form.
                    if (num instanceof Integer || num instanceof Long)
                        return java.math.BigDecimal.valueOf(num.longValue());
                    return java.math.BigDecimal.valueOf(num.doubleValue());
                }
            }

        } catch (Exception e) {
            // Ignore conversion errors and return the original value
        }
        // Pairs with no matching rule, and parse failures such as "abc" to Integer, return the
        // input unchanged.
        return value;
    }

    /**
     * 根据路径解析目标数据实体
     * 
     * 路径格式示例：
     * - "a.b.c" - 从当前实体依次获取复杂属性a、b、c对应的DataEntity
     * 
     * @param target         搜索起点实体
     * @param dependencyPath 依赖路径
     * @return 找到的数据实体；路径为空时返回target；中途实体为null或属性不是复杂属性时返回null
     * @throws IllegalArgumentException 路径中的属性不存在时
     */
    public static DependencyObject resolvePath(DependencyObject target, String dependencyPath) {
        // A null target is returned as null, and a null or blank path returns the target itself.
        if (target == null || dependencyPath == null || dependencyPath.isBlank()) {
            return target;
        }

        // For example, "a.b.c" splits into three segments, each resolved on the object the
        // previous segment produced.
        String[] pathSegments = dependencyPath.split("\\.");
        DependencyObject current = target;

        for (String segment : pathSegments) {
            if (current == null) {
                return null;
            }

            // A name the type does not define throws, whereas a null value part way along returns
            // null.
            DependencyProperty property = current.getDependencyObjectType().safeGetProperty(segment)
                    .orElseThrow(() -> new IllegalArgumentException("属性不存在: " + segment));

            // A simple or collection property ends the walk with null, because only complex values
            // are followed.
            if (!(property instanceof ComplexProperty)) {
                return null;
            }

            current = (DependencyObject) current.getValue(property);
        }

        return current;
    }

    /**
     * 根据路径查找目标实体
     * 
     * 算法逻辑：
     * 1. 按点号分割路径
     * 2. 从当前实体向上查找直到根实体
     * 3. 对每个实体检查其父级关联是否匹配路径的逆序
     * 
     * @param source       搜索起点实体
     * @param path         结构路径，如 "orders" 或 "orders.items"
     * @param rootEntity   期望的根实体，传null则使用实际根实体
     * @return 找到的目标实体，未找到返回null
     */
    public static DataEntityBase findTargetByPath(DataEntityBase source, String path, DataEntityBase rootEntity) {
        // 处理空路径：返回实际根实体
        if (path == null || path.isEmpty()) {
            // With no path, the loop climbs while the parent is a DataEntityBase, and the topmost
            // such entity is the candidate.
            DataEntityBase actualRoot = source;
            while (actualRoot.getParent() instanceof DataEntityBase) {
                actualRoot = (DataEntityBase) actualRoot.getParent();
            }
            if (rootEntity == null || actualRoot == rootEntity) {
                return actualRoot;
            }
            return null;
        }

        // 按点号分割路径：如 "orders.items" -> ["orders", "items"]
        String[] segments = path.split("\\.");

        // The source itself is tested first, then each ancestor, so the nearest match wins. For
        // "orders.items" with an item as source: the item sits in its order's "items", the order
        // sits in the root's "orders", and the root has no parent, so the item is returned.
        DataEntityBase current = source;

        // 向上遍历查找
        while (current != null) {
            // 检查当前实体是否符合路径模式
            if (matchesPath(current, segments, rootEntity)) {
                return current;
            }
            // 向上移动到父级
            Object parent = current.getParent();
            // A parent that is not a DataEntityBase ends the climb with null.
            current = parent instanceof DataEntityBase ? (DataEntityBase) parent : null;
        }

        return null;
    }

    /**
     * 检查实体是否符合给定的路径模式
     * 
     * @param entity  待检查的实体
     * @param segments 路径段数组（会逆序遍历）
     * @param rootEntity 期望的根实体
     * @return 是否匹配
     */
    public static boolean matchesPath(DataEntityBase entity, String[] segments, DataEntityBase rootEntity) {
        // Each segment moves one parent up, checked from the last segment to the first, so a path
        // of n segments requires exactly n attached ancestors.
        DataEntityBase current = entity;

        // 逆序遍历路径段，逐级向上匹配
        for (int i = segments.length - 1; i >= 0; i--) {
            String segment = segments[i];

            if (current == null) {
                return false;
            }

            // 检查父级是否存在该名称的关联
            DataEntityBase next = getParentIfAttachedTo(current, segment);

            if (next == null) {
                return false;
            }

            current = next;
        }

        // 如果指定了根实体，验证是否匹配
        if (rootEntity != null) {
            // When a root is given, the final ancestor must be that same reference. Otherwise it
            // must have no parent at all.
            return current == rootEntity;
        }

        // 如果没指定根实体，验证是否到达最外层
        return current != null && current.getParent() == null;
    }

    /**
     * 检查子实体是否被附加到父实体的指定属性上，如果是则返回父实体
     * 
     * 校验逻辑：
     * 1. 检查属性定义是否存在
     * 2. 属性值与子实体引用相等时匹配
     * 3. 属性值为集合时检查集合是否包含该子实体
     * 
     * @param child        子实体
     * @param propertyName 父实体中的属性名称
     * @return 如果子实体属于父实体对应属性则返回父实体，否则返回null
     */
    public static DataEntityBase getParentIfAttachedTo(DataEntityBase child, String propertyName) {
        // Only a DependencyObject parent is examined; any other parent, or none, gives null.
        Object parentObj = child.getParent();
        if (parentObj instanceof DependencyObject) {
            DependencyObject parentDep = (DependencyObject) parentObj;
            Optional<DependencyProperty> propOpt = parentDep.getDependencyObjectType().safeGetProperty(propertyName);
            if (propOpt.isPresent()) {
                // The property lookup only confirms that the name exists; the value itself is read
                // by name.
                Object value = parentDep.get(propertyName);
                // A direct value matches by reference only, not by equals.
                if (value == child) {
                    return parentDep;
                }
                if (value instanceof DependencyObjectCollection) {
                    DependencyObjectCollection collection = (DependencyObjectCollection) value;
                    // Collection membership is decided by the collection's own contains.
                    if (collection.contains(child)) {
                        return parentDep;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 解析路径，返回所有可能的目标实体
     * 
     * @param root 根实体
     * @param path 路径
     * @return 目标实体列表（展开集合）
     */
    public static List<DataEntityBase> resolveTargets(DataEntityBase root, String path) {
        // An empty path yields a one-element list holding root, even when root is null.
        if (path == null || path.isEmpty()) {
            return java.util.Collections.singletonList(root);
        }

        // The path is resolved level by level, with every entity reached at one level becoming a
        // starting point for the next.
        List<DataEntityBase> currentContexts = new java.util.ArrayList<>();
        currentContexts.add(root);
        String[] parts = path.split("\\.");

        for (String part : parts) {
            List<DataEntityBase> nextContexts = new java.util.ArrayList<>();
            for (DataEntityBase ctx : currentContexts) {
                // Contexts that are not DependencyObjects, and unknown property names, are dropped
                // silently instead of throwing as resolvePath does.
                if (ctx instanceof DependencyObject) {
                    DependencyObject depObj = (DependencyObject) ctx;
                    // Check if property exists by name
                    Optional<DependencyProperty> propOpt = depObj.getDependencyObjectType().safeGetProperty(part);
                    if (propOpt.isPresent()) {
                        Object val = depObj.get(part);
                        // Iterable values are expanded, so two orders with three items each make
                        // "orders.items" resolve to six entities, in iteration order.
                        if (val instanceof Iterable) {
                            for (Object item : (Iterable<?>) val) {
                                if (item instanceof DataEntityBase) {
                                    nextContexts.add((DataEntityBase) item);
                                }
                            }
                        } else if (val instanceof DataEntityBase) {
                            nextContexts.add((DataEntityBase) val);
                        }
                    }
                }
            }
            currentContexts = nextContexts;
            // Once a level yields nothing, the loop stops and the empty list is returned.
            if (currentContexts.isEmpty())
                break;
        }

        return currentContexts;
    }

}
