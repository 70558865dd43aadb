package com.drarenor.aiready.publish.domain;

import lombok.Data;

/**
 * The package's product.json, plus the source id and temporary version derived from it.
 */
@Data
public class PublishMetaInfo {
    private String productName;
    private String versionName;
    private String sourceId;
    private String productVersionTmp;
}
