/*
 * Reads prompt text files from the classpath under prompts/nodes/, drops lines whose trimmed text
 * starts with //, and caches the result by name. Each file is therefore read once until clearCache
 * is called.
 */
package com.drarenor.aiready.graph.rag.agent.prompt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StreamUtils;

/**
 * 提示词加载工具类
 * 为了更方便的管理提示词，采用独立的文件方式，统一放到
 * resources下的prompts/nodes目录下
 */
@Slf4j
public class PromptLoader {

    private static final String PROMPT_PATH_PREFIX = "prompts/nodes/";
    
    // 添加缓存机制，避免重复读取文件
    private static final ConcurrentHashMap<String, String> promptCache = new ConcurrentHashMap<>();
    
    /**
     * 加载提示词内容（带缓存，以//开头的行会被过滤）
     * 
     * @param promptName 提示词名称（不包含路径和扩展名）
     * @return 提示词内容
     * @throws RuntimeException 如果读取失败
     */
    public static String loadPrompt(String promptName) {
        // computeIfAbsent runs the loader at most once per name, even under concurrent calls. A
        // thrown exception stores no entry, so a later call tries the file again.
        return promptCache.computeIfAbsent(promptName, name -> {
            String fileName = PROMPT_PATH_PREFIX + name + ".txt";
            
            try (InputStream inputStream = PromptLoader.class.getClassLoader()
                    .getResourceAsStream(fileName)) {
                
                String promptContent = StreamUtils.copyToString(inputStream, StandardCharsets.UTF_8);
                
        		// Lines are trimmed only for the test: "  // note" is removed, but kept lines keep
        		// their indentation. Rejoining with "\n" drops any trailing newline.
        		promptContent = promptContent.lines()
                        .filter(line -> !line.trim().startsWith("//"))
                        .collect(Collectors.joining("\n"));
                
                return promptContent;
                
            } catch (IOException e) {
                log.error("加载提示词失败！{}", e.getMessage(), e);
                throw new RuntimeException("加载提示词失败: " + name, e);
            }
        });
    }
    
    /**
     * 清除缓存
     */
    public static void clearCache() {
        // The next loadPrompt call for each name then reads its file again.
        promptCache.clear();
    }
    
    /**
     * 获取缓存大小
     */
    public static int getCacheSize() {
        return promptCache.size();
    }
}
