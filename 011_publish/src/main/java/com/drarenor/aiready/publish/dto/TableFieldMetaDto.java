/*
 * Describes one table column in snake_case properties; boxed types let length, digit and the flags
 * stay null when unset.
 */
package com.drarenor.aiready.publish.dto;

import java.util.List;

import lombok.Data;

@Data
public class TableFieldMetaDto {
    private String data_type;
    private String name;
    private String display_name;
    private Long length;
    private Long digit;
    private Boolean is_required;
    private Boolean is_unique;
    private Boolean is_primary_key;
    private String dict_info;
    private String default_value;
    private String description;
    private String relation_field_name;
    private String relation_table_name;
    /**
     * Each entry holds a caseValue with its own relation table and field name.
     */
    private List<TableFieldRelationDto> relations;
}
