/*
 * Describes a property holding a nested object whose shape is given by another
 * DependencyObjectType; its base value type is fixed to Object, and the three-argument constructor
 * delegates with a null default.
 */
package com.drarenor.aiready.smartcompute.torridity.metadata;

public class ComplexProperty extends DependencyProperty {

    private final DependencyObjectType complexType;

    public ComplexProperty(String name, DependencyObjectType complexType, boolean readOnly, Object defaultValue) {
        super(name, Object.class, readOnly, defaultValue);
        this.complexType = complexType;
    }

    public ComplexProperty(String name, DependencyObjectType complexType, boolean readOnly) {
        this(name, complexType, readOnly, null);
    }

    @Override
    public DependencyProperty cloneFor(DependencyObjectType newOwner) {
        // 創建一個新的 ComplexProperty 實例
        // 注意：新的屬性類型應該與原始類型相同
        ComplexProperty cloned = new ComplexProperty(
            this.getName(), 
            this.complexType, 
            this.isReadOnly(), 
            this.getDefaultValue());

        copyAttributesTo(cloned);

        return cloned;
    }

    public DependencyObjectType getComplexType() {
        return complexType;
    }
}
