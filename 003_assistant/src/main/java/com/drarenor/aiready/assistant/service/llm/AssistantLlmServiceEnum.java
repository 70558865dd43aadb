/*
 * Chooses between the blocking and the streaming LLM service implementation.
 */
package com.drarenor.aiready.assistant.service.llm;

public enum AssistantLlmServiceEnum {
    BLOCK,
    STREAM;
}
