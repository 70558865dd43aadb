/*
 * Contract for deriving a condition string from a query and a job code.
 */
package com.drarenor.aiready.graph.rag.management.service.graph;

public interface ConditionService {


    public String getCondition(String query, String jobCode);
}
