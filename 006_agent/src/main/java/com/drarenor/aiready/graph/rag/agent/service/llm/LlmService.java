/*
 * Hides how a prompt reaches a chat model: callers always get a Flux of responses, whether the
 * implementation streams chunks or emits one whole reply.
 */
package com.drarenor.aiready.graph.rag.agent.service.llm;

import com.drarenor.aiready.graph.rag.agent.util.ChatResponseUtil;

import org.springframework.ai.chat.model.ChatResponse;

import reactor.core.publisher.Flux;

/**
 * 大模型调用服务；不指定客户端时使用 graphopenAiChatClient
 */
public interface LlmService {

    Flux<ChatResponse> callUser(String userText);

    /**
     * @param beanName 使用的ChatClient的bean名称
     */
    Flux<ChatResponse> callUser(String userText, String beanName);

    String callStringUser(String userText);

    /**
     * Maps each response to its text, with an empty string where a response has none.
     */
    default Flux<String> toStringFlux(Flux<ChatResponse> chatResponseFlux) {
        return chatResponseFlux.map(ChatResponseUtil::getText);
    }
}
