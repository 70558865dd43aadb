/*
 * Each Flux call blocks on the model and emits its whole reply as one ChatResponse. Default calls
 * use the assistantOpenAiChatClient bean.
 */
package com.drarenor.aiready.assistant.service.llm.impl;

import com.drarenor.aiready.assistant.service.llm.AssistantLlmService;
import com.drarenor.aiready.assistant.service.llm.aimodelconfig.AssistantAiModelRegistry;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.model.ChatResponse;

import reactor.core.publisher.Flux;

/**
 * Like the streaming service, but each call waits for the whole reply and hands it on as one
 * response.
 */
@RequiredArgsConstructor
public class AssistantBlockLlmService implements AssistantLlmService {

    private final AssistantAiModelRegistry registry;

    @Override
    public Flux<ChatResponse> call(String systemText, String userText) {
        // defer makes the blocking model call happen on each subscription, not when call()
        // returns. Subscribing twice calls the model twice, and an unknown client or failed call
        // surfaces as an error signal.
        return Flux.defer(() -> Flux.just(registry.getChatClient("assistantOpenAiChatClient").prompt().system(systemText).user(userText).call().chatResponse()));
    }

    @Override
    public Flux<ChatResponse> callSystem(String systemText) {
        return Flux.defer(() -> Flux.just(registry.getChatClient("assistantOpenAiChatClient").prompt().system(systemText).call().chatResponse()));
    }

    @Override
    public Flux<ChatResponse> callUser(String userText) {
        // Same as the two-argument overload with the default client name.
        return callUser(userText, "assistantOpenAiChatClient");
    }

    @Override
    public String callStringUser(String userText) {
        // Unlike the other methods, this one blocks right away in the caller's thread and returns
        // only the reply's text.
        return registry.getChatClient("assistantOpenAiChatClient").prompt(userText).call().content();
    }

    @Override
    public Flux<ChatResponse> callUser(String userText, String beanName) {
        return Flux.defer(() -> Flux.just(registry.getChatClient(beanName).prompt().user(userText).call().chatResponse()));
    }
}
