/*
 * Creates a form through the remote compute service, streams a rendered UI payload to the user,
 * then records follow-up state for the chat. apply reads the create request and the UI entity that
 * earlier steps placed in the shared context map, calls dataInit, and returns a single error
 * message if that fails. On success it fills the togui_request.json template and streams it
 * between TOGUI start and end markers. Its completion callback stores the form id and a
 * FormEditRequest under per-chat keys that EditText2KvNode and DataSubmitNode read, then returns
 * either the open-window selection data with a confirmation flag or text for the user.
 */
package com.drarenor.aiready.assistant.graph.node;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.aiready.assistant.annotation.AssistantNode;
import com.drarenor.aiready.assistant.component.RedisService;
import com.drarenor.aiready.assistant.component.StreamService;
import com.drarenor.aiready.assistant.component.domain.SplitStrategy;
import com.drarenor.aiready.assistant.dto.FormCreateRequest;
import com.drarenor.aiready.assistant.dto.FormCuiDataCreateResponse;
import com.drarenor.aiready.assistant.dto.FormEditRequest;
import com.drarenor.aiready.assistant.graph.UserConfirmService;
import com.drarenor.aiready.assistant.graph.entity.ChatHistory;
import com.drarenor.aiready.assistant.graph.entity.KnoJobInfo;
import com.drarenor.aiready.assistant.graph.loadjson.JsonPlaceholderReplacer;
import com.drarenor.aiready.assistant.http.SmartcomputeService;
import com.drarenor.aiready.assistant.service.AssistantChatHistoryService;
import com.drarenor.aiready.assistant.util.ChatResponseUtil;
import com.drarenor.aiready.assistant.util.DateTimeTools;
import com.drarenor.aiready.assistant.util.FluxUtil;
import com.drarenor.aiready.assistant.util.StateUtils;
import com.drarenor.aiready.assistant.util.TextType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;

@Service
@AssistantNode(desc = "创建表单", name = "DataInitNode")
public class DataInitNode implements NodeAction {

    private String inputKey;

    /**
     * State key under which apply returns its flux; builder sets it, and Map.of throws on a null
     * key, so a node without one fails when it returns.
     */
    private String outputKey;

    private String chatId;

    private String nodeName;

    private static RedisService redisService;

    private static StreamService streamService;

    private static SmartcomputeService smartcomputeService;

    /**
     * Per-chat working data shared with other nodes; builder replaces this default with the
     * caller's map, so entries written here are visible to every holder of that same map.
     */
    private Map<String, Object> agentContextMap = new HashMap<>();

    private static AssistantChatHistoryService assistantChatHistoryService;

    private static UserConfirmService userConfirmService;

    /**
     * Spring calls this with the injected services, and they are kept in static fields so that
     * instances made by builder, which passes the same statics back in, share them.
     */
    public DataInitNode(@Autowired UserConfirmService userConfirmService, @Autowired AssistantChatHistoryService assistantChatHistoryService,
                        @Autowired SmartcomputeService smartcomputeService, @Autowired RedisService redisService, @Autowired StreamService streamService) {
        DataInitNode.userConfirmService = userConfirmService;
        DataInitNode.assistantChatHistoryService = assistantChatHistoryService;
        DataInitNode.smartcomputeService = smartcomputeService;
        DataInitNode.redisService = redisService;
        DataInitNode.streamService = streamService;
    }


