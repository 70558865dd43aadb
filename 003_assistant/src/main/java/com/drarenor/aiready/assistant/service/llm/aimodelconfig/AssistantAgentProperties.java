package com.drarenor.aiready.assistant.service.llm.aimodelconfig;

import com.drarenor.aiready.assistant.service.llm.AssistantLlmServiceEnum;
import com.drarenor.aiready.assistant.util.ConstantUtils;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the assistant agent.
 */
@Data
@ConfigurationProperties(prefix = ConstantUtils.PROJECT_PROPERTIES_PREFIX)
public class AssistantAgentProperties {
    /**
     * BLOCK calls the model and waits for the whole reply; STREAM streams it.
     */
    private AssistantLlmServiceEnum llmServiceType = AssistantLlmServiceEnum.STREAM;
}
