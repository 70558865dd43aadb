package com.drarenor.aiready.assistant.graph.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * One turn of a chat, a row of ai_chat_memory.
 */
@Data
public class ChatHistory {
    private Long id;
    private String chatid;
    private String type;
    private int turn;
    private String userInput;
    private String content;
    private LocalDateTime createdAt;
}