    @Override
    public Map<String, Object> apply(OverAllState state) throws IOException {
        DateTimeTools.getNow();
        String chatId = StateUtils.getDefaultNullStringValue(state, "chatid");
        String functionCode = StateUtils.getDefaultNullStringValue(state, "JOB_FUNCTION_CODE");
        // Both entries must already be in the context map; the create request is keyed per chat,
        // while uiEntity uses a single key for all chats that share the map.
        FormCreateRequest formCreateRequest = (FormCreateRequest) agentContextMap.get("form_create_request_" + chatId);
        KnoJobInfo uiEntity = (KnoJobInfo) agentContextMap.get("uiEntity");
        // 调用远程系统调用生成数据
        FormCuiDataCreateResponse dataResult = smartcomputeService.dataInit(formCreateRequest);
        // A response carrying a message key counts as failure: the user sees 表单创建失败： followed by
        // the message, and no form id or follow-up state is stored.
        if (dataResult.containsKey("message")) {
            return Map.of(outputKey, Flux.just(ChatResponseUtil.createResponse("表单创建失败：" + dataResult.get("message").toString())));
        } else {
            // Sets the form id on the same request object held in the context map, so later
            // readers of form_create_request_<chatId> see it.
            formCreateRequest.setFormId(dataResult.get("formId").toString());
            String userInput = StateUtils.getDefaultNullStringValue(state, "user_input");
            String title = "查看" + uiEntity.getUiEntityDisplayName();
            String jobCode = uiEntity.getCode();
            String typekey = uiEntity.getBusinessObjectCode();
            Map<String, String> params = new HashMap<>();
            // 添加参数
            params.put("title", title);
            params.put("jobCode", jobCode);
            params.put("typekey", typekey);
            params.put("productId", uiEntity.getProductName());
            params.put("productVersion", uiEntity.getProductVersion());
            params.put("formId", dataResult.getFormId());
            // Each params entry fills the placeholder of the same name in togui_request.json, and
            // the filled JSON becomes the streamed payload.
            String outContent = JsonPlaceholderReplacer.replaceJsonPlaceholders("togui_request.json",
                    params);
            Flux<ChatResponse> chatResponseFlux = streamService.buildChatResponseFlux(
                    outContent,
                    SplitStrategy.ALL_JSON, 10L
            );
            // The prefix shows a progress line and opens the TOGUI block, and the suffix closes it
            // and reports completion; the lambda builds the state update and does not read the
            // result passed to it.
            Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGenerator(this.getClass(), state, chatResponseFlux, Flux.just(ChatResponseUtil.createResponse("正在创建表单..."),
                    ChatResponseUtil.createPureResponse(TextType.TOGUI.getStartSign())), Flux.just(ChatResponseUtil.createPureResponse(TextType.TOGUI.getEndSign()),
                    ChatResponseUtil.createResponse("\n表单创建完成！")), result -> {
                String resultData = "";
                FormEditRequest formEditRequest = new FormEditRequest();
                formEditRequest.setJobCode(formCreateRequest.getJobCode());
                formEditRequest.setProductVersion(formCreateRequest.getProductVersion());
                formEditRequest.setProductId(formCreateRequest.getProductId());
                formEditRequest.setFormId(dataResult.getFormId());
                formEditRequest.setTypekey(typekey);
                // Key example: job code J1 and chat c9 give TbcData_J1_c9, which EditText2KvNode
                // looks up with the UI entity's code; the request stored next replaces any earlier
                // one for that chat.
                agentContextMap.put("TbcData_" + formCreateRequest.getJobCode() + "_" + chatId, dataResult.getFormId());
                agentContextMap.put("form_update_request_" + chatId, formEditRequest);

                // History is written only when the create request carried initial data, saved as
                // JSON after a pending-confirmation label.
                if (formCreateRequest.getInitialData() != null) {
                    ChatHistory chatHistory = new ChatHistory();
                    chatHistory.setChatid(chatId);
                    chatHistory.setUserInput(userInput);
                    chatHistory.setContent("\n待确认的内容：" + JSONObject.toJSONString(formCreateRequest.getInitialData()));
                    assistantChatHistoryService.add(chatHistory);
                }

                // Open-window selections take priority: when present they are serialized, kept
                // under openwin_confirm_data_<chatId> and returned with openwin_confirm_output set
                // to true, skipping validation.
                if (!CollectionUtils.isEmpty(dataResult.getOpenWinSelect())) {
                    resultData = JSONObject.toJSONString(dataResult.getOpenWinSelect());
                    agentContextMap.put("openwin_confirm_data_" + chatId, resultData);


                    // Map.of throws on null values, so chatId, functionCode and userInput must all
                    // be non-null here and in the map below.
                    return Map.of("result", resultData,
                            "chatid", chatId,
                            "openwin_confirm_output", true,
                            "JOB_FUNCTION_CODE", functionCode,
                            "user_input", userInput
                    );
                } else {
                    // Non-empty validation text is returned as is; only when validation reports
                    // nothing is the confirmation text from toUser used.
                    String validateResult = userConfirmService.validateData(formEditRequest, uiEntity.getUiEntityContentMd(), null);
                    if (!StringUtils.isEmpty(validateResult)) {
                        resultData = validateResult;
                    } else {
                        resultData = userConfirmService.toUser(formEditRequest, uiEntity.getUiEntityContentMd());
                    }
                }
                return Map.of("result", resultData,
                        "chatid", chatId,
                        "JOB_FUNCTION_CODE", functionCode,
                        "user_input", userInput
                );
            });
            return Map.of(outputKey, generator);
        }
    }


    /**
     * Creates a separately configured node from the static services, so it must run after Spring
     * has constructed the bean; before that, every service argument is null.
     */
    public static DataInitNode builder(String nodeName, String inputKey, String outputKey, Map<String, Object> agentContextMap) {
        DataInitNode dataInitNode = new DataInitNode(userConfirmService, assistantChatHistoryService, smartcomputeService, redisService, streamService);
        dataInitNode.inputKey = inputKey;
        dataInitNode.outputKey = outputKey;
        dataInitNode.nodeName = nodeName;
        dataInitNode.agentContextMap = agentContextMap;
        return dataInitNode;
    }
}
