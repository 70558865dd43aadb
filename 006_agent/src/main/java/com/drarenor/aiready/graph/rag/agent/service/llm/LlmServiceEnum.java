package com.drarenor.aiready.graph.rag.agent.service.llm;

/**
 * LLM Service 枚举
 */
public enum LlmServiceEnum {
    /**
     * The two constants tell a blocking LLM service apart from a streaming one.
     */
    BLOCK,
    STREAM
}
