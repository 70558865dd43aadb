package com.drarenor.aiready.assistant.component;

import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The window chat memory handed to the intent node of the graph.
 */
@Component
public class WindowChatMemory {
    private final ChatMemory chatMemory;

    public WindowChatMemory(@Qualifier("chatMemoryPoc") ChatMemory chatMemory) {
        this.chatMemory = chatMemory;
    }
}
