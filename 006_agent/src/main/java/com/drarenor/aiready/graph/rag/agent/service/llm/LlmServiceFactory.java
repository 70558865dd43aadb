/*
 * Spring FactoryBean that decides when the bean is created which LlmService the context exposes:
 * BLOCK in the agent properties gives a BlockLlmService, and any other value, including the
 * default, a StreamLlmService. Both get the application context so they can look up chat client
 * beans by name on each call rather than at startup.
 */
package com.drarenor.aiready.graph.rag.agent.service.llm;

import com.drarenor.aiready.graph.rag.agent.properties.AgentProperties;
import com.drarenor.aiready.graph.rag.agent.service.llm.impl.BlockLlmService;
import com.drarenor.aiready.graph.rag.agent.service.llm.impl.StreamLlmService;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 按配置（spring.ai.alibaba.agent.llm-service-type）提供LlmService的实现，默认流式
 */
@RequiredArgsConstructor
@Component
public class LlmServiceFactory implements FactoryBean<LlmService> {
    private final AgentProperties properties;
    private final ApplicationContext applicationContext;

    @Override
    public LlmService getObject() {
        // Calling equals on the constant means a null setting does not throw; it falls through to
        // streaming.
        if (LlmServiceEnum.BLOCK.equals(properties.getLlmServiceType())) {
            return new BlockLlmService(applicationContext);
        }
        // 默认使用流式调用
        return new StreamLlmService(applicationContext);
    }

    @Override
    public Class<?> getObjectType() {
        return LlmService.class;
    }
}
