package com.drarenor.aiready.assistant.util;

import java.util.List;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;

/**
 * Builds chat responses that a node streams beside the model's own.
 */
public class ChatResponseUtil {

    /**
     * A status line for the user, set in the status style.
     */
    public static ChatResponse createResponse(String statusMessage) {
        return createPureResponse(ConstantUtils.HTML_START + statusMessage + ConstantUtils.HTML_END);
    }

    /**
     * The text as it is, such as a block's start or end sign.
     */
    public static ChatResponse createPureResponse(String text) {
        return new ChatResponse(List.of(new Generation(new AssistantMessage(text))));
    }

    /**
     * The text of a response, or "" when it has none.
     */
    public static String getText(ChatResponse response) {
        if (response == null || response.getResult() == null || response.getResult().getOutput() == null) {
            return "";
        }
        String text = response.getResult().getOutput().getText();
        return text == null ? "" : text;
    }
}
