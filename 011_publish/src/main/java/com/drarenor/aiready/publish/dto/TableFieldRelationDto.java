/*
 * Holds a case value with a relation table name and field name.
 */
package com.drarenor.aiready.publish.dto;

import lombok.Data;

@Data
public class TableFieldRelationDto {
    private String caseValue;
    private String relation_field_name;
    private String relation_table_name;
}
