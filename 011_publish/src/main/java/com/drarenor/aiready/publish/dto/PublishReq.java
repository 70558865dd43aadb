package com.drarenor.aiready.publish.dto;

import lombok.Data;

/**
 * A productVersion, when set, is used in place of the versionName of product.json.
 */
@Data
public class PublishReq {
    private String productVersion;
}
