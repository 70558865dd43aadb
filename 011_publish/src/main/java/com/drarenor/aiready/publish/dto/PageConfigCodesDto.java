/*
 * Wraps a list of PageConfigCodeDto entries; the list stays null until set.
 */
package com.drarenor.aiready.publish.dto;

import java.util.List;

import lombok.Data;

@Data
public class PageConfigCodesDto {
    private List<PageConfigCodeDto> dsl_codes;
}
