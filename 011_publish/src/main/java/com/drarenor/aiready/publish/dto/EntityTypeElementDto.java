/*
 * Lombok data holder for one data entity, carrying its identifiers, type fields, description and a
 * list of dynamic properties.
 */
package com.drarenor.aiready.publish.dto;

import java.util.List;

import lombok.Data;

/**
 * <p>
 * 数据实体
 * </p>
 */

@Data
public class EntityTypeElementDto {
	private String _$_id;
	private String id;
	private String name;
	private String baseType;
	private String dynamicEntityTypeType;
	private String dynamicEntityDomain;
	private String description;
	private List<DynamicEntityPropertyDto> dynamicEntityProperties;
}
