/*
 * Payload of each server-sent event: the graph node name and its chunk text, with nodeName null on
 * the final complete or error event. The no-argument constructor lets JSON decoders build it.
 */
package com.drarenor.aiready.graph.rag.management.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 流式图处理中一个节点输出的片段
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GraphNodeResponse {
    private String nodeName;
    private String text;
}
