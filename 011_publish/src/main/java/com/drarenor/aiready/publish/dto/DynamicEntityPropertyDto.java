package com.drarenor.aiready.publish.dto;

import lombok.Data;

/**
 * A property of an element's dynamicEntityProperties. itemDataEntityType is the id of the element
 * a collection or complex property holds.
 */
@Data
public class DynamicEntityPropertyDto {
    private String id;
    private String name;
    private String type;
    private String propertyType;
    private Integer size;
    private Integer scale;
    private Boolean required;
    private String dictCode;
    private String description;
    private String itemDataEntityType;
}
