package com.drarenor.aiready.smartcompute.torridity.metadata;

/**
 * 简单属性，表示基本类型数据。
 *
 * <p>SimpleProperty 表示基本数据类型属性，与 {@link ReferenceProperty}（表示引用关系）形成对比。</p>
 *
 * @see DependencyProperty
 * @see ReferenceProperty
 */
public class SimpleProperty extends DependencyProperty {
    /**
     * 创建一个新的简单属性。
     *
     * @param name 属性名称
     * @param propertyType 属性类型
     * @param isReadOnly 是否为只读属性
     * @param defaultValue 默认值
     */
    public SimpleProperty(String name, Class<?> propertyType, boolean isReadOnly, Object defaultValue) {
        super(name, propertyType, isReadOnly, defaultValue);
    }

    @Override
    public DependencyProperty cloneFor(DependencyObjectType newOwner) {
        // The copy has no owner and an index of -1 until attachOwner. The default value object is
        // shared with the source.
        SimpleProperty copy = new SimpleProperty(getName(), getPropertyType(), isReadOnly(), getDefaultValue());
        copyAttributesTo(copy);
        return copy;
    }

    /**
     * 表示是否为引用属性。
     *
     * @return SimpleProperty 始终返回 false
     */
    public boolean isReferenceProperty() {
        // ReferenceProperty overrides this to return true when a reference target is set.
        return false;
    }
}
