package com.drarenor.aiready.publish.dto;

import lombok.Data;

/**
 * <p>
 * 实体相关的变量
 * </p>
 */
@Data
public class EntityRelatedVariableDto {
	// json中数据id
	private String _$_id;
	// json中变量名称
	private String name;
}
