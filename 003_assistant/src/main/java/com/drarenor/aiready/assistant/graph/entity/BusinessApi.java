/*
 * Lombok-generated data record pairing an entity's name and description with an API name and its
 * JSON.
 */
package com.drarenor.aiready.assistant.graph.entity;

import lombok.Data;

@Data
public class BusinessApi {
        private Long id;
        private String entityName;
        private String entityDescription;
        private String apiName;
        private String apiJson;
}
