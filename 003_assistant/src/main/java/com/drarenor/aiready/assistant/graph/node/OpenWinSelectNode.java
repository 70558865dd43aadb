/*
 * Turns the model's reading of the user input into back-fill requests for a form held in the
 * shared context map, then checks that form with the user. apply takes the form edit request, the
 * job UI entity and any earlier confirmation data from that map. It streams the model reply
 * between JSON markers and, once the reply is assembled, sends one back-fill request per
 * openWinSelect entry to SmartcomputeService. If the reply also carries non-empty confirmation
 * data, that data is stored per chat and returned for confirmation. Otherwise the form is
 * validated against the UI entity's markdown, and either the validation message or the user-facing
 * text becomes the result.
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
import com.drarenor.aiready.assistant.component.WindowChatMemory;
import com.drarenor.aiready.assistant.dto.FormEditRequest;
import com.drarenor.aiready.assistant.dto.FormOpenWinBackFillRequest;
import com.drarenor.aiready.assistant.graph.UserConfirmService;
import com.drarenor.aiready.assistant.graph.entity.KnoJobInfo;
import com.drarenor.aiready.assistant.graph.prompt.PromptHelper;
import com.drarenor.aiready.assistant.http.SmartcomputeService;
import com.drarenor.aiready.assistant.service.AssistantChatHistoryService;
import com.drarenor.aiready.assistant.service.llm.AssistantLlmService;
import com.drarenor.aiready.assistant.util.ChatResponseUtil;
import com.drarenor.aiready.assistant.util.FluxUtil;
import com.drarenor.aiready.assistant.util.StateUtils;
import com.drarenor.aiready.assistant.util.TextType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;

/***
 * 开窗回填
 */
@AssistantNode(desc = "开窗回填", name = "OpenWinSelectNode")
@Service
public class OpenWinSelectNode implements NodeAction {

    private static final Logger logger = LoggerFactory.getLogger(OpenWinSelectNode.class);

    private String inputKey;
    private String outputKey;
    private String nodeName;
    private String chatId;

    private ChatClient chatClient;

    private static RedisService redisService;

    private WindowChatMemory windowMemory;

    private static StreamService streamService;


    /**
     * builder sets this to the caller's map. apply reads the form edit request and the
     * confirmation data under keys suffixed with the chat id, but reads the UI entity under the
     * plain key uiEntity.
     */
    private Map<String, Object> agentContextMap = new HashMap<>();

    /**
     * Static and written by each constructor call, so builder can hand these services to new
     * instances without any injection of its own.
     */
    private static AssistantChatHistoryService assistantChatHistoryService;
    private static AssistantLlmService assistantLlmService;
    private static SmartcomputeService smartcomputeService;

    private static UserConfirmService userConfirmService;

