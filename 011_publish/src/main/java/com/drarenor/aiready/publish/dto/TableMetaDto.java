/*
 * Describes one table by name, display name, parent name and business object code, plus its field
 * list.
 */
package com.drarenor.aiready.publish.dto;

import java.util.List;

import lombok.Data;

@Data
public class TableMetaDto {
    private String parent_name;
    private String name;
    private String display_name;
    private String description;
    private String business_object_code;
    private List<TableFieldMetaDto> fields;
}
