/*
 * Maps one row of the business_openwindow table for both MyBatis-Plus and JPA, each reading its
 * own annotations for the table name and key. Those two table names must stay in step. Lombok
 * generates the accessors, toString, and an equals and hashCode that cover every field.
 */
package com.drarenor.aiready.assistant.graph.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@TableName(value = "business_openwindow")
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Entity
@Table(name = "business_openwindow", schema = "public", catalog = "athena_agent")
public class BusinessOpenwindowPO {
    /**
     * Marked as the key for both frameworks. Because it is a boxed Long, it stays null until
     * assigned.
     */
    @TableId
    @Id
    @Basic
    @Column(name = "window_id")
    private Long windowId;
    @Basic
    @Column(name = "entity_code")
    private String entityCode;
    @Basic
    @Column(name = "job_code")
    private String jobCode;
    @Basic
    @Column(name = "window_api_id")
    private Long windowApiId;
    @Basic
    @Column(name = "path")
    private String path;
    @Basic
    @Column(name = "schema")
    private String schema;
    @Basic
    @Column(name = "window_code")
    private String windowCode;
    @Basic
    @Column(name = "class_full_name")
    private String classFullName;
    @Basic
    @Column(name = "window_description")
    private String windowDescription;
    @Basic
    @Column(name = "window_content")
    private String windowContent;
    @Basic
    @Column(name = "product_name")
    private String productName;
    @Basic
    @Column(name = "product_version")
    private String productVersion;
    @Basic
    @Column(name = "translate")
    private String translate;
    @Basic
    @Column(name = "schema_display_name")
    private String schemaDisplayName;

}
