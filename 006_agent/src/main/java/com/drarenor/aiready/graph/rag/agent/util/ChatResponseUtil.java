/*
 * Wraps plain text into single-generation ChatResponses so status lines and fixed text can be
 * mixed into a model's stream, and reads the text back out.
 */
package com.drarenor.aiready.graph.rag.agent.util;

import java.util.List;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;

/**
 * 构造流式输出用的ChatResponse
 */
public class ChatResponseUtil {

    /**
     * 状态提示消息（单独一行）
     */
    public static ChatResponse createResponse(String statusMessage) {
        // A newline is appended so the status shows on its own line; done becomes done followed by
        // a newline.
        return createPureResponse(statusMessage + "\n");
    }

    /**
     * 原样输出的文本片段
     */
    public static ChatResponse createPureResponse(String text) {
        return new ChatResponse(List.of(new Generation(new AssistantMessage(text))));
    }

    /**
     * 片段的文本，无文本时为空字符串
     */
    public static String getText(ChatResponse response) {
        // Each step is checked, so a response with no result or no output yields an empty string
        // instead of throwing.
        if (response == null || response.getResult() == null || response.getResult().getOutput() == null) {
            return "";
        }
        String text = response.getResult().getOutput().getText();
        return text == null ? "" : text;
    }
}
