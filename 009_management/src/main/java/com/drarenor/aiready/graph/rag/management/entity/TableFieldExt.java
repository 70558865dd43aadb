/*
 * Pairs a table and field name with extra content text; the primitive needRemove flag defaults to
 * false.
 */
package com.drarenor.aiready.graph.rag.management.entity;

import lombok.Data;

/**
 * 表字段扩展内容（t_table_field_ext）
 */
@Data
public class TableFieldExt {
    private String tableName;
    private String fieldName;
    private String content;
    private boolean needRemove;
}
