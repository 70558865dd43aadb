/*
 * Spring injects every ChatClient bean into the map keyed by bean name. getChatClient throws
 * IllegalArgumentException for an unknown name rather than returning null.
 */
package com.drarenor.aiready.assistant.service.llm.aimodelconfig;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.stereotype.Component;

/**
 * The chat clients of the program, by bean name.
 */
@Component
@RequiredArgsConstructor
public class AssistantAiModelRegistry {

    private final Map<String, ChatClient> chatClients;

    public ChatClient getChatClient(String beanName) {
        ChatClient chatClient = chatClients.get(beanName);
        if (chatClient == null) {
            throw new IllegalArgumentException("no chat client " + beanName);
        }
        return chatClient;
    }
}
