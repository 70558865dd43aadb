package com.drarenor.aiready.smartcompute.torridity.metadata;

import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 依赖属性基类，提供属性的基本元数据（名称、类型、只读标志等）。
 *
 * <p>DependencyProperty 是一个抽象类，所有依赖属性类型必须继承它。它管理属性的元数据（名称、类型、所有者类型、默认值等），
 * 不包含实际的属性值。属性值的读写委托给 {@link DependencyObject}。</p>
 *
 * @see SimpleProperty
 * @see ReferenceProperty
 * @see DependencyObjectType
 * @see DependencyObject
 */
public abstract class DependencyProperty implements Serializable {
    /**
     * Property values are not kept here. Only metadata is stored, and reads and writes go through
     * DependencyObject.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Class<?> propertyType;
    private final boolean readOnly;
    /**
     * Owner stays null until attachOwner is called. Copies made by cloneFor also start with no
     * owner.
     */
    private DependencyObjectType owner;
    /**
     * This is -1 until attachOwner sets it, and it is always set together with owner.
     */
    private int indexAtOwner = -1;
    private final Object defaultValue;
    /**
     * copyAttributesTo copies this map with putAll, so the attribute value objects are shared
     * between a property and its copies.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    private boolean serializable = true;
    private String alias;
    private String displayName;
    private String propertyTypeEnum;
    private Integer size;
    private Integer scale;
    private String appId;
    private String tenantId;
    private String industryTag;
    private String entityAlias;

    /**
     * 创建一个新的依赖属性。
     *
     * @param name 属性名称（非空）
     * @param propertyType 属性值的类型
     * @param readOnly 是否为只读属性
     * @param defaultValue 默认值（可以是普通值或 DefaultValueProvider）
     *
     * @throws IllegalArgumentException 当 name 为空时
     */
    protected DependencyProperty(String name, Class<?> propertyType, boolean readOnly, Object defaultValue) {
        // A non-empty name is required because NamedPropertyCollection looks properties up by name
        // and getAlias falls back to it.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("property name is required");
        }
        this.name = name;
        this.propertyType = propertyType;
        this.readOnly = readOnly;
        this.defaultValue = defaultValue;
    }

    /**
     * This is package-private, so only this package can attach a property. Owner and index are
     * always replaced together.
     */
    void attachOwner(DependencyObjectType owner, int index) {
        this.owner = owner;
        this.indexAtOwner = index;
    }

    /**
     * 获取属性名称。
     *
     * @return 属性名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取属性值的类型。
     *
     * @return 属性类型
     */
    public Class<?> getPropertyType() {
        return propertyType;
    }

    /**
     * 判断是否为只读属性。
     *
     * @return 如果属性为只读返回 true，否则返回 false
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * 判断属性是否可序列化。
     *
     * @return 如果属性可序列化返回 true，否则返回 false
     */
    public boolean isSerializable() {
        return serializable;
    }

    /**
     * 设置属性是否可序列化。
     *
     * @param serializable 属性是否可序列化
     */
    public void setSerializable(boolean serializable) {
        this.serializable = serializable;
    }

    /**
     * 获取该属性所属的依赖对象类型。
     *
     * @return 所有者类型，如果未注册/附加则为 null
     */
    public DependencyObjectType getOwner() {
        return owner;
    }

    /**
     * 获取属性在所有者实体定义中的索引位置。
     *
     * @return 所有者索引，如果未注册/附加则为 -1
     */
    public int getIndexAtOwner() {
        return indexAtOwner;
    }

    /**
     * 获取属性的默认值。
     *
     * @return 默认值（可以是普通值或 DefaultValueProvider）
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * 解析默认值，如果是 Provider 则调用以获取实际值。
     *
     * @return 默认值（如果是 Provider 则调用以获取实际值）
     */
    public Object resolveDefaultValue() {
        // A provider is called again on every call, so each call may return a new object.
        // getDefaultValue returns the provider itself.
        if (defaultValue instanceof DefaultValueProvider) {
            return ((DefaultValueProvider) defaultValue).provide();
        }
        return defaultValue;
    }

    /**
     * When alias is unset, the name is used. Setting the alias to null brings back this fallback.
     */
    public String getAlias() { return alias != null ? alias : name; }
    public void setAlias(String alias) { this.alias = alias; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getPropertyTypeEnum() { return propertyTypeEnum; }
    public void setPropertyTypeEnum(String propertyTypeEnum) { this.propertyTypeEnum = propertyTypeEnum; }

    public Integer getSize() { return size; }
    public void setSize(Integer size) { this.size = size; }

    public Integer getScale() { return scale; }
    public void setScale(Integer scale) { this.scale = scale; }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }

    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }

    public String getIndustryTag() { return industryTag; }
    public void setIndustryTag(String industryTag) { this.industryTag = industryTag; }

    public String getEntityAlias() { return entityAlias; }
    public void setEntityAlias(String entityAlias) { this.entityAlias = entityAlias; }

    /**
     * 添加自定义属性元数据。
     *
     * @param key 属性键
     * @param value 属性值
     */
    public void addAttribute(String key, Object value) {
        // Null keys are ignored without error. Null values are stored, so hasAttribute can be true
        // while getAttribute returns null.
        if (key == null) return;
        attributes.put(key, value);
    }

    /**
     * 获取自定义属性。
     *
     * @param key 属性键
     * @return 属性值，如果不存在则返回 null
     */
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * 判断属性是否存在。
     *
     * @param key 属性键
     * @return 如果属性存在返回 true，否则返回 false
     */
    public boolean hasAttribute(String key) {
        return attributes.containsKey(key);
    }

    /**
     * 复制属性的元数据到另一个属性。
     *
     * @param other 目标属性
     */
    protected void copyAttributesTo(DependencyProperty other) {
        // Owner and indexAtOwner are not copied, so the target stays unattached. Attributes are
        // merged into the target's map, and keys already there are kept unless overwritten.
        other.serializable = this.serializable;
        other.alias = this.alias;
        other.attributes.putAll(this.attributes);
        other.displayName = this.displayName;
        other.propertyTypeEnum = this.propertyTypeEnum;
        other.size = this.size;
        other.scale = this.scale;
        other.appId = this.appId;
        other.tenantId = this.tenantId;
        other.industryTag = this.industryTag;
        other.entityAlias = this.entityAlias;
    }

    /**
     * 获取依赖属性值（委托给 DependencyObject.getValue）。
     *
     * @param obj 目标对象
     * @return 属性值
     */
    public Object getValue(DependencyObject obj) {
        return obj.getValue(this);
    }

    /**
     * 设置依赖属性值（委托给 DependencyObject.setValue）。
     *
     * @param obj 目标对象
     * @param value 要设置的值
     */
    public void setValue(DependencyObject obj, Object value) {
        obj.setValue(this, value);
    }

    /**
     * 克隆依赖属性并附加到新的所有者类型。
     * 子类必须实现此方法。
     *
     * @param newOwner 目标所有者
     * @return 克隆的属性
     */
    public abstract DependencyProperty cloneFor(DependencyObjectType newOwner);


}
