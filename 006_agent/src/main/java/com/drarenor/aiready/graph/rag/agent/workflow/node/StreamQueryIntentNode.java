/*
 * Graph node that classifies the user's query with the LLM, adding the chat's markdown history
 * when a chat id is present. It streams the JSON reply to the user between status messages and
 * JSON signs, and returns the stream under QUERY_INTENT_NODE_OUTPUT through BaseNodeAction's
 * doApply. The completion mapper parses the reply text and saves a chat history row when the reply
 * has a non-empty result. It then returns followUp, followUpQuestion and result.
 */
package com.drarenor.aiready.graph.rag.agent.workflow.node;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.alibaba.fastjson2.JSONObject;
import com.drarenor.aiready.graph.rag.agent.annotation.Node;
import com.drarenor.aiready.graph.rag.agent.enums.TextType;
import com.drarenor.aiready.graph.rag.agent.node.BaseNodeAction;
import com.drarenor.aiready.graph.rag.agent.prompt.PromptHelper;
import com.drarenor.aiready.graph.rag.agent.service.ChatHistoryService;
import com.drarenor.aiready.graph.rag.agent.service.llm.LlmService;
import com.drarenor.aiready.graph.rag.agent.util.ChatResponseUtil;
import com.drarenor.aiready.graph.rag.agent.util.FluxUtil;
import com.drarenor.aiready.graph.rag.agent.util.StateUtils;
import com.drarenor.aiready.graph.rag.common.util.JsonUtils;
import com.drarenor.aiready.graph.rag.db.bo.ChatHistory;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;

@Slf4j
@Service
@Node(desc = "意图识别", name = "StreamQueryIntentNode")
public class StreamQueryIntentNode implements BaseNodeAction {

    @Autowired
    private ChatHistoryService chatHistoryService;

    @Autowired
    private LlmService llmService;

    @Override
    public Map<String, Object> doApply(OverAllState state) throws Exception {

        String input = StateUtils.getDefaultNullStringValue(state, "input");
        String chatId = StateUtils.getDefaultNullStringValue(state, "chatid");
        logger.info("queryIntentNode: 识别用户查询意图 :{} ", input);

        String hisChats = "";
        // hasLength is false for both null and empty, so in those cases the prompt gets empty
        // history and no lookup runs.
        if (StringUtils.hasLength(chatId)) {
            hisChats = chatHistoryService.getHistoryListMd(chatId);
        }

        Flux<ChatResponse> responseFlux = llmService.callUser(
                PromptHelper.buildIntentRecognitionPrompt(hisChats, input)
        );

        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGenerator(
                this.getClass(),
                state,
                responseFlux,
                Flux.just(
                        ChatResponseUtil.createResponse("正在进行意图识别..."),
                        ChatResponseUtil.createPureResponse(TextType.JSON.getStartSign())
                ),
                Flux.just(
                        ChatResponseUtil.createPureResponse(TextType.JSON.getEndSign()),
                        ChatResponseUtil.createResponse("意图识别完成！")
                ),
                (result) -> {
                    logger.info("测试traceId");
                    // A reply with no JSON (e.g. empty) gives no intent.
                    JSONObject resultJson = JsonUtils.parseObjectIn(result);
                    // 如果识别到了意图，则存进历史表
                    String resultData = resultJson.getString("result");
                    // Only a non-empty result is saved. The whole raw reply, not just result, goes
                    // into dbData, stored with the chat id and input.
                    if (StringUtils.hasLength(resultData)) {
                        ChatHistory h = new ChatHistory();
                        h.setChatid(chatId);
                        h.setQuery(input);
                        h.setDbData(result);
                        chatHistoryService.add(h);
                    }

                    // A HashMap, as a field the reply omits or nulls is a null value here.
                    Map<String, Object> map = new HashMap<>();
                    map.put("followUp", resultJson.getBoolean("followUp"));
                    map.put("followUpQuestion", resultJson.getString("followUpQuestion"));
                    map.put("result", resultData);
                    return map;
                });

        return Map.of("QUERY_INTENT_NODE_OUTPUT", generator);
    }
}
