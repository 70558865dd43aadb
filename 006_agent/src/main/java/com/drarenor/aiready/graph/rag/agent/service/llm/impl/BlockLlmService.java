/*
 * Inherits the default-client and string calls from StreamLlmService and overrides only the
 * named-client call; since the parent's one-argument callUser delegates to that method, it blocks
 * too.
 */
package com.drarenor.aiready.graph.rag.agent.service.llm.impl;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.context.ApplicationContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 阻塞调用大模型，整段回复作为一个片段输出
 */
public class BlockLlmService extends StreamLlmService {

    private final ApplicationContext applicationContext;

    public BlockLlmService(ApplicationContext applicationContext) {
        super(applicationContext);
        this.applicationContext = applicationContext;
    }

    @Override
    public Flux<ChatResponse> callUser(String userText, String beanName) {
        // fromCallable delays the blocking call until subscription, and the Flux then emits
        // exactly one response holding the whole reply.
        return Mono.fromCallable(() -> applicationContext.getBean(beanName, ChatClient.class).prompt().user(userText).call().chatResponse()).flux();
    }
}
