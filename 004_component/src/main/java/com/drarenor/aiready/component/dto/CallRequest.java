/*
 * Request to call a named service with a body of any type; Lombok adds accessors and both
 * constructors.
 */
package com.drarenor.aiready.component.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CallRequest {
    private String serviceName;
    private Object body;
}
