/*
 * Immutable row of t_role_entity, one component per column RoleEntityDao maps.
 */
package com.drarenor.aiready.graph.rag.agent.entity;

public record RoleEntityRecord(long id,String role_code, String role_name, String entity_code,
                               String entity_name,String field_codes,String field_names,String term) {
}
