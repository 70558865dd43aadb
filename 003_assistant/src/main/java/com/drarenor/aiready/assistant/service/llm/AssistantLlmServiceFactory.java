/*
 * Acts as a Spring FactoryBean that picks the LLM service implementation from the configured
 * service type. Both implementations get the same model registry. The choice is made when Spring
 * first asks for the object. FactoryBean's default isSingleton is true, so that instance is cached
 * and reused, and later property changes do not switch it.
 */
package com.drarenor.aiready.assistant.service.llm;

import com.drarenor.aiready.assistant.service.llm.aimodelconfig.AssistantAgentProperties;
import com.drarenor.aiready.assistant.service.llm.aimodelconfig.AssistantAiModelRegistry;
import com.drarenor.aiready.assistant.service.llm.impl.AssistantBlockLlmService;
import com.drarenor.aiready.assistant.service.llm.impl.AssistantStreamLlmService;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class AssistantLlmServiceFactory implements FactoryBean<AssistantLlmService> {
    private final AssistantAgentProperties properties;
    private final AssistantAiModelRegistry assistantAiModelRegistry;

    @Override
    public AssistantLlmService getObject() {
        // Only an explicit BLOCK gives the blocking service. STREAM or a null setting falls
        // through to streaming.
        if (AssistantLlmServiceEnum.BLOCK.equals(properties.getLlmServiceType())) {
            return new AssistantBlockLlmService(assistantAiModelRegistry);
        }
        // 默认使用流式调用
        return new AssistantStreamLlmService(assistantAiModelRegistry);
    }

    @Override
    public Class<?> getObjectType() {
        // Declares the interface type, so the bean can be injected wherever AssistantLlmService is
        // needed.
        return AssistantLlmService.class;
    }

}
