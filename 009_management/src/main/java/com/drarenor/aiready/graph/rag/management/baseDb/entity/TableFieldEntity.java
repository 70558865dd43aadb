/*
 * Plain data holder, with Lombok-generated accessors, for one field (column) record of a table
 * within a product version.
 */
package com.drarenor.aiready.graph.rag.management.baseDb.entity;

import lombok.Data;

@Data
public class TableFieldEntity {
    long id;
    long productVersionId;
    long tableId;
    String name;
    String displayName;
    String dataType;
    int length;
    long relationFieldId;
    boolean isPrimaryKey;
    boolean isRequired;
    boolean isUnique;
}
