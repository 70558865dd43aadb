/*
 * Graph node that has the language model phrase a clarification for the user and streams the
 * reply. apply picks a search, open-window-confirm or plain prompt from the state and wraps the
 * model stream in progress messages and markdown marks. On completion it saves non-empty output to
 * chat history and writes result and user_input back. Spring's bean constructor fills the static
 * services, and builder-made instances reuse them with their own output key and context map.
 */
package com.drarenor.aiready.assistant.graph.node;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.aiready.assistant.annotation.AssistantNode;
import com.drarenor.aiready.assistant.component.StreamService;
import com.drarenor.aiready.assistant.graph.entity.ChatHistory;
import com.drarenor.aiready.assistant.graph.entity.KnoJobInfo;
import com.drarenor.aiready.assistant.graph.prompt.PromptHelper;
import com.drarenor.aiready.assistant.service.AssistantChatHistoryService;
import com.drarenor.aiready.assistant.service.llm.AssistantLlmService;
import com.drarenor.aiready.assistant.util.ChatResponseUtil;
import com.drarenor.aiready.assistant.util.FluxUtil;
import com.drarenor.aiready.assistant.util.StateUtils;
import com.drarenor.aiready.assistant.util.TextType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;

@Service
@AssistantNode(desc = "数据澄清", name = "ClarifierNode")
public class AssistantClarifierNode implements NodeAction {

    private static final Logger logger = LoggerFactory.getLogger(AssistantClarifierNode.class);


    /**
     * Shared by reference with the builder's caller, and the search branch expects a KnoJobInfo
     * under key uiEntity.
     */
    private Map<String, Object> agentContextMap = new HashMap<>();

    private static AssistantLlmService assistantLlmService;

    /**
     * Key under which apply returns the generator. It must be set by builder, since Map.of rejects
     * a null key.
     */
    private String outputKey;

    private String nodeName;

    private static AssistantChatHistoryService assistantChatHistoryService;

    private String chatId;

    private static StreamService streamService;


    public AssistantClarifierNode(@Autowired AssistantLlmService assistantLlmService, @Autowired
    AssistantChatHistoryService assistantChatHistoryService, @Autowired StreamService streamService) {
        AssistantClarifierNode.assistantChatHistoryService = assistantChatHistoryService;
        AssistantClarifierNode.streamService = streamService;
        AssistantClarifierNode.assistantLlmService = assistantLlmService;
    }


    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {
        // 获取各种参数
        String chatId = StateUtils.getDefaultNullStringValue(state, "chatid");

        // 用户输入
        String userInput = StateUtils.getDefaultNullStringValue(state, "user_input");

        // Text left in result by an earlier node, or empty when absent; it is the content the
        // prompts ask to clarify.
        String clarifier = state.value("result", String.class).orElse("");

        // 意图识别分类
        String intentType = StateUtils.getDefaultNullStringValue(state, "intent_type");

        // 开窗确认的内容
        Boolean openWinConfirm = state.value("openwin_confirm_output", Boolean.class).orElse(false);

        // 提示
        if ("INTENT_TYPE_SEARCH".equals(intentType)) {
            // Throws NullPointerException if no uiEntity entry was put in the context map.
            // toJSONString serializes the markdown content, so it reaches the prompt as a quoted,
            // escaped JSON string.
            KnoJobInfo knoJobInfo = (KnoJobInfo) agentContextMap.get("uiEntity");
            clarifier = PromptHelper.buildSearch2UserPrompt(clarifier, JSONObject.toJSONString(knoJobInfo.getUiEntityContentMd()));
        } else if (openWinConfirm) {
            clarifier = PromptHelper.buildOpenwinConfirmPrompt(userInput, clarifier);
        } else {
            clarifier = "根据用户输入：" + userInput + "，需要澄清的信息是：" + clarifier + "，请将澄清的信息直接返回给我，不需要其他多余的描述。";
        }
        Flux<ChatResponse> chatResponseFlux = assistantLlmService.callUser(clarifier);

        // 生成器 - 使用大模型进行流式输出
        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGenerator(
                this.getClass(), state, chatResponseFlux,
                // 在开始之前输出一段提示信息
                Flux.just(
                        ChatResponseUtil.createResponse("正在澄清..."),
                        ChatResponseUtil.createPureResponse(TextType.MARK_DOWN.getStartSign())
                ),
                // 在结束之后输出一段提示信息
                Flux.just(
                        ChatResponseUtil.createPureResponse(TextType.MARK_DOWN.getEndSign()),
                        ChatResponseUtil.createResponse("\n澄清完成！")
                ),
                // 对结果进行处理写入state状态机中
                result -> {
                    // Only non-empty output is recorded in history, under this node's chat id and
                    // the original user input.
                    if (StringUtils.hasLength(result)) {
                        ChatHistory chatHistory = new ChatHistory();
                        chatHistory.setChatid(chatId);
                        chatHistory.setUserInput(userInput);
                        chatHistory.setContent("\n待澄清内容：" + result);
                        assistantChatHistoryService.add(chatHistory);
                    }
                    // Map.of rejects null values, so result and userInput must be non-null here,
                    // and user_input is written back unchanged.
                    return Map.of("result", result, "user_input", userInput);
                }
        );

        // The caller receives the stream itself under outputKey, and the state updates come from
        // the handler above rather than from this map.
        return Map.of(outputKey, generator);
    }

    /**
     * Call this only after Spring has built the bean, or the static services are still null. The
     * context map is kept by reference, so later changes by the caller show up in apply.
     */
    public static AssistantClarifierNode builder(String nodeName, String outputKey,
                                                 Map<String, Object> agentContextMap) {
        AssistantClarifierNode clarifierNode = new AssistantClarifierNode(AssistantClarifierNode.assistantLlmService,
                AssistantClarifierNode.assistantChatHistoryService, streamService);
        clarifierNode.nodeName = nodeName;
        clarifierNode.outputKey = outputKey;
        clarifierNode.agentContextMap = agentContextMap;
        return clarifierNode;
    }

}
