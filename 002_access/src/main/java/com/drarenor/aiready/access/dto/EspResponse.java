/*
 * Pairs an EspExecution with a map of response data.
 */
package com.drarenor.aiready.access.dto;

import java.util.Map;

import lombok.Data;

@Data
public class EspResponse {
    private EspExecution execution;
    private Map<String, Object> data;
}
