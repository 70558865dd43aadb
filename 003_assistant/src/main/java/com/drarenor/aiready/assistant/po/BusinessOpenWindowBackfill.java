/*
 * Lombok data holder for one backfill entry of an open window, tied to its window, entity, job and
 * product.
 */
package com.drarenor.aiready.assistant.po;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Two instances with the same seven other fields are equal even when their ids differ, so a
 * HashSet keeps only one of them.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BusinessOpenWindowBackfill {
    // the id takes no part in equality
    @EqualsAndHashCode.Exclude
    private Long id;
    private Long windowId;
    private String entityCode;
    private String jobCode;
    private String path;
    private String backfillSchema;
    private String productName;
    private String productVersion;
}
