/*
 * Binds the agent settings under the project prefix; only the LLM service type is held, and when
 * it is not configured it stays STREAM, which LlmServiceFactory reads to pick the implementation.
 */
package com.drarenor.aiready.graph.rag.agent.properties;

import com.drarenor.aiready.graph.rag.agent.contant.Constant;
import com.drarenor.aiready.graph.rag.agent.service.llm.LlmServiceEnum;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Agent配置：llm-service-type 选择大模型调用方式（BLOCK 阻塞 / STREAM 流式，默认流式）
 */
@Data
@ConfigurationProperties(prefix = Constant.PROJECT_PROPERTIES_PREFIX)
public class AgentProperties {
    private LlmServiceEnum llmServiceType = LlmServiceEnum.STREAM;
}
