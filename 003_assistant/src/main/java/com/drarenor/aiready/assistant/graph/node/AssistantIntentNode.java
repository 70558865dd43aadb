/*
 * Graph node that classifies the user's request with the language model, using the chat's stored
 * history as context. apply builds the intent-recognition prompt and streams the model's reply
 * between JSON start and end marks with progress messages. It then parses the reply, and when its
 * result field is non-empty it replaces user_input with it while resetting result to an empty
 * string. As with the clarifier, the Spring-built bean fills the static services, and builder
 * makes per-graph copies that reuse them.
 */
package com.drarenor.aiready.assistant.graph.node;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.aiready.assistant.annotation.AssistantNode;
import com.drarenor.aiready.assistant.component.RedisService;
import com.drarenor.aiready.assistant.component.WindowChatMemory;
import com.drarenor.aiready.assistant.graph.prompt.PromptHelper;
import com.drarenor.aiready.assistant.service.AssistantChatHistoryService;
import com.drarenor.aiready.assistant.service.llm.AssistantLlmService;
import com.drarenor.aiready.assistant.util.ChatResponseUtil;
import com.drarenor.aiready.assistant.util.DateTimeTools;
import com.drarenor.aiready.assistant.util.FluxUtil;
import com.drarenor.aiready.assistant.util.StateUtils;
import com.drarenor.aiready.assistant.util.TextType;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;

@Service
@AssistantNode(desc = "意图识别", name = "IntentNode")
public class AssistantIntentNode implements NodeAction {


    private String inputKey;

    private String outputKey;

    private String nodeName;

    private String chatId;

    private static RedisService redisService;

    private Map<String, Object> agentContextMap = new HashMap<>();


    private static PgVectorStore pgVectorStore;

    private static VectorStore vectorStoreMemory;

    private static AssistantChatHistoryService assistantChatHistoryService;

    private static AssistantLlmService assistantLlmService;


    /**
     * Qualifiers pick the assistantOpenAiPgVectorStore and vectorStoreMemory beans. All five
     * services go into statics that builder-made instances share.
     */
    public AssistantIntentNode(@Autowired AssistantLlmService assistantLlmService, @Autowired
    AssistantChatHistoryService assistantChatHistoryService, @Autowired RedisService redisService,
                               @Qualifier("assistantOpenAiPgVectorStore") PgVectorStore pgVectorStore,
                               @Qualifier("vectorStoreMemory") VectorStore vectorStoreMemory) {
        AssistantIntentNode.assistantChatHistoryService = assistantChatHistoryService;
        AssistantIntentNode.assistantLlmService = assistantLlmService;
        AssistantIntentNode.pgVectorStore = pgVectorStore;
        AssistantIntentNode.redisService = redisService;
        AssistantIntentNode.vectorStoreMemory = vectorStoreMemory;
    }

    @Override
    public Map<String, Object> apply(OverAllState state) throws JsonProcessingException {

        DateTimeTools.getNow();

        // 获取各种参数
        String chatId = StateUtils.getDefaultNullStringValue(state, "chatid");
        // Held in an AtomicReference because the result handler is a lambda, which can only
        // capture effectively final locals, yet it must replace the user input.
        AtomicReference<String> userInput = new AtomicReference<>(StateUtils.getDefaultNullStringValue(state, "user_input"));
        String hisChats = "";
        // Without a chat id, no history is loaded and the prompt gets an empty history string.
        if (StringUtils.hasLength(chatId)) {
            hisChats = assistantChatHistoryService.getHistoryListMd(chatId);
        }

        // 提示词
        String prompt = PromptHelper.buildIntentRecognitionPrompt(hisChats, userInput.get());

        Flux<ChatResponse> responseFlux = assistantLlmService.callUser(prompt);

        // 生成器
        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGenerator(this.getClass(), state, responseFlux,
                // 在开始之前输出一段提示信息
                Flux.just(
                        ChatResponseUtil.createResponse("正在意图识别索..."),
                        ChatResponseUtil.createPureResponse(TextType.JSON.getStartSign())
                ),
                // 在结束之后输出一段提示信息
                Flux.just(
                        ChatResponseUtil.createPureResponse(TextType.JSON.getEndSign()),
                        ChatResponseUtil.createResponse("\n意图识别完成！")
                ),
                // 对结果进行处理写入state状态机中
                result -> {
                    // The reply must be a JSON object, and malformed text makes parseObject throw.
                    // For example, {"result":"list orders"} sets user_input to list orders, while
                    // a missing or empty result keeps the original input.
                    JSONObject resultJson = JSONObject.parseObject(result);
                    String resultData = resultJson.getString("result");
                    if (StringUtils.hasLength(resultData)) {
                        userInput.set(resultData);
                    }

                    // result is reset to an empty string, a key AssistantClarifierNode reads.
                    // Map.of rejects nulls, so chatId and the user input must be non-null here.
                    return Map.of("result", "", "chatid", chatId, "user_input", userInput.get());
                }
        );


        // Returned under the builder-set outputKey. Map.of rejects a null key, so apply needs an
        // instance made by builder.
        return Map.of(outputKey, generator);
    }

    /**
     * Needs the Spring bean to exist first so the statics are filled, and the context map is kept
     * by reference.
     */
    public static AssistantIntentNode builder(String nodeName, String inputKey, String outputKey,
                                              WindowChatMemory windowMemory, Map<String, Object> agentContextMap) {
        AssistantIntentNode intentNode = new AssistantIntentNode(AssistantIntentNode.assistantLlmService,
                AssistantIntentNode.assistantChatHistoryService, redisService, pgVectorStore, vectorStoreMemory);
        intentNode.inputKey = inputKey;
        intentNode.outputKey = outputKey;
        intentNode.nodeName = nodeName;
        intentNode.agentContextMap = agentContextMap;
        return intentNode;
    }
}
