/*
 * Models a runtime entity type as an ordered, named list of property definitions. Simple, complex,
 * collection and reference properties are registered through overloads that all end in
 * registerProperty. Each property is bound to this type with an index equal to its position in the
 * list. Each addition or in-place replacement raises a version counter and, unless a batch is
 * open, sends the new version and property count to live instances and then to external listeners.
 * A subtype copies a base type's properties when the base is registered and subscribes to the
 * base's listeners, so later additions to the base reach it. Instances are built reflectively from
 * the configured object class, and a clone rebuilds the property set and base links on a fresh
 * type.
 */
package com.drarenor.aiready.smartcompute.torridity.metadata;

import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObject;
import com.drarenor.aiready.smartcompute.torridity.util.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * 依赖对象类型，元数据基线
 */
public class DependencyObjectType implements DataEntityType, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Each constructor registers a property under this name first, so it sits at index 0 with a
     * random UUID string as default; copying from a base type and cloning skip it because the
     * target already has its own.
     */
    public static final String PRIMARY_KEY_NAME = "_$_id";

    private final String name;
    private final Class<? extends DependencyObject> objectType;
    /**
     * Master list in index order; the three typed collections below hold the same property objects
     * grouped by kind, and addProperty and replaceProperty keep them in step.
     */
    private final NamedPropertyCollection<DependencyProperty> properties = new NamedPropertyCollection<DependencyProperty>();
    /**
     * Checked with contains, and this class does not override equals, so the same base object is
     * linked only once.
     */
    private final List<DependencyObjectType> baseTypes = new ArrayList<>();
    /**
     * Created lazily by the ensure helpers, so these stay null until the first property of that
     * kind is added or the matching getter is called.
     */
    private NamedPropertyCollection<SimpleProperty> simpleProperties;
    private NamedPropertyCollection<ComplexProperty> complexProperties;
    private NamedPropertyCollection<CollectionProperty> collectionProperties;
    /**
     * Only set through setPrimaryKey; the id property the constructor generates is not assigned
     * here.
     */
    private SimpleProperty primaryKey;
    private SimpleProperty defaultProperty;
    private String alias;
    private String entityType;

    /**元数据使用 */
    private String primaryKeyName;
    private String displayName;
    private String domain;
    private String level;
    private String entityDomain;
    /**
     * The setters store the given list itself and the getters return the live list, so callers can
     * change these lists in place; clone gives the copy its own lists.
     */
    private List<String> pkList = new ArrayList<>();
    private List<String> bkList = new ArrayList<>();

    /**
     * 类型结构版本号：当类型结构发生变化时自增。
     */
    private int version = 0;

    /**
     * 弱引用保存活跃实例，键为实例，便于在类型结构调整时通知。
     */
    private transient WeakHashMap<DependencyObject, Boolean> liveInstances;

    /**
     * 结构批量更新计数，非 0 时抑制中间通知，结束后统一通知一次。
     */
    private transient int structureUpdateDepth = 0;

    /**
     * Holds subscribers, including the method references that subtypes and clones add on their
     * base types; the synchronized wrapper guards add and remove, and notification copies the list
     * under its lock before iterating.
     */
    @JsonIgnore
    private transient List<StructureChangeListener> structureChangeListeners = Collections.synchronizedList(new ArrayList<>());

    public DependencyObjectType(String name) {
        this(name, DependencyObject.class);
    }

    /**
     * Registering the id property here runs the full add path, so version is already 1 when
     * construction ends; the listener list exists by then because field initializers run before
     * the constructor body.
     */
    public DependencyObjectType(String name, Class<? extends DependencyObject> objectType) {
        ValidationUtils.notBlank(name, "type name is required");
        ValidationUtils.notNull(objectType, "objectType is required");
        this.name = name;
        this.objectType = objectType;
        // This resolves to the overload with a trailing boolean serializable, so the id property
        // is writable and serializable.
        registerSimpleProperty(PRIMARY_KEY_NAME, String.class, (DefaultValueProvider) () -> UUID.randomUUID().toString(), false, true);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        // Falls back to the type name when no alias was set, so callers get a non-null label
        // whenever the name is set, which the constructor requires.
        return alias != null ? alias : name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getEntityDomain() {
        return entityDomain;
    }

    public void setEntityDomain(String entityDomain) {
        this.entityDomain = entityDomain;
    }

    public List<String> getPkList() {
        return pkList;
    }

    public void setPkList(List<String> pkList) {
        this.pkList = pkList;
    }

    public List<String> getBkList() {
        return bkList;
    }

    public void setBkList(List<String> bkList) {
        this.bkList = bkList;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Shared by the simple overloads: a null alias or null serializable leaves the property's own
     * setting untouched, then registerProperty decides whether the name is added, ignored,
     * replaced or rejected.
     */
    private void registerSimpleProperty(String propName, Class<?> propertyType, Object defaultValue, boolean readOnly,
                                        String alias, Boolean serializable) {
        ValidationUtils.notBlank(propName, "property name is required");
        ValidationUtils.notNull(propertyType, "property type is required");
        SimpleProperty property = new SimpleProperty(propName, propertyType, readOnly, defaultValue);
        if (alias != null) {
            property.setAlias(alias);
        }
        if (serializable != null) {
            property.setSerializable(serializable);
        }
        registerProperty(property);
    }

    public void registerSimpleProperty(String propName, Class<?> propertyType, Object defaultValue, boolean readOnly,
                                       String alias) {
        registerSimpleProperty(propName, propertyType, defaultValue, readOnly, alias, null);
    }

    public void registerSimpleProperty(String propName, Class<?> propertyType, Object defaultValue, boolean readOnly) {
        registerSimpleProperty(propName, propertyType, defaultValue, readOnly, null, null);
    }

    public void registerSimpleProperty(String propName, Class<?> propertyType, Object defaultValue, boolean readOnly,
                                       boolean serializable) {
        registerSimpleProperty(propName, propertyType, defaultValue, readOnly, null, serializable);
    }

    /**
     * The cast sends the provider to the Object overload, where it is stored as the default value
     * like any other object.
     */
    public void registerSimpleProperty(String propName, Class<?> propertyType, DefaultValueProvider provider, boolean readOnly) {
        registerSimpleProperty(propName, propertyType, (Object) provider, readOnly);
    }

    public void registerReferenceProperty(String propName, Class<?> propertyType, DefaultValueProvider provider, boolean readOnly,
                                          String referenceTo) {
        registerReferenceProperty(propName, propertyType, (Object) provider, readOnly, referenceTo);
    }

    /**
     * Unlike the simple and complex paths, alias is applied here even when it is null.
     */
    public void registerReferenceProperty(String propName, Class<?> propertyType, Object defaultValue, boolean readOnly,
                                          String referenceTo, String alias) {
        ValidationUtils.notBlank(propName, "property name is required");
        ValidationUtils.notNull(propertyType, "property type is required");
        ReferenceProperty property = new ReferenceProperty(propName, propertyType, readOnly, defaultValue, referenceTo);
        property.setAlias(alias);
        registerProperty(property);
    }

    public void registerReferenceProperty(String propName, Class<?> propertyType, Object defaultValue, boolean readOnly,
                                          String referenceTo) {
        registerReferenceProperty(propName, propertyType, defaultValue, readOnly, referenceTo, null);
    }

    /**
     * The script provider is only stored as the default value through the four-argument overload;
     * nothing is run at registration.
     */
    public void registerSimplePropertyWithScriptDefault(String propName, Class<?> propertyType, String engineName,
                                                        String script, Map<String, Object> bindings,
                                                        boolean readOnly) {
        registerSimpleProperty(propName, propertyType,
                new ScriptDefaultProvider(engineName, script, bindings), readOnly);
    }

    /**
     * Only complex and collection properties are rebuilt with the new type; a missing name or a
     * property of another kind leaves the type and its version unchanged. The rebuilt property
     * keeps name, read-only flag, alias and serializable flag, and a complex one also keeps its
     * default value.
     */
    public void replacePropertyType(String propName, DependencyObjectType newType) {
        DependencyProperty prop = properties.tryGet(propName).orElse(null);
        if (prop == null) {
            return;
        }
        DependencyProperty newProp = null;
        if (prop instanceof ComplexProperty cp) {
            newProp = new ComplexProperty(cp.getName(), newType, cp.isReadOnly(), cp.getDefaultValue());
            newProp.setAlias(cp.getAlias());
            newProp.setSerializable(cp.isSerializable());
        } else if (prop instanceof CollectionProperty cp) {
            newProp = new CollectionProperty(cp.getName(), newType, cp.getCollectionType(), cp.isReadOnly());
            newProp.setAlias(cp.getAlias());
            newProp.setSerializable(cp.isSerializable());
        }
        if (newProp != null) {
            replaceProperty(prop, newProp);
        }
    }

    /**
     * Builds a separate type that gets its own id property from the constructor, then copies
     * metadata, property definitions and base links onto it.
     */
    @Override
    public DependencyObjectType clone() {
        DependencyObjectType clone = new DependencyObjectType(name, objectType);
        clone.setAlias(alias);
        clone.setEntityType(entityType);
        clone.setPrimaryKeyName(primaryKeyName);
        clone.setDisplayName(displayName);
        clone.setDomain(domain);
        clone.setLevel(level);
        clone.setEntityDomain(entityDomain);
        // Copies are made so the clone and the original can change their key lists independently.
        clone.setPkList(new ArrayList<>(pkList));
        clone.setBkList(new ArrayList<>(bkList));

        // Inherited properties are already part of properties, so they are copied here in index
        // order; because both types hold the id at index 0, each copy lands at the index it had in
        // the original. Each add raises the clone's version, so the clone's version counts these
        // additions, not the original's.
        for (DependencyProperty prop : properties) {
            if (PRIMARY_KEY_NAME.equals(prop.getName())) {
                continue;
            }
            clone.addProperty(prop.cloneFor(clone));
        }

        // The inherited properties were copied above, so only the link to each base is made here.
        for (DependencyObjectType base : baseTypes) {
            clone.baseTypes.add(base);
            // Subscribing makes later additions to the base reach the clone through
            // onBaseTypeChanged, just as registerBaseType does for the original.
            base.addStructureChangeListener(clone::onBaseTypeChanged);
        }

        // Key and default property are looked up by name among the clone's own copies; a name that
        // is not found leaves the clone's field null.
        if (primaryKey != null) {
            clone.setPrimaryKey((SimpleProperty) clone.properties.tryGet(primaryKey.getName()).orElse(null));
        }
        if (defaultProperty != null) {
            clone.setDefaultProperty((SimpleProperty) clone.properties.tryGet(defaultProperty.getName()).orElse(null));
        }
        return clone;
    }

    /**
     * Swaps a definition while keeping its slot: the old one leaves its typed collection and the
     * main list, and the new one is attached and inserted at the old index. If the old name is not
     * in the main list, only the typed removal happens and the version stays as it was.
     */
    private void replaceProperty(DependencyProperty oldProp, DependencyProperty newProp) {
        // Read before removal, because the stored index is the slot that instances use for this
        // property's value.
        int index = oldProp.getIndexAtOwner();
        // remove from typed collections
        if (oldProp instanceof SimpleProperty) {
            if (simpleProperties != null) {
                simpleProperties.remove(oldProp.getName());
            }
        } else if (oldProp instanceof ComplexProperty) {
            if (complexProperties != null) {
                complexProperties.remove(oldProp.getName());
            }
        } else if (oldProp instanceof CollectionProperty) {
            if (collectionProperties != null) {
                collectionProperties.remove(oldProp.getName());
            }
        }
        // remove from main list
        if (properties.contains(oldProp.getName())) {
            properties.remove(oldProp.getName());
            // The new property takes the old one's index and place, so every other property keeps
            // its index and instances keep their value slots.
            newProp.attachOwner(this, index);
            properties.add(index, newProp);
            // re-add to typed collection
            if (newProp instanceof SimpleProperty sp) {
                ensureSimpleCollection().add(sp);
            } else if (newProp instanceof ComplexProperty cp) {
                ensureComplexCollection().add(cp);
            } else if (newProp instanceof CollectionProperty cp) {
                ensureCollectionCollection().add(cp);
            }
            // One replacement counts as one structural change, for example version 5 becomes 6
            // while the property count that instances receive stays the same.
            version++;
            if (structureUpdateDepth == 0) {
                notifyInstancesOnStructuralChange();
            }
        }
    }

    /**
     * Settles what a repeated name means: an identical definition is a no-op, a property of
     * exactly the same class replaces the old one in place, and any other class throws
     * IllegalStateException, so a simple property cannot become a complex one under the same name.
     */
    private void registerProperty(DependencyProperty property) {
        if (properties.contains(property.getName())) {
            // Alias and default value are not compared, so registering again with only a new alias
            // or a new default changes nothing.
            DependencyProperty existing = properties.tryGet(property.getName()).orElse(null);
            // 如果定义完全一致，忽略（幂等）
            if (isSameDefinition(existing, property)) {
                return;
            }
            // 如果是同类型属性（例如都是 SimpleProperty），尝试替换（Updateable）
            if (existing.getClass().equals(property.getClass())) {
                // Compares exact runtime classes, not assignability, so a subclass of the existing
                // property's class does not count as the same kind.
                replaceProperty(existing, property);
                return;
            }
            throw new IllegalStateException("Property " + property.getName() + " already exists with incompatible type: " + existing.getClass().getSimpleName());
        }
        addProperty(property);
    }

    /**
     * Read-only and serializable flags must match first; then the kind-specific type must match,
     * with property classes compared by equals, complex and item types by identity and the
     * collection class by identity. Two different kinds give false.
     */
    private boolean isSameDefinition(DependencyProperty p1, DependencyProperty p2) {
        if (p1.isReadOnly() != p2.isReadOnly()) {
            return false;
        }
        if (p1.isSerializable() != p2.isSerializable()) {
            return false;
        }
        // 我们只比较核心定义，不比较 alias（因为 alias 只是显示）
        // 但 type 必须一致
        if (p1 instanceof SimpleProperty sp1 && p2 instanceof SimpleProperty sp2) {
            return sp1.getPropertyType().equals(sp2.getPropertyType());
        }
        if (p1 instanceof ComplexProperty cp1 && p2 instanceof ComplexProperty cp2) {
            return cp1.getComplexType() == cp2.getComplexType();
        }
        if (p1 instanceof CollectionProperty cp1 && p2 instanceof CollectionProperty cp2) {
            return cp1.getItemType() == cp2.getItemType() && cp1.getCollectionType() == cp2.getCollectionType();
        }
        if (p1 instanceof ReferenceProperty rp1 && p2 instanceof ReferenceProperty rp2) {
            return rp1.getPropertyType().equals(rp2.getPropertyType()) && Objects.equals(rp1.getReferenceTo(), rp2.getReferenceTo());
        }
        return false;
    }

    /**
     * Same pattern as the simple path: a null alias or serializable keeps the property's own
     * setting, then registerProperty handles a repeated name.
     */
    private void registerComplexProperty(String propName, DependencyObjectType complexType, boolean readOnly,
                                         Object defaultValue, String alias, Boolean serializable) {
        ValidationUtils.notBlank(propName, "property name is required");
        ValidationUtils.notNull(complexType, "complex type is required");
        ComplexProperty property = new ComplexProperty(propName, complexType, readOnly, defaultValue);
        if (alias != null) {
            property.setAlias(alias);
        }
        if (serializable != null) {
            property.setSerializable(serializable);
        }
        registerProperty(property);
    }

    public void registerComplexProperty(String propName, DependencyObjectType complexType, boolean readOnly,
                                        String alias, Object defaultValue) {
        registerComplexProperty(propName, complexType, readOnly, defaultValue, alias, null);
    }

    public void registerComplexProperty(String propName, DependencyObjectType complexType, boolean readOnly,
                                        String alias) {
        registerComplexProperty(propName, complexType, readOnly, null, alias, null);
    }

    public void registerComplexProperty(String propName, DependencyObjectType complexType, boolean readOnly, boolean serializable) {
        registerComplexProperty(propName, complexType, readOnly, null, null, serializable);
    }

    public void registerComplexProperty(String propName, DependencyObjectType complexType, boolean readOnly) {
        registerComplexProperty(propName, complexType, readOnly, null, null, null);
    }

    public void registerComplexProperty(String propName, DependencyObjectType complexType, boolean readOnly,
                                        Object defaultValue) {
        registerComplexProperty(propName, complexType, readOnly, defaultValue, null, null);
    }

    private void registerCollectionProperty(String propName, DependencyObjectType itemType, Class<?> collectionType,
                                            boolean readOnly, String alias, Boolean serializable) {
        ValidationUtils.notBlank(propName, "property name is required");
        ValidationUtils.notNull(itemType, "item type is required");
        // A null collection type falls back to List, so registering a collection with null gives a
        // List-backed property.
        Class<?> resolvedCollectionType = collectionType != null ? collectionType : List.class;
        CollectionProperty property = new CollectionProperty(propName, itemType, resolvedCollectionType, readOnly);
        if (alias != null) {
            property.setAlias(alias);
        }
        if (serializable != null) {
            property.setSerializable(serializable);
        }
        registerProperty(property);
    }

    public void registerCollectionProperty(String propName, DependencyObjectType itemType, Class<?> collectionType,
                                           boolean readOnly, boolean serializable) {
        registerCollectionProperty(propName, itemType, collectionType, readOnly, null, serializable);
    }

    public void registerCollectionProperty(String propName, DependencyObjectType itemType, Class<?> collectionType, boolean readOnly, String alias) {
        registerCollectionProperty(propName, itemType, collectionType, readOnly, alias, null);
    }

    public void registerCollectionProperty(String propName, DependencyObjectType itemType, Class<?> collectionType, boolean readOnly) {
        registerCollectionProperty(propName, itemType, collectionType, readOnly, null, null);
    }

    /**
     * Stores the reference as given, with no lookup in this type's properties; clone later
     * resolves it by name.
     */
    public void setPrimaryKey(SimpleProperty property) {
        this.primaryKey = property;
    }

    public void setDefaultProperty(SimpleProperty property) {
        this.defaultProperty = property;
    }

    /**
     * 注册父类型，继承父类型的属性。
     * 当父类型结构变化时，子类型补充父类型中新增的属性。
     */
    public void registerBaseType(DependencyObjectType baseType) {
        // Copies each base property except the id as a new definition bound to this type and
        // appended after the existing ones, then subscribes for later additions. If a copied name
        // already exists here, addProperty throws after the base has been recorded in baseTypes.
        // Unless the caller opened a batch, each copy raises the version and notifies on its own.
        ValidationUtils.notNull(baseType, "baseType is required");
        if (baseTypes.contains(baseType)) {
            return;
        }
        baseTypes.add(baseType);
        // 初次全量复制属性
        for (DependencyProperty property : baseType.properties) {
            if (PRIMARY_KEY_NAME.equals(property.getName())) {
                continue;
            }
            addProperty(property.cloneFor(this));
        }
        // 监听父类型结构变化
        baseType.addStructureChangeListener(this::onBaseTypeChanged);
    }

    /**
     * 父类型结构变化监听回调。
     */
    private void onBaseTypeChanged(DependencyObjectType baseType, int newVersion) {
        // The batch turns all additions from one base change into a single notification at the
        // end. endStructureUpdate notifies even when nothing was added, so the change still
        // reaches this type's listeners, such as its own subtypes and clones.
        beginStructureUpdate();
        try {
            for (DependencyProperty property : baseType.properties) {
                // Only names missing here are added: a property that the base replaced, or that
                // shares a name with one here, keeps this type's copy, and nothing is removed.
                if (PRIMARY_KEY_NAME.equals(property.getName()) || properties.contains(property.getName())) {
                    continue;
                }
                addProperty(property.cloneFor(this));
            }
        } finally {
            endStructureUpdate();
        }
    }

    /**
     * 判断候选类型是否是当前类型的子类型（或相同类型）。
     */
    public boolean isAssignableFrom(DependencyObjectType candidate) {
        // Walks up the candidate's bases depth first. For C with base B and B with base A,
        // A.isAssignableFrom(C) checks C, then B, then A and returns true, while
        // C.isAssignableFrom(A) returns false.
        if (candidate == null) {
            return false;
        }
        if (candidate == this) {
            return true;
        }
        for (DependencyObjectType baseType : candidate.baseTypes) {
            if (isAssignableFrom(baseType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a property at the next index; with the id plus four properties present, a new one
     * gets index 5. Adding the identical instance again is a no-op, while a different object with
     * the same name throws.
     */
    private void addProperty(DependencyProperty property) {
        if (properties.contains(property.getName())) {
            if (properties.tryGet(property.getName()).orElse(null) == property) {
                return;
            }
            throw new IllegalStateException("property already exists: " + property.getName());
        }
        // The index is taken from the size before the insert, so it equals the position where the
        // property lands.
        property.attachOwner(this, properties.size());
        properties.add(property);

        if (property instanceof SimpleProperty sp) {
            ensureSimpleCollection().add(sp);
        } else if (property instanceof ComplexProperty cp) {
            ensureComplexCollection().add(cp);
        } else if (property instanceof CollectionProperty cp) {
            ensureCollectionCollection().add(cp);
        }

        // 结构发生变化：自增版本号；默认即时广播，批量更新期间抑制
        version++;
        // Inside a batch the version still rises once per property, but instances and listeners
        // only see the final version when the batch closes.
        if (structureUpdateDepth == 0) {
            notifyInstancesOnStructuralChange();
        }
    }

    /**
     * Creating the collection on demand means the public getters never return null and always
     * return the live collection.
     */
    private NamedPropertyCollection<SimpleProperty> ensureSimpleCollection() {
        if (simpleProperties == null) {
            simpleProperties = new NamedPropertyCollection<SimpleProperty>();
        }
        return simpleProperties;
    }

    private NamedPropertyCollection<ComplexProperty> ensureComplexCollection() {
        if (complexProperties == null) {
            complexProperties = new NamedPropertyCollection<ComplexProperty>();
        }
        return complexProperties;
    }

    private NamedPropertyCollection<CollectionProperty> ensureCollectionCollection() {
        if (collectionProperties == null) {
            collectionProperties = new NamedPropertyCollection<CollectionProperty>();
        }
        return collectionProperties;
    }

    @Override
    public NamedPropertyCollection<SimpleProperty> getSimpleProperties() {
        return ensureSimpleCollection();
    }

    @Override
    public NamedPropertyCollection<ComplexProperty> getComplexProperties() {
        return ensureComplexCollection();
    }

    @Override
    public NamedPropertyCollection<CollectionProperty> getCollectionProperties() {
        return ensureCollectionCollection();
    }

    @Override
    public Optional<DependencyProperty> safeGetProperty(String propertyName) {
        return properties.tryGet(propertyName);
    }

    @Override
    public Optional<SimpleProperty> getPrimaryKey() {
        return Optional.ofNullable(primaryKey);
    }

    @Override
    public Optional<SimpleProperty> getDefaultProperty() {
        return Optional.ofNullable(defaultProperty);
    }

    /**
     * Prefers a public constructor that takes the type. Only when that constructor does not exist
     * does it call the no-argument constructor, then initialize, then register the instance for
     * structure notifications; this method does not register instances built the first way. Each
     * failure is rethrown as IllegalStateException with the class name.
     */
    @Override
    public Object createInstance() {
        try {
            return objectType.getConstructor(DependencyObjectType.class).newInstance(this);
        } catch (NoSuchMethodException e) {
            try {
                Object instance = objectType.getDeclaredConstructor().newInstance();
                if (!(instance instanceof DependencyObject)) {
                    throw new IllegalStateException("默认构造无法初始化类型实例: " + objectType.getName());
                }
                DependencyObject dependencyObject = (DependencyObject) instance;
                // The registration uses a weak key, so the instance can be garbage collected
                // without calling unregisterInstance.
                dependencyObject.initialize(this);
                // 注册实例用于版本通知（弱引用，自动回收）
                registerInstance(dependencyObject);
                return instance;
            } catch (Exception ex) {
                throw new IllegalStateException("无法创建实例: " + objectType.getName(), ex);
            }
        } catch (Exception e) {
            throw new IllegalStateException("无法创建实例: " + objectType.getName(), e);
        }
    }

    @Override
    public NamedPropertyCollection<DependencyProperty> getAllProperties() {
        return properties;
    }

    /**
     * The index matches the one given by attachOwner, and replacements reuse it, so a position
     * keeps pointing at the same property name.
     */
    @Override
    public DependencyProperty getPropertyAt(int index) {
        return properties.get(index);
    }

    @Override
    public int getPropertyCount() {
        return properties.size();
    }

    /**
     * 开启结构批量更新模式；可嵌套，必须与 {@link #endStructureUpdate()} 成对使用。
     */
    public void beginStructureUpdate() {
        // Nested calls only raise the depth; each begin needs a matching end, or notifications
        // stay suppressed.
        structureUpdateDepth++;
    }

    /**
     * 结束结构批量更新模式；当深度归零时统一通知一次实例版本变化。
     */
    public void endStructureUpdate() {
        // Extra calls at depth 0 are ignored instead of going negative, and only the call that
        // takes the depth from 1 to 0 notifies.
        if (structureUpdateDepth > 0) {
            structureUpdateDepth--;
            if (structureUpdateDepth == 0) {
                notifyInstancesOnStructuralChange();
            }
        }
    }

    /**
     * 注册实例以接收类型结构变化通知。
     */
    public synchronized void registerInstance(DependencyObject instance) {
        // Synchronized on the type; the map is created on first use, which also covers a
        // deserialized type whose transient map is null.
        if (instance == null) return;
        if (liveInstances == null) {
            liveInstances = new WeakHashMap<>();
        }
        liveInstances.put(instance, Boolean.TRUE);
    }

    /**
     * 注销实例。
     */
    public synchronized void unregisterInstance(DependencyObject instance) {
        if (liveInstances == null || instance == null) return;
        liveInstances.remove(instance);
    }

    /**
     * Instances are told first, with the current version and property count. External listeners,
     * including subtypes that copy new base properties, run afterwards while this type's lock is
     * still held.
     */
    private synchronized void notifyInstancesOnStructuralChange() {
        // 通知已创建实例（内部通道）
        if (liveInstances != null && !liveInstances.isEmpty()) {
            int newSize = getPropertyCount();
            for (DependencyObject obj : liveInstances.keySet()) {
                if (obj != null) {
                    obj.onTypeStructureChanged(version, newSize);
                }
            }
        }

        // 通知外部监听器（公开通道）
        notifyExternalListeners();
    }

    /**
     * 通知外部结构变化监听器（先复制监听器列表再逐个通知）。
     */
    private void notifyExternalListeners() {
        if (structureChangeListeners == null || structureChangeListeners.isEmpty()) {
            return;
        }

        List<StructureChangeListener> listeners;
        // Iterating a synchronized list needs its lock. Copying under the lock and calling outside
        // it lets a listener add or remove listeners during notification without a
        // ConcurrentModificationException.
        synchronized (structureChangeListeners) {
            listeners = new ArrayList<>(structureChangeListeners);
        }

        for (StructureChangeListener listener : listeners) {
            // An exception from one listener is dropped so the remaining listeners still run.
            try {
                if (listener != null) {
                    listener.onTypeChanged(this, version);
                }
            } catch (Exception ignored) {
                // 忽略单个监听器异常，不影响其他监听器
            }
        }
    }

    /**
     * Java deserialization does not run field initializers, so the transient listener list is
     * rebuilt empty here. Listeners registered before serialization are not restored.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The other transient fields need no rebuild: liveInstances is created by the first
        // registerInstance and the batch depth starts at 0.
        this.structureChangeListeners = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * 添加结构变化监听器。
     */
    public void addStructureChangeListener(StructureChangeListener listener) {
        // Null is ignored; adding the same listener twice makes it run twice per change.
        if (listener != null) {
            structureChangeListeners.add(listener);
        }
    }

    /**
     * 移除结构变化监听器。
     */
    public void removeStructureChangeListener(StructureChangeListener listener) {
        // List removal drops only the first equal entry. A method reference such as
        // clone::onBaseTypeChanged creates a new object each time it is evaluated, so removal
        // needs the very instance that was added.
        if (listener != null) {
            structureChangeListeners.remove(listener);
        }
    }

    /**
     * 类型结构变化监听器接口。
     * 当类型元数据发生变化时触发（如属性添加/替换）。
     */
    @FunctionalInterface
    public interface StructureChangeListener {
        /**
         * 类型结构变化回调。
         * @param type 发生变化的类型
         * @param newVersion 新的版本号
         */
        void onTypeChanged(DependencyObjectType type, int newVersion);
    }
}
