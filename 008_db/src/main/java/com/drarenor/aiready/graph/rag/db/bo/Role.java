/*
 * Lombok data holder for a role; Lombok names the accessors getBusiness_scope and
 * setBusiness_scope.
 */
package com.drarenor.aiready.graph.rag.db.bo;

import lombok.Data;

@Data
public class Role {
    private String roleCode;
    private String roleName;
    private String business_scope;

}
