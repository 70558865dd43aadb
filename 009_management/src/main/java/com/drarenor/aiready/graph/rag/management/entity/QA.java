/*
 * Data row with an id, two text fields, an error flag and a data string; the Boolean wrapper lets
 * the flag be null.
 */
package com.drarenor.aiready.graph.rag.management.entity;

import lombok.Data;

/**
 * 问答对（t_validate_sql）
 */
@Data
public class QA {
    private Long id;
    private String q;
    private String a;
    private Boolean error;
    private String data;
}
