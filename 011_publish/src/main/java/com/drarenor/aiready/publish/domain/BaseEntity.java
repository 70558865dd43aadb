package com.drarenor.aiready.publish.domain;

import lombok.Data;

/**
 * Columns shared by every kno_* row: the id, code and name of the item, and the product, version
 * and source it was published from.
 */
@Data
public class BaseEntity {
    private Long id;
    private String code;
    private String name;
    private String productName;
    private String productVersion;
    private String sourceId;
}
