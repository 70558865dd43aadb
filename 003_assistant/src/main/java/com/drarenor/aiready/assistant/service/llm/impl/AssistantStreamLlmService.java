/*
 * Routes prompts to Spring AI chat clients looked up by name in the injected registry, which is
 * the class's only state. Four methods always use the client named "assistantOpenAiChatClient",
 * and the two-argument callUser takes the client name from its caller. The streaming methods
 * return a Flux of partial ChatResponse chunks, while callStringUser blocks until the model
 * finishes and returns only the text content.
 */
package com.drarenor.aiready.assistant.service.llm.impl;

import com.drarenor.aiready.assistant.service.llm.AssistantLlmService;
import com.drarenor.aiready.assistant.service.llm.aimodelconfig.AssistantAiModelRegistry;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.model.ChatResponse;

import reactor.core.publisher.Flux;

@RequiredArgsConstructor
public class AssistantStreamLlmService implements AssistantLlmService {

    private final AssistantAiModelRegistry registry;

    @Override
    public Flux<ChatResponse> call(String systemText, String userText) {
        return registry.getChatClient("assistantOpenAiChatClient").prompt().system(systemText).user(userText).stream().chatResponse();
    }

    @Override
    public Flux<ChatResponse> callSystem(String systemText) {
        // Sends only a system message with no user turn, so the model's reply depends entirely on
        // the system text.
        return registry.getChatClient("assistantOpenAiChatClient").prompt().system(systemText).stream().chatResponse();
    }

    @Override
    public Flux<ChatResponse> callUser(String userText) {
        return registry.getChatClient("assistantOpenAiChatClient").prompt().user(userText).stream().chatResponse();
    }

    @Override
    public String callStringUser(String userText) {
        // prompt(userText) sets the user message directly, and call() waits for the whole reply
        // instead of streaming it.
        return registry.getChatClient("assistantOpenAiChatClient").prompt(userText).call().content();
    }

    @Override
    public Flux<ChatResponse> callUser(String userText, String beanName) {
        // The bean name goes straight to the registry, so it must match a client name that the
        // registry knows.
        return registry.getChatClient(beanName).prompt().user(userText).stream().chatResponse();
    }
}
