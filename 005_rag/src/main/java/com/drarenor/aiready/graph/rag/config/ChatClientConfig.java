/*
 * Defines the chat beans: a primary DashScope-backed ChatClient, a ChatClient over the OpenAI chat
 * model, and a separate OpenAI-compatible ChatModel plus ChatClient pinned to CODER_MODEL for SQL
 * generation. The coder model is built by hand from the configured key and base URL rather than
 * taken from auto-configuration. The coder client wraps it with a fixed system prompt. Callers
 * pick a client by bean name.
 */
package com.drarenor.aiready.graph.rag.config;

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
import org.springframework.context.annotation.Primary;

@Configuration
public class ChatClientConfig {

    private static final String DEFAULT_PROMPT = "你是一个博学的智能聊天助手，请根据用户提问回答！";

    // OpenAI 接口配置信息
    @Value("${spring.ai.openai.api-key}")
    private String openAiApiKey;
    @Value("${spring.ai.openai.base-url}")
    private String openAiBaseUrl;
    public static final String CODER_MODEL = "qwen3-coder-plus";

    /**
     * DashScope自动配置信息
     */
    @Bean
    @Primary
    public ChatClient chatClient(@Qualifier("dashScopeChatModel") ChatModel chatModel) {
        return ChatClient.builder(chatModel)
                .defaultOptions(
                        DashScopeChatOptions.builder()
                                .withTopP(0.7)
                                .build())
                .build();
    }

    /**
     * open AI配置信息
     */
    @Bean("openAiChatClient")
    public ChatClient openAiChatClient(@Qualifier("openAiChatModel") ChatModel chatModel) {
        // Prints the model name from the injected model's default options at startup, which shows
        // which model the configured properties selected.
        System.out.println("openAiChatClient config: " + chatModel.getDefaultOptions().getModel());
        return ChatClient.builder(chatModel)
                .defaultOptions(
                        DashScopeChatOptions.builder()
                                .withTopP(0.7)
                                .build())
                .build();
    }

    @Bean("coderChatModel")
    public ChatModel qwenCoderPlusChatModel() {
        OpenAiChatOptions openAiChatOptions = OpenAiChatOptions.builder()
                .model(CODER_MODEL) // 指定 qwen3-coder-plus 模型
                .build();
        // The key and base URL come from the spring.ai.openai properties, so the coder model talks
        // to whatever OpenAI-compatible endpoint those properties name.
        ApiKey apiKey = new SimpleApiKey(openAiApiKey);
        OpenAiApi openAiApi = OpenAiApi.builder()
                .baseUrl(openAiBaseUrl)
                .apiKey(apiKey)
                .build();
        return OpenAiChatModel.builder()
                .openAiApi(openAiApi)
                .defaultOptions(openAiChatOptions)
                .build();
    }

    /**
     * SQL 生成专用客户端
     */
    @Bean("coderChatClient")
    public ChatClient coderChatClient(@Qualifier("coderChatModel") ChatModel chatModel) {
        return ChatClient.builder(chatModel)
                .defaultOptions(
                        DashScopeChatOptions.builder()
                                .withTopP(0.7)
                                .build())
                .defaultSystem("你是一名ERP领域专业的 SQL Server 开发专家，任务是根据用户自然语言问题和提供的数据库结构，生成**安全、高效、精确的 SELECT 查询语句**。")
                .build();
    }

}
