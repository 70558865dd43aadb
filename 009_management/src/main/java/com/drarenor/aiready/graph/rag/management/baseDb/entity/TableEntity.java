/*
 * Data holder for one metadata table row: numeric links, a name and a display name. The primitive
 * long fields cannot hold null.
 */
package com.drarenor.aiready.graph.rag.management.baseDb.entity;

import lombok.Data;

/**
 * scl_table 的一行
 */
@Data
public class TableEntity {
    long id;
    long businessObjectId;
    long productVersionId;
    String name;
    String displayName;
    long parentId;
}
