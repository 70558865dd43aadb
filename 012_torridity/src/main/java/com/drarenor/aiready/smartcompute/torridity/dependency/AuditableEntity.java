/*
 * Adds four audit values (creator, creation time, last modifier and last modification time) to a
 * metadata-driven entity. Each accessor reads or writes through the inherited name-based get and
 * set under a fixed property name. The type passed in must declare properties with these names, or
 * every accessor throws IllegalArgumentException from the name lookup.
 */
package com.drarenor.aiready.smartcompute.torridity.dependency;

import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyObjectType;

import java.time.LocalDateTime;

/**
 * AuditableEntity - 审计实体基类
 * <p>
 * 扩展 {@link DependencyObject}，增加创建/修改的审计字段。
 * </p>
 */
public class AuditableEntity extends DependencyObject {
    
    /**
     * These must match the property names declared on the type exactly, since get and set look
     * properties up by name.
     */
    public static final String PROP_CREATE_USER = "CreateUser";
    public static final String PROP_CREATE_TIME = "CreateTime";
    public static final String PROP_MODIFY_USER = "ModifyUser";
    public static final String PROP_MODIFY_TIME = "ModifyTime";
    
    public AuditableEntity(DependencyObjectType type) {
        super(type);
    }
    
    /**
     * 创建者
     */
    public String getCreateUser() {
        return (String) get(PROP_CREATE_USER);
    }
    
    public void setCreateUser(String user) {
        set(PROP_CREATE_USER, user);
    }
    
    /**
     * 创建时间
     */
    public LocalDateTime getCreateTime() {
        // A LocalDateTime property accepts a java.util.Date or an ISO local date-time string on
        // set and converts it, so this cast sees a LocalDateTime.
        return (LocalDateTime) get(PROP_CREATE_TIME);
    }
    
    public void setCreateTime(LocalDateTime time) {
        set(PROP_CREATE_TIME, time);
    }
    
    /**
     * 修改者
     */
    public String getModifyUser() {
        return (String) get(PROP_MODIFY_USER);
    }
    
    public void setModifyUser(String user) {
        set(PROP_MODIFY_USER, user);
    }
    
    /**
     * 修改时间
     */
    public LocalDateTime getModifyTime() {
        return (LocalDateTime) get(PROP_MODIFY_TIME);
    }
    
    public void setModifyTime(LocalDateTime time) {
        set(PROP_MODIFY_TIME, time);
    }
}
