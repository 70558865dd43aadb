package com.drarenor.aiready.assistant.service.llm;

import org.springframework.ai.chat.model.ChatResponse;

import reactor.core.publisher.Flux;

/**
 * Calls to the chat model used by the graph nodes.
 */
public interface AssistantLlmService {

    Flux<ChatResponse> call(String systemText, String userText);

    Flux<ChatResponse> callSystem(String systemText);

    Flux<ChatResponse> callUser(String userText);

    String callStringUser(String userText);

    Flux<ChatResponse> callUser(String userText, String beanName);
}
