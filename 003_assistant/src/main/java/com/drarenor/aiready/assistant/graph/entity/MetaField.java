package com.drarenor.aiready.assistant.graph.entity;

import java.util.List;

import lombok.Data;

/**
 * A field of entity metadata, with its nested fields.
 */
@Data
public class MetaField {
    private String code;
    private String displayName;
    private String type;
    private List<MetaField> fields;
}
