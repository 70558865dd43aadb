package com.drarenor.aiready.graph.rag.db.bo;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A row of the SQL example vector store (written by PgVectorStore).
 */
@Data
@TableName("vector_store_sql_example")
public class VectorStoreSql {
    private String id;
    private String content;
    private String metadata;
}
