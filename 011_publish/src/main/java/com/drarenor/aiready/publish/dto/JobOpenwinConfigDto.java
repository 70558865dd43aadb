/*
 * Lombok data holder for an open-window configuration; Object fields accept any deserialized
 * shape, and conditionList holds key-value maps.
 */
package com.drarenor.aiready.publish.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class JobOpenwinConfigDto {
	private String openWinType;
	private String id;
	private String path;
	private String schema;
	private String apiId;
	private String condition;
	private List<Map<String, Object>> conditionList;
	private String dslCode;
	private Object actionParams;
	private Object dependencyFields;
	private Object backFilledSchema;
	private Object triggerSchema;
	private String title;
}
