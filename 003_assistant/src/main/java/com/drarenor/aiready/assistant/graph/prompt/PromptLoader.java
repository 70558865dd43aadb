/*
 * Reads a prompt once per name and serves later calls for it from a static cache shared by all
 * callers.
 */
package com.drarenor.aiready.assistant.graph.prompt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.util.StreamUtils;

/**
 * Loads a prompt from resources prompts/nodes/&lt;name&gt;.txt, once; lines starting with // are dropped.
 */
public class PromptLoader {

    private static final String PROMPT_PATH_PREFIX = "prompts/nodes/";

    /**
     * Keyed by prompt name, not by file path; entries are never removed.
     */
    private static final ConcurrentHashMap<String, String> promptCache = new ConcurrentHashMap<>();

    public static String loadPrompt(String promptName) {
        // computeIfAbsent runs the loader at most once per name. If it throws, nothing is stored,
        // so the next call tries the file again.
        return promptCache.computeIfAbsent(promptName, name -> {
            String fileName = PROMPT_PATH_PREFIX + name + ".txt";
            try (InputStream inputStream = PromptLoader.class.getClassLoader().getResourceAsStream(fileName)) {
                if (inputStream == null) {
                    throw new IOException("not found: " + fileName);
                }
                // Any line whose trimmed text starts with // is dropped, indented ones included.
                // The remaining lines are rejoined with \n, which drops a final line break.
                return StreamUtils.copyToString(inputStream, StandardCharsets.UTF_8).lines()
                        .filter(line -> !line.trim().startsWith("//"))
                        .collect(Collectors.joining("\n"));
            } catch (IOException e) {
                throw new RuntimeException("加载提示词失败: " + name, e);
            }
        });
    }
}
