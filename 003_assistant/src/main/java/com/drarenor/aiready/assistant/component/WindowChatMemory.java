package com.drarenor.aiready.assistant.component;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The window chat memory handed to the intent node of the graph.
 */
@Component
@RequiredArgsConstructor
public class WindowChatMemory {
    @Qualifier("chatMemoryPoc")
    private final ChatMemory chatMemory;
}
