/*
 * Describes a property whose value is a collection, recording both the collection class and the
 * descriptor of its items; cloneFor rebuilds an equivalent property for another owner type.
 */
package com.drarenor.aiready.smartcompute.torridity.metadata;

public class CollectionProperty extends DependencyProperty {

    private final DependencyObjectType itemType;
    private final Class<?> collectionType;

    public CollectionProperty(String name, DependencyObjectType itemType, Class<?> collectionType, boolean readOnly) {
        // The collection class also serves as the base property's value type, and collection
        // properties always start with a null default.
        super(name, collectionType, readOnly, null);
        this.itemType = itemType;
        this.collectionType = collectionType;
    }

    @Override
    public DependencyProperty cloneFor(DependencyObjectType newOwner) {
        // 創建一個新的 CollectionProperty 實例
        // 注意：新的屬性類型應該與原始類型相同
        CollectionProperty cloned = new CollectionProperty(
            this.getName(), 
            this.itemType, 
            this.collectionType, 
            this.isReadOnly());

        copyAttributesTo(cloned);

        return cloned;
    }

    public DependencyObjectType getItemType() {
        return itemType;
    }

    public Class<?> getCollectionType() {
        return collectionType;
    }
}
