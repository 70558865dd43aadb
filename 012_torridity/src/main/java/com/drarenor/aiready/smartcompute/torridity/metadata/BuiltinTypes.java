/*
 * Builds two shared DependencyObjectType descriptors once, in a static initializer, and lets
 * callers add them to a TypeRegistry, each under its own name. The referring-entity type gets
 * three string properties, and the auditable type gets creator and modifier user and timestamp
 * pairs. All of them are registered with null defaults and a false final flag. Because the fields
 * are final statics, every registry receives the same descriptor instances.
 */
package com.drarenor.aiready.smartcompute.torridity.metadata;

import com.drarenor.aiready.smartcompute.torridity.dependency.AuditableEntity;
import com.drarenor.aiready.smartcompute.torridity.dependency.ReferToEntity;

import java.time.LocalDateTime;

public class BuiltinTypes {

    public static final DependencyObjectType REFER_TO_ENTITY;
    public static final DependencyObjectType AUDITABLE_ENTITY;

    static {
        // 定義 ReferToEntity
        REFER_TO_ENTITY = new DependencyObjectType("ReferToEntity", ReferToEntity.class);
        REFER_TO_ENTITY.registerSimpleProperty(ReferToEntity.PROP_RTK, String.class, null, false);
        REFER_TO_ENTITY.registerReferenceProperty(ReferToEntity.PROP_ROID, String.class, null, false, null, null); // referenceTo 為 null
        REFER_TO_ENTITY.registerSimpleProperty(ReferToEntity.PROP_CONDITION, String.class, null, false);

        // 定義 AuditableEntity
        AUDITABLE_ENTITY = new DependencyObjectType("AuditableEntity", AuditableEntity.class);
        AUDITABLE_ENTITY.registerSimpleProperty(AuditableEntity.PROP_CREATE_USER, String.class, null, false);
        AUDITABLE_ENTITY.registerSimpleProperty(AuditableEntity.PROP_CREATE_TIME, LocalDateTime.class, null, false);
        AUDITABLE_ENTITY.registerSimpleProperty(AuditableEntity.PROP_MODIFY_USER, String.class, null, false);
        AUDITABLE_ENTITY.registerSimpleProperty(AuditableEntity.PROP_MODIFY_TIME, LocalDateTime.class, null, false);
    }

    public static void registerTo(TypeRegistry registry) {
        // A null registry is silently ignored rather than raising an exception, so nothing is
        // registered.
        if(registry == null) return;
        registry.register(REFER_TO_ENTITY.getName(), REFER_TO_ENTITY);
        registry.register(AUDITABLE_ENTITY.getName(), AUDITABLE_ENTITY);
    }

    private BuiltinTypes() {}
}
