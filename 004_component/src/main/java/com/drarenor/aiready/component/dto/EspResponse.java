/*
 * Data holder pairing a unified execution result with a map of business parameters.
 */
package com.drarenor.aiready.component.dto;

import java.util.Map;

import lombok.Data;

@Data
public class EspResponse {
    /**
     * 统一调用返回
     */
    private EspExecution execution;
    /**
     * 返回的业务参数map对象
     */
    private Map<String,Object> data;
}
