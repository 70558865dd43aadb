/*
 * Plain Lombok data holder for an open-window record, carrying its ids, codes, schema, content,
 * product and sort position.
 */
package com.drarenor.aiready.assistant.po;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BusinessOpenWindow {
    private Long windowId;
    private String entityCode;
    private String jobCode;
    private Long windowApiId;
    private String path;
    private String schema;
    private String windowCode;
    private String classFullName;
    private String windowDescription;
    private String windowContent;
    private String productName;
    private String productVersion;
    private String translate;
    private String schemaDisplayName;
    private Long sclProductVersionId;
    private Integer sortId;
}
