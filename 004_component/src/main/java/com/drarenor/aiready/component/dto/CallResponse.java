/*
 * Result of a service call with its message, returned data and the raw response as a map.
 */
package com.drarenor.aiready.component.dto;

import java.util.Map;

import lombok.Data;

@Data
public class CallResponse {
    /**
     * 调用成功与否，只在失败时置为 false
     */
    private boolean success = true;
    private String message;
    private Object data;
    private Map<String, Object> raw;
}
