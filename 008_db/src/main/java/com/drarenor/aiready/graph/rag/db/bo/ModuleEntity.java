/*
 * Lombok data holder for a module entity; planEntity is a Boolean, so it may be null.
 */
package com.drarenor.aiready.graph.rag.db.bo;

import lombok.Data;

@Data
public class ModuleEntity {
    private long id;
    private String entityCode;
    private String entityName;
    private String filedCodes;
    private String filedNames;
    private String term;
    private Boolean planEntity;
}
