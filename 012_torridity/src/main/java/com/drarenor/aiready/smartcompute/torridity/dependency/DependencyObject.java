/*
 * Stores an entity's property values in an array indexed by each property's position on its
 * DependencyObjectType, with access through DependencyProperty objects, names or indexes. Every
 * write goes through setValue, which checks ownership and read-only status, then converts or
 * validates the value and skips unchanged values. It then fires changing and changed
 * notifications, records the old value with the state manager and relinks parents of nested
 * entities and collections. The type carries a version: when it is newer than the one an instance
 * was sized for, the next access or structure callback grows the array and fills the new slots.
 * Attached properties live in a separate map that is created on first write.
 */
package com.drarenor.aiready.smartcompute.torridity.dependency;

import com.drarenor.aiready.smartcompute.torridity.core.DataEntityBase;
import com.drarenor.aiready.smartcompute.torridity.core.DataEntityList;
import com.drarenor.aiready.smartcompute.torridity.metadata.AttachedProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.CollectionProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.ComplexProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.DataEntityType;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyObjectType;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.SimpleProperty;
import com.drarenor.aiready.smartcompute.torridity.util.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.Objects;

/**
 * DependencyObject - 类元模型驱动的基类
 * 
 * <p>所有实体的通用基类，通过 DependencyObjectType 驱动，
 * 将属性值存储在 valuesStore 数组中，提供高性能的属性访问。</p>
 * 
 * <h3>核心特性：</h3>
 * <ul>
 *   <li>基于 DependencyProperty 的属性系统</li>
 *   <li>数组存储的高效属性访问</li>
 *   <li>属性变更通知（PropertyChanging/PropertyChanged）</li>
 *   <li>状态管理集成（IsDirty/OldValue）</li>
 *   <li>支持属性动态扩展</li>
 * </ul>
 */
