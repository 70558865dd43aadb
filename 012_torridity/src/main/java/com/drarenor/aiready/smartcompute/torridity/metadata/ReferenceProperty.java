/*
 * Describes a property whose value points at other entity types, either through a single target
 * name or through a list of definitions that each carry left/right field mappings. It reuses
 * SimpleProperty's construction and overrides only the reference check and cloning. cloneFor
 * copies the base metadata, then deep-copies the definitions and their mappings so the clone's
 * lists are separate from the original's. The nested classes are plain mutable holders that clone
 * themselves.
 */
package com.drarenor.aiready.smartcompute.torridity.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 引用属性，表示实体之间的关系。
 *
 * <p>ReferenceProperty 表示一个引用字段，指向另一个实体类型的实例。支持单一引用和多重引用。</p>
 *
 * <p>此类提供以下功能：
 * <ul>
 *   <li>单一引用（referenceTo）和多重引用（references）</li>
 *   <li>引用关系映射（refRelation）</li>
 *   <li>克隆支持</li>
 * </ul>
 * </p>
 *
 * @see DependencyProperty
 * @see SimpleProperty
 */
public class ReferenceProperty extends SimpleProperty {
    /**
     * Single target name; it can be null when only the definitions list is used.
     */
    private String referenceTo;
    /**
     * Stays null until setReferences is called, and the setter stores the given list itself rather
     * than a copy.
     */
    private List<ReferenceDefinition> references;

    /**
     * 创建一个新的引用属性。
     *
     * @param name 属性名称
     * @param propertyType 属性类型
     * @param isReadOnly 是否为只读属性
     * @param defaultValue 默认值
     * @param referenceTo 被引用的实体类型名称
     */
    public ReferenceProperty(String name, Class<?> propertyType, boolean isReadOnly, Object defaultValue, String referenceTo) {
        super(name, propertyType, isReadOnly, defaultValue);
        this.referenceTo = referenceTo;
    }

    /**
     * 获取被引用的实体类型名称。
     *
     * @return 实体类型名称
     */
    public String getReferenceTo() { return referenceTo; }

    /**
     * 设置被引用的实体类型名称。
     *
     * @param referenceTo 实体类型名称
     */
    public void setReferenceTo(String referenceTo) { this.referenceTo = referenceTo; }

    /**
     * 获取多重引用定义列表。
     *
     * @return 引用定义列表，如果没有多重引用则返回 null
     */
    public List<ReferenceDefinition> getReferences() { return references; }

    /**
     * 设置多重引用定义列表。
     *
     * @param references 引用定义列表
     */
    public void setReferences(List<ReferenceDefinition> references) { this.references = references; }

    @Override
    public boolean isReferenceProperty() {
        // True if either form is present: a non-null referenceTo, or a non-empty list. For
        // example, referenceTo = null with references = [] gives false.
        return referenceTo != null || (references != null && !references.isEmpty());
    }

    @Override
    public DependencyProperty cloneFor(DependencyObjectType newOwner) {
        // The constructor carries over name, type, read-only flag, default value and target, and
        // the default value object is shared rather than copied. copyAttributesTo then adds the
        // remaining metadata, such as alias and the attribute map.
        ReferenceProperty copy = new ReferenceProperty(getName(), getPropertyType(), isReadOnly(), getDefaultValue(), referenceTo);
        copyAttributesTo(copy);
        // A null list stays null on the copy. Otherwise each definition is cloned into a new list,
        // so editing the copy's definitions leaves this property unchanged.
        if (references != null) {
            List<ReferenceDefinition> refsCopy = new ArrayList<>();
            for (ReferenceDefinition def : references) {
                refsCopy.add(def.clone());
            }
            copy.setReferences(refsCopy);
        }
        return copy;
    }

    /**
     * 引用定义，用于多重引用关系的映射。
     */
    public static class ReferenceDefinition implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        private String referenceTo;
        private List<RefRelation> refRelation;

        /**
         * 获取被引用的实体类型名称。
         *
         * @return 实体类型名称
         */
        public String getReferenceTo() { return referenceTo; }

        /**
         * 设置被引用的实体类型名称。
         *
         * @param referenceTo 实体类型名称
         */
        public void setReferenceTo(String referenceTo) { this.referenceTo = referenceTo; }

        /**
         * 获取引用关系映射列表。
         *
         * @return 引用关系映射列表
         */
        public List<RefRelation> getRefRelation() { return refRelation; }

        /**
         * 设置引用关系映射列表。
         *
         * @param refRelation 引用关系映射列表
         */
        public void setRefRelation(List<RefRelation> refRelation) { this.refRelation = refRelation; }

        @Override
        public ReferenceDefinition clone() {
            try {
                // super.clone gives a shallow copy that would still share the refRelation list, so
                // that list is replaced below with cloned relations.
                ReferenceDefinition clone = (ReferenceDefinition) super.clone();
                if (refRelation != null) {
                    List<RefRelation> relsCopy = new ArrayList<>();
                    for (RefRelation rel : refRelation) {
                        relsCopy.add(rel.clone());
                    }
                    clone.setRefRelation(relsCopy);
                }
                return clone;
            } catch (CloneNotSupportedException e) {
                // Cannot occur, because the class implements Cloneable.
                throw new AssertionError();
            }
        }
    }

    /**
     * 引用关系映射，定义左右字段的对应关系。
     */
    public static class RefRelation implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        private String left;
        private String right;
        private String rightFieldType;

        /**
         * 获取左侧字段名称。
         *
         * @return 左侧字段名称
         */
        public String getLeft() { return left; }

        /**
         * 设置左侧字段名称。
         *
         * @param left 左侧字段名称
         */
        public void setLeft(String left) { this.left = left; }

        /**
         * 获取右侧字段名称。
         *
         * @return 右侧字段名称
         */
        public String getRight() { return right; }

        /**
         * 设置右侧字段名称。
         *
         * @param right 右侧字段名称
         */
        public void setRight(String right) { this.right = right; }

        /**
         * 获取右侧字段类型。
         *
         * @return 右侧字段类型
         */
        public String getRightFieldType() { return rightFieldType; }

        /**
         * 设置右侧字段类型。
         *
         * @param rightFieldType 右侧字段类型
         */
        public void setRightFieldType(String rightFieldType) { this.rightFieldType = rightFieldType; }

        @Override
        public RefRelation clone() {
            try {
                // A shallow copy is enough here because all three fields are Strings.
                return (RefRelation) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError();
            }
        }
    }
}
