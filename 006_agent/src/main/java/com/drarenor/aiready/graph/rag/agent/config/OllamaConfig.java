/*
 * Builds the Ollama client beans: one OllamaApi pointed at the configured base URL, plus an
 * embedding model and a chat model. Spring injects that single OllamaApi bean into both model
 * factory methods, so both models talk to the same endpoint; each model names one extra model in
 * its management options.
 */
package com.drarenor.aiready.graph.rag.agent.config;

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

    /**
     * The placeholder has no default, so startup fails if the property is absent.
     */
    @Value("${spring.ai.ollama.base-url}")
    private String base_url;

    @Bean(name = "ollamaApi")
    public OllamaApi ollamaApi() {
        return OllamaApi.builder()
                .baseUrl(base_url)
                .build();
    }

    /**
     * The qualifier lets injection points pick this embedding bean by name.
     */
    @Bean
    @Qualifier("graphollamaEmbeddingModel")
    public OllamaEmbeddingModel ollamaEmbeddingModel(OllamaApi ollamaApi) {
        return OllamaEmbeddingModel.builder()
                .ollamaApi(ollamaApi)
                .modelManagementOptions(ModelManagementOptions.builder()
                        .additionalModels(Arrays.asList("all-minilm"))
                        .build())
                .build();
    }

    /**
     * The qualifier lets injection points pick this chat bean by name.
     */
    @Bean
    @Qualifier("graphollamaChatModel")
    public OllamaChatModel ollamaChatModel(OllamaApi ollamaApi) {
        return OllamaChatModel.builder()
                .ollamaApi(ollamaApi)
                .modelManagementOptions(ModelManagementOptions.builder()
                        .additionalModels(Arrays.asList("qwen:0.5b"))
                        .build())
                .build();
    }
}
