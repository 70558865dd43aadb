/*
 * Sends prompts to chat client beans looked up by name from the application context at each call.
 * callUser streams the reply as chunks, while callStringUser makes a blocking call to the default
 * client and returns the whole content.
 */
package com.drarenor.aiready.graph.rag.agent.service.llm.impl;

import com.drarenor.aiready.graph.rag.agent.service.llm.LlmService;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.context.ApplicationContext;

import reactor.core.publisher.Flux;

/**
 * 流式调用大模型
 */
@RequiredArgsConstructor
public class StreamLlmService implements LlmService {

    private final ApplicationContext applicationContext;

    @Override
    public Flux<ChatResponse> callUser(String userText) {
        // Goes through the two-argument method, so a subclass overriding it changes this path as
        // well.
        return callUser(userText, "graphopenAiChatClient");
    }

    @Override
    public Flux<ChatResponse> callUser(String userText, String beanName) {
        // The bean lookup runs when callUser is invoked, so an unknown bean name throws at once
        // rather than when the stream is subscribed.
        return applicationContext.getBean(beanName, ChatClient.class).prompt().user(userText).stream().chatResponse();
    }

    @Override
    public String callStringUser(String userText) {
        // Always uses the default client and waits for the full reply, whatever beanName other
        // calls use.
        return applicationContext.getBean("graphopenAiChatClient", ChatClient.class).prompt(userText).call().content();
    }
}
