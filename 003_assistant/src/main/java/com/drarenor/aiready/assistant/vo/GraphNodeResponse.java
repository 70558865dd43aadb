package com.drarenor.aiready.assistant.vo;

import com.drarenor.aiready.assistant.util.TextType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One server-sent event of a graph run: the node, the text it streamed and the block it is in.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GraphNodeResponse {
    private String nodeName;
    private String text;
    private TextType textType;
}
