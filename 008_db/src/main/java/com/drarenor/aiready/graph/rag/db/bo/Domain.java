/*
 * Lombok data holder pairing a domain code with its name.
 */
package com.drarenor.aiready.graph.rag.db.bo;

import lombok.Data;

@Data
public class Domain {
    String domainCode;
    String domainName;
}
