package com.drarenor.aiready.publish.dto;

import java.util.List;

import lombok.Data;

/**
 * The shape of dataEntityType.json and ui_dataentitytype.json.
 */
@Data
public class JobUiDataentityMetadataDto {
    private String id;
    private String name;
    private List<EntityTypeElementDto> dynamicEntityTypeElements;
}
