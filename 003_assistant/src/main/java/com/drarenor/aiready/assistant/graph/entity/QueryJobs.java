/*
 * Lombok-backed holder of a product name and version with a list of KnoJobInfo entries.
 */
package com.drarenor.aiready.assistant.graph.entity;

import java.util.List;

import lombok.Data;

@Data
public class QueryJobs {

    String productName;

    String productVersion;

    List<KnoJobInfo> jobInfos;
}
