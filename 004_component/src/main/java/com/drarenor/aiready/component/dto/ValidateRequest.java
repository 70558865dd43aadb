/*
 * Holds a token and the app code it is validated for; Lombok adds accessors.
 */
package com.drarenor.aiready.component.dto;

import lombok.Data;

@Data
public class ValidateRequest {
    private String token;
    private String appCode;
}