public class DependencyObject extends DataEntityBase implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * 类型元模型
     */
    private DependencyObjectType dependencyObjectType;
    /**
     * 属性值存储
     */
    private Object[] valuesStore;
    
    /**
     * 数组版本号
     */
    private int version;

    /**
     * 附加属性存储
     */
    private Map<AttachedProperty<?>, Object> attachedValues;

    /**
     * 构造函数
     * 
     * @param dependencyObjectType 类型元模型
     */
    public DependencyObject(DependencyObjectType dependencyObjectType) {
        initialize(dependencyObjectType);
    }

    /**
     * Leaves the type and value array null; get, set and toString depend on initialize being
     * called afterwards.
     */
    protected DependencyObject() {
        super();
    }
    
    public void initialize(DependencyObjectType dependencyObjectType) {
        ValidationUtils.notNull(dependencyObjectType, "dependencyObjectType is required");
        this.dependencyObjectType = dependencyObjectType;
        // Recording the version here lets ensureCapacity detect later that properties were added
        // since this array was sized.
        this.version = dependencyObjectType.getVersion();
        int propertyCount = dependencyObjectType.getAllProperties().size();
        this.valuesStore = new Object[propertyCount];
        // Defaults are in place before the instance registers with the type for structure-change
        // callbacks.
        applyDefaultValues();
        // 注册接收结构变更通知
        dependencyObjectType.registerInstance(this);
    }
    
    @Override
    @JsonIgnore
    public DataEntityType getDataEntityType() {
        return dependencyObjectType;
    }
    @Override
    public Object getInnerOid(){
        // Looks the key up by name, so it throws IllegalArgumentException when the type declares
        // no such property, whereas getOid returns null when the type has no primary key.
        return this.get(DependencyObjectType.PRIMARY_KEY_NAME);
    }
    @Override
    public Object getOid() {
        return getDataEntityType().getPrimaryKey().map(pk -> pk.getValue(this)).orElse(null);
    }
    @JsonIgnore
    public DependencyObjectType getDependencyObjectType() {
        return dependencyObjectType;
    }
    
    /**
     * 确保数组容量满足需求
     * 
     * @param targetIndex 目标索引
     */
    private void ensureCapacity(int targetIndex) {
        // There are two paths. If the type's version is newer than the instance's, properties may
        // have been added, so the array grows to the new count and the new slots are filled;
        // otherwise the index is only bounds-checked. Example: a 5-slot array at version 1, with
        // the type now at version 2 holding 7 properties, gains slots 5 and 6, and its version
        // becomes 2.
        int currentTypeVersion = dependencyObjectType.getVersion();
        int newSize = dependencyObjectType.getAllProperties().size();
        Object[] arr = this.valuesStore;
        // 快速检查：如果实例版本落后于类型版本，进行重量级扩容检查
        if (this.version < currentTypeVersion) {
            // 目标索引超出类型当前属性数量时视为非法
            if (targetIndex >= newSize) {
                // This is checked before any growth, so an index past the type's current property
                // count fails even when the array would have been resized.
                throw new IllegalStateException("Index " + targetIndex + " is out of bounds for type size " + newSize);
            }
            
            // 如果数组容量不足，进行扩容
            if(arr.length < newSize) {
                Object[] newValues = new Object[newSize];
                // Existing values keep their indexes, and only indexes from the old length upward
                // are treated as new properties.
                System.arraycopy(arr, 0, newValues, 0, arr.length);
                int oldSize = arr.length;
                this.valuesStore = newValues;
                this.version = currentTypeVersion;

                // 如果有新增属性，应用默认值 (Materialize if needed)
                for (int i = oldSize; i < newSize; i++) {
                    DependencyProperty property = dependencyObjectType.getPropertyAt(i);
                    Object def = property.resolveDefaultValue();
                    if (def != null) {
                        newValues[i] = def;
                    } else if (property instanceof ComplexProperty) {
                        newValues[i] = materializeIfNeeded(property);
                        attachOwnerIfCollection(property, newValues[i]);
                    } else if (property instanceof CollectionProperty) {
                        newValues[i] = materializeIfNeeded(property);
                        attachOwnerIfCollection(property, newValues[i]);
                    }
                }
            } else {
                // 容量已足够，仅需要更新本地版本号
                this.version = currentTypeVersion;
            }
        } else {
            // With the version current, the array should already cover every property, so a larger
            // index cannot be served.
            if (targetIndex >= arr.length) {
                throw new IndexOutOfBoundsException("Index: " + targetIndex + ", Size: " + arr.length);
            }
        }
    }
    
    // ==================== 属性访问方法 ====================
    
    /**
     * 获取属性值（通过 DependencyProperty）
     * 
     * @param property 依赖属性
     * @return 属性值
     */
    public Object getValue(DependencyProperty property) {
        // Rejects a null property, one from an unrelated type, and one not yet attached to a type.
        ensurePropertyOwned(property);
        int index = property.getIndexAtOwner();
        ensureCapacity(index);
        Object value = valuesStore[index];
        // An empty complex or collection slot is created on first read and kept, so callers can
        // navigate into nested values without null checks; a simple property without a default
        // stays null.
        if (value == null) {
            value = materializeIfNeeded(property);
            valuesStore[index] = value;
            attachOwnerIfCollection(property, value);
        }
        return value;
    }
    
    /**
     * 设置属性值（通过 DependencyProperty）
     * 
     * @param property 依赖属性
     * @param newValue 新值
     */
    public void setValue(DependencyProperty property, Object newValue) {
        ensurePropertyOwned(property);
        // Every set overload ends here, so read-only properties are rejected for all of them;
        // their values can still come from defaults or materialization.
        if (property.isReadOnly()) {
            throw new IllegalStateException("属性为只读: " + property.getName());
        }

        int index = property.getIndexAtOwner();
        ensureCapacity(index);

        Object oldValue = valuesStore[index];
        // Conversion happens before the equality test, so setting "5" on an Integer property that
        // already holds 5 fires no events and records nothing.
        Object normalized = normalizeValue(property, newValue);
        
        // 只有值真正发生变化时才触发事件
        if (Objects.equals(oldValue, normalized)) {
            return;
        }

        // 触发变更事件
        firePropertyChanging(property.getName(), oldValue, normalized);

        // 状态管理：记录 OldValue
        getStateManagerInternal().setOldValue(index, oldValue);

        // 处理旧值的父子关系清理
        if (oldValue != null) {
            // An old nested entity is detached only if this object is still its parent, so a child
            // that has moved elsewhere keeps its new parent; an old collection's parent is cleared
            // regardless.
            if (property instanceof ComplexProperty && oldValue instanceof DependencyObject) {
                DependencyObject oldChild = (DependencyObject) oldValue;
                if (oldChild.getParent() == this) {
                    oldChild.setParent(null);
                }
            } else if (property instanceof CollectionProperty && oldValue instanceof DependencyObjectCollection) {
                ((DependencyObjectCollection) oldValue).setParent(null);
            }
        }

        // The slot is written after the changing notification and the old-value record, so code
        // reacting to the changing notification still reads the previous value.
        valuesStore[index] = normalized;
        // Links the new nested entity or collection back to this object; a null value is left
        // alone.
        attachOwnerIfCollection(property, normalized);

        // 触发变更完成事件
        firePropertyChanged(property.getName(), oldValue, normalized);
    }
    
    /**
     * 获取属性值（通过属性名）
     * 
     * @param propertyName 属性名
     * @return 属性值
     */
    public Object get(String propertyName) {
        // Parent is handled before the type lookup, so a declared property named Parent cannot be
        // read through get, although set still resolves it on the type.
        if ("Parent".equals(propertyName)) {
            return getParent();
        }
        // An unknown name throws rather than returning null, keeping a missing property distinct
        // from a null value.
        DependencyProperty property = dependencyObjectType.safeGetProperty(propertyName)
                .orElseThrow(() -> new IllegalArgumentException("属性不存在: " + propertyName));
        return getValue(property);
    }
    
    /**
     * 设置属性值（通过属性名）
     * 
     * @param propertyName 属性名
     * @param newValue 新值
     */
    public void set(String propertyName, Object newValue) {
        DependencyProperty property = dependencyObjectType.safeGetProperty(propertyName)
                .orElseThrow(() -> new IllegalArgumentException("属性不存在: " + propertyName));
        setValue(property, newValue);
    }

    /**
     * 批量设置属性值
     * 
     * @param propertyNames 属性名数组
     * @param newValues 新值数组
     */
    public void set(String[] propertyNames, Object[] newValues) {
        // Values are applied one at a time, so if a later name is unknown or a later value fails
        // conversion, the earlier assignments and their events have already taken effect.
        if (propertyNames.length != newValues.length) {
            throw new IllegalArgumentException("属性名数量与值数量不匹配");
        }
        for (int i = 0; i < propertyNames.length; i++) {
            int index = i; // 避免 effectively final 问题
            DependencyProperty property = dependencyObjectType.safeGetProperty(propertyNames[index])
                    .orElseThrow(() -> new IllegalArgumentException("属性不存在: " + propertyNames[index]));
            setValue(property, newValues[index]);
        }
    }
    
    /**
     * 获取属性值（通过索引）
     * 
     * @param index 属性索引
     * @return 属性值
     */
    public Object get(int index) {
        // The index is a position in the type's full property list, the same list used to size the
        // array.
        return getValue(dependencyObjectType.getPropertyAt(index));
    }
    
    /**
     * 设置属性值（通过索引）
     * 
     * @param index 属性索引
     * @param value 新值
     */
    public void set(int index, Object value) {
        setValue(dependencyObjectType.getPropertyAt(index), value);
    }
    
    /**
     * 获取原始值存储（内部使用）
     * 
     * @return 值存储数组
     */
    public Object[] getValuesInternal() {
        // Returns the live array, so writes through it bypass conversion, events, parent linking
        // and old-value tracking.
        return valuesStore;
    }

    /**
     * Called by the type after its structure changes; asking for index newSize - 1 makes
     * ensureCapacity grow and fill the array now instead of on the next access. For example,
     * newSize 8 checks index 7.
     */
    public void onTypeStructureChanged(int typeVersion, int newSize) {
        // 新尺寸无效时无需扩容
        if (newSize <= 0) {
            return;
        }
        
        ensureCapacity(newSize - 1);
    }

    private void ensurePropertyOwned(DependencyProperty property) {
        if (property == null) {
            throw new IllegalArgumentException("property is null");
        }
        // isAssignableFrom lets a property declared on a base type be used on an instance of a
        // derived type.
        if (!dependencyObjectType.isAssignableFrom(property.getOwner())) {
            throw new IllegalArgumentException("属性所属类型不匹配: " + property.getName());
        }
        // A negative index means the property has no slot on any type yet.
        if (property.getIndexAtOwner() < 0) {
            throw new IllegalStateException("属性尚未附着到类型: " + property.getName());
        }
    }

    /**
     * Builds what an empty slot should hold. For a complex property that is a new instance of the
     * complex type; for a collection property it is an empty collection already parented to and
     * owned by this object at the property's index. For any other property it is the resolved
     * default, which may be null.
     */
    private Object materializeIfNeeded(DependencyProperty property) {
        if (property instanceof ComplexProperty) {
            ComplexProperty cp = (ComplexProperty) property;
            return cp.getComplexType().createInstance();
        }
        if (property instanceof CollectionProperty) {
            CollectionProperty cp = (CollectionProperty) property;
            DependencyObjectCollection collection = new DependencyObjectCollection(cp.getItemType());
            collection.setParent(this);
            collection.setOwner(this, property.getIndexAtOwner());
            return collection;
        }
        return property.resolveDefaultValue();
    }

    /**
     * Returns the value to store. Null passes through, nested collections and entities are checked
     * but never converted, and simple values not already of the property type go through
     * convertValue. A null conversion result is an error, so an empty string for an Integer
     * property throws, while an explicit null clears the slot.
     */
    private Object normalizeValue(DependencyProperty property, Object candidate) {
        if (candidate == null) {
            return null;
        }
        if (property instanceof CollectionProperty) {
            if (candidate instanceof DependencyObjectCollection) {
                DependencyObjectCollection collection = (DependencyObjectCollection) candidate;
                // Rejects a collection owned by another entity, or one bound to a different
                // property of this entity.
                validateCollectionOwnership(property, collection);
                return candidate;
            }
            throw new IllegalArgumentException("集合属性值必须是 DependencyObjectCollection");
        }
        if (property instanceof ComplexProperty) {
            if (candidate instanceof DependencyObject) {
                DependencyObject dependencyObject = (DependencyObject) candidate;
                ComplexProperty cp = (ComplexProperty) property;
                // Instances of subtypes of the declared complex type are accepted.
                if (!cp.getComplexType().isAssignableFrom(dependencyObject.getDependencyObjectType())) {
                    throw new IllegalArgumentException("复杂属性类型不兼容: " + property.getName());
                }
                return candidate;
            }
            throw new IllegalArgumentException("复杂属性值必须是 DependencyObject");
        }
        // A null property type turns the check off, so any value is stored unchanged.
        if (property.getPropertyType() != null && !property.getPropertyType().isInstance(candidate)) {
            Object converted = convertValue(candidate, property.getPropertyType());
            if (converted != null) {
                return converted;
            }
            throw new IllegalArgumentException("属性类型不匹配: " + property.getName()
                    + ", value=" + candidate
                    + ", type=" + candidate.getClass().getName()
                    + ", expected=" + property.getPropertyType().getName());
        }
        return candidate;
    }

    /**
     * Best-effort conversion: rules are tried in order and the first one that returns wins, and
     * the result is null when no rule applies or parsing fails.
     */
    private Object convertValue(Object value, Class<?> targetType) {
        if (value == null) {
            return null;
        }
        if (targetType.isInstance(value)) {
            return value;
        }

        // 字符串目标类型转换
        if (targetType == String.class) {
            // Any other value becomes its String.valueOf text; for example, 42 becomes "42".
            return String.valueOf(value);
        }

        // 布尔类型转换
        if (targetType == Boolean.class || targetType == boolean.class) {
            // A Boolean is not an instance of the primitive class, so it is taken as is here.
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof String) {
                // Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" become
                // false rather than failing.
                return Boolean.valueOf((String) value);
            }
            if (value instanceof Number) {
                // Numbers count as true when their int value is non-zero: 2 gives true, while 0.5
                // gives false because intValue truncates it to 0.
                return ((Number) value).intValue() != 0;
            }
        }

        // 数字类型转换
        if (Number.class.isAssignableFrom(targetType) || targetType.isPrimitive()) {
            // Parsing rules exist only for int, long and double (boxed or primitive) and for
            // BigDecimal; other numeric targets such as Short match nothing here and end up null.
            if (value instanceof String) {
                String str = (String) value;
                // An empty string yields null, which normalizeValue turns into a type-mismatch
                // error.
                if (str.isEmpty()) {
                    return null;
                }
                try {
                    if (targetType == Integer.class || targetType == int.class) {
                        // Integer.valueOf does not trim, so " 5" fails here and the result ends up
                        // null.
                        return Integer.valueOf(str);
                    }
                    if (targetType == Long.class || targetType == long.class) {
                        return Long.valueOf(str);
                    }
                    if (targetType == Double.class || targetType == double.class) {
                        return Double.valueOf(str);
                    }
                    if (targetType == BigDecimal.class) {
                        return new BigDecimal(str);
                    }
                } catch (NumberFormatException e) {
                    // parsing failed
                }
            } else if (value instanceof Number) {
                Number num = (Number) value;
                if (targetType == Integer.class || targetType == int.class) {
                    // Narrowing uses Number's own methods, so 3.9 becomes 3, and a Long beyond int
                    // range keeps only its low 32 bits.
                    return num.intValue();
                }
                if (targetType == Long.class || targetType == long.class) {
                    return num.longValue();
                }
                if (targetType == Double.class || targetType == double.class) {
                    return num.doubleValue();
                }
                if (targetType == BigDecimal.class) {
                    if (num instanceof BigDecimal) return num;
                    // Whole numbers go through longValue and stay exact; other numbers go through
                    // their double value, so 0.1f becomes 0.10000000149011612.
                    if (num instanceof Integer || num instanceof Long) return BigDecimal.valueOf(num.longValue());
                    return BigDecimal.valueOf(num.doubleValue());
                }
            }
        }

        // java.util.Date 转换（支持多种格式）
        if (targetType == java.util.Date.class) {
            // 支持从字符串转换
            if (value instanceof String) {
                // Formats are tried in a fixed order, each failure falling through to the next.
                // The order is an instant with zone, a local date-time, a plain date, a
                // space-separated date-time, and then a millisecond timestamp. Local forms are
                // read in the system default zone, and if every format fails the method returns
                // null without trying any later rule.
                String str = (String) value;
                if (str.isEmpty()) {
                    // 空字符串返回 null
                } else {
                    // 尝试多种日期格式解析
                    try {
                        // ISO-8601 格式（带时区）: "2024-01-01T00:00:00Z"
                        Instant instant = Instant.parse(str);
                        return java.util.Date.from(instant);
                    } catch (Exception e1) {
                        try {
                            // ISO-8601 格式（不带时区）: "2024-01-01T00:00:00"
                            LocalDateTime ldt = LocalDateTime.parse(str, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                            ZoneId zone = ZoneId.systemDefault();
                            return java.util.Date.from(ldt.atZone(zone).toInstant());
                        } catch (Exception e2) {
                            try {
                                // 日期格式: "2024-01-01"
                                LocalDate ld = LocalDate.parse(str, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
                                ZoneId zone = ZoneId.systemDefault();
                                return java.util.Date.from(ld.atStartOfDay(zone).toInstant());
                            } catch (Exception e3) {
                                try {
                                    // 常见格式: "2024-01-01 00:00:00"
                                    java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                                    LocalDateTime ldt = LocalDateTime.parse(str, formatter);
                                    ZoneId zone = ZoneId.systemDefault();
                                    return java.util.Date.from(ldt.atZone(zone).toInstant());
                                } catch (Exception e4) {
                                    try {
                                        // 时间戳字符串: "1234567890"
                                        long timestamp = Long.parseLong(str.trim());
                                        // The number is read as milliseconds since the epoch, the
                                        // unit java.util.Date uses.
                                        return new java.util.Date(timestamp);
                                    } catch (Exception e5) {
                                        // 无法解析，返回 null
                                        return null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // 支持从 java.util.Date 转换（可能是不同的子类）
            if (value instanceof java.util.Date) {
                return value;
            }
            // 支持从 Long/Number 转换（时间戳）
            if (value instanceof Number) {
                // Numbers are taken as millisecond timestamps, so 1000 means one second after the
                // epoch.
                long timestamp = ((Number) value).longValue();
                return new java.util.Date(timestamp);
            }
            // 支持从 LocalDateTime 转换
            if (value instanceof LocalDateTime) {
                LocalDateTime ldt = (LocalDateTime) value;
                ZoneId zone = ZoneId.systemDefault();
                return java.util.Date.from(ldt.atZone(zone).toInstant());
            }
            // 支持从 LocalDate 转换
            if (value instanceof LocalDate) {
                LocalDate ld = (LocalDate) value;
                ZoneId zone = ZoneId.systemDefault();
                return java.util.Date.from(ld.atStartOfDay(zone).toInstant());
            }
            // 支持从 Instant 转换
            if (value instanceof Instant) {
                Instant instant = (Instant) value;
                return java.util.Date.from(instant);
            }
        }

        // java.time.LocalDate 转换
        if (targetType == LocalDate.class) {
            if (value instanceof java.util.Date) {
                java.util.Date date = (java.util.Date) value;
                ZoneId zone = ZoneId.systemDefault();
                // Uses the system default zone, so the same Date can give different calendar days
                // on machines set to different zones.
                return date.toInstant().atZone(zone).toLocalDate();
            }
        }

        // java.time.LocalDateTime 转换
        if (targetType == LocalDateTime.class) {
            if (value instanceof java.util.Date) {
                java.util.Date date = (java.util.Date) value;
                ZoneId zone = ZoneId.systemDefault();
                return date.toInstant().atZone(zone).toLocalDateTime();
            }
        }

        // 处理 LocalDate/LocalDateTime 从字符串转换
        if (value instanceof String) {
            // This is reached for strings not handled above. Only LocalDate and LocalDateTime
            // targets are parsed, with the strict ISO forms, so a date-time with a space instead
            // of T does not parse as a LocalDateTime.
            String str = (String) value;
            if (str.isEmpty()) {
                // 空字符串返回 null
            } else {
                try {
                    if (targetType == LocalDate.class) {
                        return LocalDate.parse(str, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
                    }
                    if (targetType == LocalDateTime.class) {
                        return LocalDateTime.parse(str, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                    }
                } catch (Exception e) {
                    // parsing failed
                }
            }
        }

        // 枚举类型转换
        if (targetType.isEnum() && value instanceof String) {
            String enumName = (String) value;
            if (enumName.isEmpty()) {
                // 空字符串返回 null
            } else {
                try {
                    // Enum.valueOf matches the constant name exactly, case included, and a name
                    // that fails to match leaves the result null.
                    return Enum.valueOf((Class<? extends Enum>) targetType, enumName);
                } catch (IllegalArgumentException e) {
                    // parsing failed
                }
            }
        }

        // List/Collection 类型转换
        if (java.util.List.class.isAssignableFrom(targetType) && value instanceof java.util.List) {
            // When both target and value are lists, or both are maps, the value is returned
            // unchanged, with no conversion of its elements.
            return value;
        }
        if (Map.class.isAssignableFrom(targetType) && value instanceof Map) {
            return value;
        }

        // 数组类型转换（如果 value 是 Collection）
        if (targetType.isArray() && value instanceof java.util.Collection) {
            // Each element is converted recursively to the component type; for example, a list of
            // "1" and "2" becomes an int array of 1 and 2. An element that cannot be converted
            // becomes null, which Array.set rejects with IllegalArgumentException for a primitive
            // component type.
            java.util.Collection<?> collection = (java.util.Collection<?>) value;
            Class<?> componentType = targetType.getComponentType();
            Object array = java.lang.reflect.Array.newInstance(componentType, collection.size());
            int i = 0;
            for (Object item : collection) {
                Object convertedItem = convertValue(item, componentType);
                java.lang.reflect.Array.set(array, i++, convertedItem);
            }
            return array;
        }

        // 如果无法转换，返回 null（让调用者处理）
        return null;
    }

    /**
     * Points a nested value back at this object: a collection gets this object as owner at the
     * property's index and as parent, and an entity gets it as parent. Other values, and null, are
     * left untouched.
     */
    private void attachOwnerIfCollection(DependencyProperty property, Object value) {
        if (property instanceof CollectionProperty && value instanceof DependencyObjectCollection) {
            DependencyObjectCollection collection = (DependencyObjectCollection) value;
            collection.setOwner(this, property.getIndexAtOwner());
            collection.setParent(this);
        } else if (property instanceof ComplexProperty && value instanceof DependencyObject) {
            ((DependencyObject) value).setParent(this);
        }
    }

    /**
     * A collection with no owner, or one already owned by this object at the same index, passes.
     */
    private void validateCollectionOwnership(DependencyProperty property, DependencyObjectCollection collection) {
        Integer existingIndex = collection.getOwnerPropertyIndex();
        DependencyObject existingOwner = collection.getOwner();
        int targetIndex = property.getIndexAtOwner();
        if (existingOwner != null && existingOwner != this) {
            throw new IllegalArgumentException("集合已绑定其他实体");
        }
        if (existingOwner == this && existingIndex != null && existingIndex != targetIndex) {
            throw new IllegalArgumentException("集合已绑定其他属性");
        }
    }
    
    /**
     * 重置所有脏数据标记
     * 包括递归清理子 DependencyObject 和集合的脏数据。
     */
    public void resetNestedDirty() {
        // Does nothing on an instance whose initialize has not run.
        if (this.valuesStore == null || this.dependencyObjectType == null) return;
        
        // Only the direct values are visited, and checkAndReset does not call resetNestedDirty on
        // the nested entities or collection items it clears.
        for (Object val : valuesStore) {
            checkAndReset(val);
        }
    }
    
    private void checkAndReset(Object val) {
        if (val instanceof DependencyObject) {
            DependencyObject child = (DependencyObject) val;
            if (child.isDirty()) {
                child.setDirty(false);
            }
        } else if (val instanceof DependencyObjectCollection) {
            DependencyObjectCollection collection = (DependencyObjectCollection) val;
            // Clears the collection's own flag first, then each item's flag.
            collection.resetDirty();
            for (DependencyObject item : collection) {
                if (item != null && item.isDirty()) {
                    item.setDirty(false);
                }
            }
        } else if (val instanceof DataEntityList) {
            ((DataEntityList<?>) val).resetDirty();
        }
    }
    
    /**
     * 记录旧值（用于状态管理）
     * 
     * @param propertyIndex 属性索引
     * @param oldValue 旧值
     */
    public void recordOldValue(int propertyIndex, Object oldValue) {
        // Writes to the same index-keyed old-value store that setValue uses.
        getStateManagerInternal().setOldValue(propertyIndex, oldValue);
    }
    
    /**
     * 检查是否有旧值记录
     * 
     * @param propertyIndex 属性索引
     * @return 如果有旧值记录返回 true
     */
    public boolean hasOldValue(int propertyIndex) {
        return getStateManagerInternal().hasOldValue(propertyIndex);
    }


    
    /**
     * 应用默认值到所有属性
     */
    private void applyDefaultValues() {
        int count = dependencyObjectType.getAllProperties().size();
        for (int i = 0; i < count; i++) {
            DependencyProperty property = dependencyObjectType.getPropertyAt(i);
            Object def = property.resolveDefaultValue();
            if (def != null) {
                valuesStore[i] = def;
                attachOwnerIfCollection(property, valuesStore[i]);
            } else if (property instanceof ComplexProperty) {
                // Complex and collection slots without a default get a new instance per object, so
                // no two entities share a nested value created here.
                valuesStore[i] = materializeIfNeeded(property);
                attachOwnerIfCollection(property, valuesStore[i]);
            } else if (property instanceof CollectionProperty) {
                valuesStore[i] = materializeIfNeeded(property);
                attachOwnerIfCollection(property, valuesStore[i]);
            }
        }
    }

    // ==================== Attached Properties 支持 ====================

    /**
     * 获取附加属性值
     * 
     * @param property 附加属性
     * @param <T> 值类型
     * @return 属性值，如果未设置则返回默认值
     */
    @SuppressWarnings("unchecked")
    public <T> T getAttachedValue(AttachedProperty<T> property) {
        // containsKey separates an explicit null from an unset value, so a stored null is returned
        // as null instead of the default.
        if (attachedValues != null && attachedValues.containsKey(property)) {
            return (T) attachedValues.get(property);
        }
        return property.getDefaultValue();
    }

    /**
     * 设置附加属性值
     * 
     * @param property 附加属性
     * @param value 值
     * @param <T> 值类型
     */
    public <T> void setAttachedValue(AttachedProperty<T> property, T value) {
        if (attachedValues == null) {
            // The map is created only on first write, so objects without attached values hold no
            // map; it is a plain HashMap.
            attachedValues = new java.util.HashMap<>();
        }
        attachedValues.put(property, value);
    }

    /**
     * The copy holds its own values array, so setting a property on one leaves the other as it
     * was. Nested entities and collections in it are shared, not copied.
     */
    @Override
    public DependencyObject clone() {
        DependencyObject clone = (DependencyObject) super.clone();
        clone.valuesStore = valuesStore == null ? null : valuesStore.clone();
        clone.attachedValues = attachedValues == null ? null : new java.util.HashMap<>(attachedValues);
        return clone;
    }

    @Override
    public String toString() {
        // 尝试使用默认属性（标题属性）的值
        SimpleProperty displayProperty = dependencyObjectType.getDefaultProperty().orElse(null);
        // With a default property, its value is shown, or an empty string when that value is null;
        // reading it through getValue can store the resolved default into an empty slot.
        if (displayProperty != null) {
            Object value = getValue(displayProperty);
            return value == null ? "" : Objects.toString(value);
        }
        // Without a default property, the type's name is shown instead of any value.
        return dependencyObjectType.getName();
    }
}