    /**
     * Copies the injected services into static fields for builder to read. An instance built only
     * through this constructor keeps an empty context map.
     */
    public OpenWinSelectNode(@Autowired AssistantLlmService assistantLlmService,
                             @Autowired AssistantChatHistoryService assistantChatHistoryService,
                             @Autowired SmartcomputeService smartcomputeService, @Autowired UserConfirmService userConfirmService, @Autowired RedisService redisService) {
        this.smartcomputeService = smartcomputeService;
        this.assistantChatHistoryService = assistantChatHistoryService;
        this.redisService = redisService;
        this.assistantLlmService = assistantLlmService;
        this.userConfirmService= userConfirmService;

    }

    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {

        String chatId = StateUtils.getDefaultNullStringValue(state, "chatid");
        String functionCode = StateUtils.getDefaultNullStringValue(state, "JOB_FUNCTION_CODE");
        String userInput = StateUtils.getDefaultNullStringValue(state, "user_input");
        // Must already be in the context map for this chat. Its form id is read right away for the
        // prompt, and its job code, product fields, form id and type key are copied into every
        // back-fill request.
        FormEditRequest formEditRequest = (FormEditRequest) agentContextMap.get("form_update_request_" + chatId);
        //获取作业描述内容
        KnoJobInfo uiEntity = (KnoJobInfo) agentContextMap.get("uiEntity");
        //获取重新开窗确认内容
        String openWinConfirmData = "";
        // Confirmation data left by an earlier apply in the same chat is fed back into the prompt.
        // Otherwise an empty string is sent.
        if (agentContextMap.containsKey("openwin_confirm_data_" + chatId)) {
            openWinConfirmData = (String) agentContextMap.get("openwin_confirm_data_" + chatId);
        }
        // 调用LLm
        Flux<ChatResponse> responseFlux = assistantLlmService.callUser(PromptHelper.buildOpenWinSelectPrompt(formEditRequest.getFormId(),userInput,openWinConfirmData));

        // 使用FluxUtil创建流式生成器
        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGenerator(
                this.getClass(),
                state,
                responseFlux,
                Flux.just(
                        ChatResponseUtil.createResponse("正在开窗回填..."),
                        ChatResponseUtil.createPureResponse(TextType.JSON.getStartSign())
                ),
                Flux.just(
                        ChatResponseUtil.createPureResponse(TextType.JSON.getEndSign()),
                        ChatResponseUtil.createResponse("\n开窗回填完成！")
                ),
                assembledContent -> {
                    String resultData = "";
                    FormOpenWinBackFillRequest formOpenWinBackFillRequest = new FormOpenWinBackFillRequest();
                    // The reply is expected to be a JSON object with optional openWinSelect and
                    // openWinConfirmData arrays, and either may be absent.
                    Map resultMap = JSONObject.parseObject(assembledContent, Map.class);
                    // Back-fill requests go out before the confirmation check, so they are sent
                    // even when the reply also asks for confirmation.
                    if (resultMap.containsKey("openWinSelect") && resultMap.get("openWinSelect") instanceof List) {
                        List openWinSelects = (List) resultMap.get("openWinSelect");
                        // Each entry gets a fresh request, so an entry without "id" or "rows"
                        // leaves them unset instead of keeping the previous entry's values.
                        for (Object o : openWinSelects) {
                            if (o != null  && o instanceof Map) {
                                formOpenWinBackFillRequest = new FormOpenWinBackFillRequest();
                                Map openWinSelectOne = (Map) o;
                                if (openWinSelectOne.containsKey("id") && openWinSelectOne.get("id")!= null) {
                                    formOpenWinBackFillRequest.setOpenWinConfigId(openWinSelectOne.get("id").toString());
                                }
                                // rows is passed on only when it is a list. Any other value leaves
                                // data unset, but the request is still sent.
                                if (openWinSelectOne.containsKey("rows") && openWinSelectOne.get("rows") != null && openWinSelectOne.get("rows") instanceof List) {
                                    formOpenWinBackFillRequest.setData((List) openWinSelectOne.get("rows"));
                                }
                                // Form identifiers always come from the stored edit request, never
                                // from the model reply.
                                formOpenWinBackFillRequest.setJobCode(formEditRequest.getJobCode());
                                formOpenWinBackFillRequest.setProductVersion(formEditRequest.getProductVersion());
                                formOpenWinBackFillRequest.setProductId(formEditRequest.getProductId());
                                formOpenWinBackFillRequest.setFormId(formEditRequest.getFormId());
                                formOpenWinBackFillRequest.setTypekey(formEditRequest.getTypekey());

                                // One service call per object entry, in list order. For example,
                                // entries with ids 7 and 9 give two calls, with openWinConfigId
                                // "7" and then "9".
                                smartcomputeService.openWindowBackFilled(formOpenWinBackFillRequest);
                            }
                        }
                    }
                    if (resultMap.containsKey("openWinConfirmData") && resultMap.get("openWinConfirmData") instanceof List) {//确认用户输入 or 用户输入录入&开窗界面录入的内容：集合确认
                        List confirmData = (List) resultMap.get("openWinConfirmData");
                        // An empty list falls through to validation, the same as an absent one.
                        if (!CollectionUtils.isEmpty(confirmData)) {
                            resultData = JSONObject.toJSONString(resultMap.get("openWinConfirmData"));
                            // Overwrites any earlier confirmation data for this chat, so the next
                            // apply prompts with this latest set.
                            agentContextMap.put("openwin_confirm_data_" + chatId,resultData);
                            // Returns early with openwin_confirm_output set to true and skips
                            // validation, so the result is the pending items as JSON rather than a
                            // form check.
                            return Map.of("result", resultData,
                                    "chatid", chatId,
                                    "openwin_confirm_output",true,
                                    "JOB_FUNCTION_CODE", functionCode,
                                    "user_input", userInput);
                        }
                    }
                    //校验数据格式 是否符合用户表单界面重新输入
                    String validateResult=  userConfirmService.validateData(formEditRequest, uiEntity.getUiEntityContentMd(), null);
                    // uiEntity must be in the context map by this point, because its markdown is
                    // read just above. commons-lang3 isEmpty treats null and "" alike, so either
                    // one counts as passing validation.
                    if (!StringUtils.isEmpty(validateResult)) {
                        resultData = validateResult;
                    }else {
                        // Reached only when validation passes, and builds the result from the same
                        // form request and UI entity markdown.
                        resultData = userConfirmService.toUser(formEditRequest, uiEntity.getUiEntityContentMd());
                    }

                    // Unlike the early return, this map carries no openwin_confirm_output entry.
                    return Map.of("result", resultData,
                            "chatid", chatId,
                            "JOB_FUNCTION_CODE", functionCode,
                            "user_input", userInput);
                }
        );

        return Map.of(outputKey, generator);

    }

    /**
     * The Spring-created bean must exist first, because the constructor call below passes the
     * static services, which stay null until that bean's constructor has run.
     */
    public static OpenWinSelectNode builder(String nodeName, String inputKey, String outputKey, Map<String, Object> agentContextMap) {

        OpenWinSelectNode openWinNode = new OpenWinSelectNode(assistantLlmService, assistantChatHistoryService, smartcomputeService, userConfirmService,redisService);
        openWinNode.inputKey = inputKey;
        openWinNode.outputKey = outputKey;
        openWinNode.nodeName = nodeName;
        // The node keeps a reference to the caller's map, so confirmation data written by apply
        // stays there for later applies and for the caller.
        openWinNode.agentContextMap = agentContextMap;
        return openWinNode;
    }

}
