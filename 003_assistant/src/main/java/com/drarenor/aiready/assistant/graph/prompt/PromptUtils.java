/*
 * Reads a prompt template resource as UTF-8 text and turns it, with the given variables, into a
 * Spring AI Prompt; a read failure surfaces as an unchecked RuntimeException whose cause is the
 * IOException.
 */
package com.drarenor.aiready.assistant.graph.prompt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.core.io.Resource;

public class PromptUtils {

    public static Prompt createPrompt(Resource promptResource, Map<String, Object> variables) {
        String promptString;
        try {
            promptString = promptResource.getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load prompt template", e);
        }

        PromptTemplate promptTemplate = new PromptTemplate(promptString);
        return promptTemplate.create(variables);
    }
}
