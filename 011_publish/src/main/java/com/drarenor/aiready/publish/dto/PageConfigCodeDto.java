/*
 * Lombok-generated accessors carry one DSL code and a nullable default flag.
 */
package com.drarenor.aiready.publish.dto;

import lombok.Data;

@Data
public class PageConfigCodeDto {
    private String dslCode;
    private Boolean isDefault;
}
