/*
 * Builds one OllamaApi client on the configured base URL and shares it between an embedding model
 * and a chat model. Each model's management options list one extra model name, so the two beans
 * expect different Ollama models on the same server.
 */
package com.drarenor.aiready.graph.rag.config;

import java.util.Arrays;

import org.springframework.ai.ollama.OllamaChatModel;
import org.springframework.ai.ollama.OllamaEmbeddingModel;
import org.springframework.ai.ollama.api.OllamaApi;
import org.springframework.ai.ollama.management.ModelManagementOptions;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OllamaConfig {

    @Value("${spring.ai.ollama.base-url}")
    private String base_url;

    @Bean("ollamaApi")
    public OllamaApi ollamaApi() {
        return OllamaApi.builder().baseUrl(base_url).build();
    }

    @Bean
    @Qualifier("ollamaEmbeddingModel")
    public OllamaEmbeddingModel ollamaEmbeddingModel(OllamaApi ollamaApi) {
        return OllamaEmbeddingModel.builder()
                .ollamaApi(ollamaApi)
                .modelManagementOptions(
                        ModelManagementOptions.builder()
                                .additionalModels(Arrays.asList("all-minilm"))
                                .build())
                .build();
    }

    @Bean
    @Qualifier("ollamaChatModel")
    public OllamaChatModel ollamaChatModel(OllamaApi ollamaApi) {
        return OllamaChatModel
                .builder()
                .ollamaApi(ollamaApi)
                .modelManagementOptions(
                        ModelManagementOptions.builder()
                                .additionalModels(Arrays.asList("qwen:0.5b"))
                                .build())
                .build();

    }
}
