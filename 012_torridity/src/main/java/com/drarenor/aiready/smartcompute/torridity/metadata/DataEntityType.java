/*
 * Read-only contract for an entity type's metadata: properties grouped by kind or all together,
 * looked up by name or index, an optional primary key and default property, and instance creation.
 */
package com.drarenor.aiready.smartcompute.torridity.metadata;

import java.util.Optional;

public interface DataEntityType {

    String getName();

    NamedPropertyCollection<SimpleProperty> getSimpleProperties();
    NamedPropertyCollection<ComplexProperty> getComplexProperties();
    NamedPropertyCollection<CollectionProperty> getCollectionProperties();
    Optional<DependencyProperty> safeGetProperty(String name);
    NamedPropertyCollection<DependencyProperty> getAllProperties();

    DependencyProperty getPropertyAt(int index);
    int getPropertyCount();

    Optional<SimpleProperty> getPrimaryKey();
    Optional<SimpleProperty> getDefaultProperty();

    Object createInstance();
}
