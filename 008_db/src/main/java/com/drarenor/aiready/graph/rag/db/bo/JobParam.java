/*
 * Holds a job code and its parameters as one string, with Lombok-generated accessors.
 */
package com.drarenor.aiready.graph.rag.db.bo;

import lombok.Data;

@Data
public class JobParam {
    private String jobCode;
    private String params;
}
