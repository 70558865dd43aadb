/*
 * Graph node that asks the LLM for a clarifying question once an error code has been placed in the
 * state, and streams that question to the user. apply picks a prompt for the error code through
 * getProbablePrompt, which reads the input, chat id and entity list from the state and loads the
 * chat's markdown history. FluxUtil wraps the streamed reply between status and markdown-sign
 * messages. The completion mapper prefixes the collected text with a fixed "did you mean" phrase
 * under result. The node returns a map that holds only the stream, under CLARIFIER_NODE_OUTPUT.
 */
package com.drarenor.aiready.graph.rag.agent.workflow.node;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.drarenor.aiready.graph.rag.agent.annotation.Node;
import com.drarenor.aiready.graph.rag.agent.enums.TextType;
import com.drarenor.aiready.graph.rag.agent.prompt.PromptHelper;
import com.drarenor.aiready.graph.rag.agent.service.ChatHistoryService;
import com.drarenor.aiready.graph.rag.agent.service.llm.LlmService;
import com.drarenor.aiready.graph.rag.agent.util.ChatResponseUtil;
import com.drarenor.aiready.graph.rag.agent.util.FluxUtil;
import com.drarenor.aiready.graph.rag.agent.util.StateUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

/**
 * 根据错误码生成澄清提示，询问用户可能想问的问题
 */
@Node(desc = "数据澄清", name = "StreamClarifierNode")
@Service
public class StreamClarifierNode implements NodeAction {
    private static final Logger logger = LoggerFactory.getLogger(StreamClarifierNode.class);

    @Autowired
    private LlmService llmService;

    @Autowired
    private ChatHistoryService chatHistoryService;

    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {
        String errorCode = StateUtils.getDefaultNullStringValue(state, "errorCode");
        String probablePrompt = getProbablePrompt(errorCode, state);
        Flux<ChatResponse> chatResponseFlux = llmService.callUser(probablePrompt);
        // The start messages show a status line and then the markdown start sign. The end messages
        // close the markdown block and then report completion, so the client sees the model text
        // fenced between them.
        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGenerator(
                this.getClass(),
                state,
                chatResponseFlux,
                Flux.just(
                        ChatResponseUtil.createResponse("正在澄清节点..."),
                        ChatResponseUtil.createPureResponse(TextType.MARK_DOWN_TEXT.getStartSign())
                ),
                Flux.just(
                        ChatResponseUtil.createPureResponse(TextType.MARK_DOWN_TEXT.getEndSign()),
                        ChatResponseUtil.createResponse("澄清节点完成！")
                ),
                (result) -> Map.of("result", "您是否想问的是：" + result));
        return Map.of("CLARIFIER_NODE_OUTPUT", generator);
    }

    private String getProbablePrompt(String code, OverAllState state) {
        String prompt = "";
        // The prompt carries the current Asia/Shanghai time to the second.
        String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String input = StateUtils.getDefaultNullStringValue(state, "input");
        String chatId = StateUtils.getDefaultNullStringValue(state, "chatid");
        String entityList = StateUtils.getDefaultNullStringValue(state, "tables");
        String chatHistory = chatHistoryService.getHistoryListMd(chatId);
        // noCase asks the model for probable entities, and errorSql and noData share the
        // probable-question prompt. Any other code leaves prompt as an empty string, and that
        // empty string is what gets sent to the model.
        switch (code) {
            case "noCase":
                prompt = PromptHelper.buildClarifierProbableEntityPrompt(currentTime, input, entityList, chatHistory);
                break;
            case "errorSql":
            case "noData":
                prompt = PromptHelper.buildClarifierProbableQuestionPrompt(currentTime, input, entityList, chatHistory);
                break;
            default:
                break;
        }
        return prompt;
    }

}
