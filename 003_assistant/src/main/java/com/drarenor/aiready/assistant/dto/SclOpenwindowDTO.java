/*
 * Data holder for one scl_openwindow row. Lombok @Data generates getters, setters, equals,
 * hashCode and toString for all fields, and the two LocalDateTime fields carry no time zone.
 */
package com.drarenor.aiready.assistant.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * One open-window definition read from the SCL table scl_openwindow.
 */
@Data
public class SclOpenwindowDTO {
    private Long id;
    private Long jobId;
    private Long entityPropertyId;
    private Long apiId;
    private String entityCode;
    private String jobCode;
    private String code;
    private String displayName;
    private String path;
    private String schema;
    private String content;
    private String description;
    private LocalDateTime createTime;
    private String createBy;
    private String createName;
    private LocalDateTime modifiedTime;
    private String modifiedBy;
    private String modifiedName;
    private String descriptionAi;
    private String classFullName;
    private String translate;
    private Long productVersionId;
    private Integer sortId;
    private String backFillFields;
    private String productVersion;
    private String productName;
}
