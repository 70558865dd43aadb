/*
 * Builds two OpenAI-compatible chat models that share one base URL and API key, one using the
 * configured model name and one fixed to CODER_MODEL. Each is wrapped in a ChatClient that
 * defaults to top-p 0.7. The coder client also carries a fixed system prompt for SQL Server SELECT
 * generation and is registered under a second alias.
 */
package com.drarenor.aiready.graph.rag.agent.config;

import com.alibaba.cloud.ai.dashscope.chat.DashScopeChatOptions;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.model.ApiKey;
import org.springframework.ai.model.SimpleApiKey;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * ChatClient相关配置
 */
@Configuration
public class ChatClientConfig {

    private static final String DEFAULT_PROMPT = "你是一个博学的智能聊天助手，请根据用户提问回答！";

    /**
     * Key and base URL are shared by both chat models below; only the model name differs between
     * them.
     */
    @Value("${spring.ai.openai.api-key}")
    private String openAiApiKey;

    @Value("${spring.ai.openai.base-url}")
    private String openAiBaseUrl;

    @Value("${spring.ai.openai.chat.options.model}")
    private String model;

    /**
     * Fixed model name for the coder model, independent of spring.ai.openai.chat.options.model.
     */
    public static final String CODER_MODEL = "qwen3-coder-plus";

    /**
     * openAiChatModel ChatModel模型，使用配置中的模型
     * 
     * @return ChatModel
     */

    @Bean("graphopenAiChatModel")
    public ChatModel openAiChatModel() {
        System.out.println("openAiChatModel config: " + model);
        // Default options carry only the configured model name; all other settings keep the
        // OpenAiChatModel defaults.
        OpenAiChatOptions options = OpenAiChatOptions.builder()
                .model(model)
                .build();

        ApiKey apiKey = new SimpleApiKey(openAiApiKey);
        // Client for the OpenAI-compatible endpoint at the configured base URL.
        OpenAiApi client = OpenAiApi.builder()
                .baseUrl(openAiBaseUrl)
                .apiKey(apiKey)
                .build();

        return OpenAiChatModel.builder()
                .openAiApi(client)
                .defaultOptions(options)
                .build();
    }

    /**
     * openAiChatClient
     *
     * @return ChatClient
     */
    @Bean("graphopenAiChatClient")
    public ChatClient openAiChatClient(@Qualifier("graphopenAiChatModel") ChatModel chatModel) {
        // Prints the model name from the injected model's default options, which for
        // graphopenAiChatModel is the configured one.
        System.out.println("openAiChatClient config: " + chatModel.getDefaultOptions().getModel());
        // Top-p 0.7 is set as a default option for every prompt sent through this client.
        return ChatClient.builder(chatModel)
                .defaultOptions(DashScopeChatOptions.builder().withTopP(0.7).build())
                .build();
    }

    /**
     * qwenCoderPlusChatModel ChatModel模型，默认使用CODER_MODEL
     *
     * @return ChatModel
     */

    @Bean("graphcoderChatModel")
    public ChatModel qwenCoderPlusChatModel() {
        OpenAiChatOptions options = OpenAiChatOptions.builder()
                .model(CODER_MODEL)
                .build();

        ApiKey apiKey = new SimpleApiKey(openAiApiKey);
        OpenAiApi client = OpenAiApi.builder()
                .baseUrl(openAiBaseUrl)
                .apiKey(apiKey)
                .build();

        return OpenAiChatModel.builder()
                .openAiApi(client)
                .defaultOptions(options)
                .build();
    }

    /**
     * coderChatClient
     *
     * @return ChatClient
     */
    @Bean({"graphcoderChatClient", "coderChatClient"})
    public ChatClient coderChatClient(@Qualifier("graphcoderChatModel") ChatModel chatModel) {
        // The fixed system prompt frames every request from this client as SQL Server SELECT
        // generation.
        return ChatClient.builder(chatModel)
                .defaultOptions(DashScopeChatOptions.builder().withTopP(0.7).build())
                .defaultSystem("你是一名ERP领域专业的 SQL Server 开发专家，任务是根据用户自然语言问题和提供的数据库结构，生成**安全、高效、精确的 SELECT 查询语句**。")
                .build();
    }

}
