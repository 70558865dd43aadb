/*
 * Sends an edited form to the backend and reports the outcome. apply() reads the FormEditRequest
 * stored in agentContextMap under "form_update_request_" plus the chat id, which must already be
 * there. It fills the togui_request.json template with the entity's title, job code, type key,
 * product and form id, and streams the result between the TOGUI signs. When the generator calls
 * back, editData runs. The callback then returns one of four results: an error, open-window
 * choices to confirm, a validation message, or the summary from UserConfirmService.toUser.
 */
package com.drarenor.aiready.assistant.graph.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.aiready.assistant.annotation.AssistantNode;
import com.drarenor.aiready.assistant.component.RedisService;
import com.drarenor.aiready.assistant.component.StreamService;
import com.drarenor.aiready.assistant.component.domain.SplitStrategy;
import com.drarenor.aiready.assistant.dto.FormCuiDataEditResponse;
import com.drarenor.aiready.assistant.dto.FormEditRequest;
import com.drarenor.aiready.assistant.graph.UserConfirmService;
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

import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;

/**
 * ClassName: DataEditNode
 * Package: com.drarenor.aiready.assistant.graph.node
 */
@Service
@AssistantNode(name = "DataEditNode",desc = "更新表单")
public class DataEditNode implements NodeAction {

    private String inputKey;
    private String outputKey;

    private String chatId;

    private String nodeName;

    private static RedisService redisService;
    private static StreamService streamService;

    private static SmartcomputeService smartcomputeService;

    /**
     * builder() swaps this for the caller's map by reference. It must hold "uiEntity" and the edit
     * request for the chat.
     */
    private Map<String,Object> agentContextMap = new HashMap<>();

    private static AssistantChatHistoryService assistantChatHistoryService;

    private static UserConfirmService userConfirmService;


    /**
     * Every construction overwrites the static services, and builder() hands those on to each new
     * node.
     */
    public DataEditNode(@Autowired UserConfirmService userConfirmService,
                           @Autowired AssistantChatHistoryService assistantChatHistoryService,
                           @Autowired SmartcomputeService smartcomputeService, @Autowired RedisService redisService,
                           @Autowired StreamService streamService) {
        this.userConfirmService = userConfirmService;
        this.assistantChatHistoryService = assistantChatHistoryService;
        this.smartcomputeService =smartcomputeService;
        this.redisService = redisService;
        this.streamService = streamService;
    }

    @Override
    public Map<String, Object> apply(OverAllState state) throws IOException {

        String now  = DateTimeTools.getNow();
        String chatId = StateUtils.getDefaultNullStringValue(state,"chatid");
        String jobFunctionCode = StateUtils.getDefaultNullStringValue(state,"JOB_FUNCTION_CODE");
        String userInput = StateUtils.getDefaultNullStringValue(state,"user_input");

        // This must be present, because getFormId() below fails on null.
        FormEditRequest formEditRequest = (FormEditRequest) agentContextMap.get("form_update_request_"+chatId);

        KnoJobInfo knoJobInfo = (KnoJobInfo) agentContextMap.get("uiEntity");
        // Example: display name Order gives the title "查看Order".
        String title = "查看"+knoJobInfo.getUiEntityDisplayName();
        String jobCode = knoJobInfo.getCode();
        String typekey = knoJobInfo.getBusinessObjectCode();

        Map<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("jobCode", jobCode);
        params.put("typekey", typekey);
        params.put("productId",knoJobInfo.getProductName());
        params.put("productVersion",knoJobInfo.getProductVersion());
        params.put("formId",formEditRequest.getFormId());

        // JsonPlaceholderReplacer takes the template name and these params, and returns the text
        // that is streamed to the client.
        String outContent = JsonPlaceholderReplacer.replaceJsonPlaceholders("togui_request.json", params);

        // The filled template is split with SplitStrategy.ALL_JSON into the ChatResponse stream.
        // The leading and trailing fluxes below hold the progress lines and the TOGUI start and
        // end signs.
        Flux<ChatResponse> chatResponseFlux =  streamService.buildChatResponseFlux(outContent,SplitStrategy.ALL_JSON,10L);


        var generator = FluxUtil.createStreamingGenerator(this.getClass(), state, chatResponseFlux, Flux.just(ChatResponseUtil.createResponse("正在更新表单..."),
                ChatResponseUtil.createPureResponse(TextType.TOGUI.getStartSign())),Flux.just(ChatResponseUtil.createPureResponse(TextType.TOGUI.getEndSign()),
                ChatResponseUtil.createResponse("\n表单更新完成！")), result->{

            //调用聚合更新表单
            String resultData = "";
            // This runs only when the generator invokes the callback, not during apply(), so the
            // backend edit happens after apply() has returned.
            FormCuiDataEditResponse formCuiDataEditResponse = smartcomputeService.editData(formEditRequest);
            // A "message" key in the response counts as failure. The result then carries outputKey
            // with a one-item Flux of the error text plus user_input, and has no chatid or result
            // entry.
            if(formCuiDataEditResponse.containsKey("message") )
            {
                 return  Map.of(outputKey,Flux.just(ChatResponseUtil.createResponse("更新表单数据失败："+formCuiDataEditResponse.get("message").toString())),
                         "user_input",userInput);
            }
            // The request is put back under the same per-chat key it was read from.
            agentContextMap.put("form_update_request_"+chatId,formEditRequest);
            // A non-empty openWinSelect means the user must choose first. The choices are kept as
            // JSON per chat id for the confirm step, openwin_confirm_output is set to true, and
            // validation is skipped.
            if(!CollectionUtils.isEmpty(formCuiDataEditResponse.getOpenWinSelect()))
            {
                resultData = JSONObject.toJSONString(formCuiDataEditResponse.getOpenWinSelect());
                agentContextMap.put("openwin_confirm_data_"+chatId,resultData);
                return  Map.of("result", resultData, "chatid", chatId,"openwin_confirm_output",true,"user_input",userInput);
            }
            // The third argument is passed as null. A non-empty validation message takes priority
            // over the toUser summary.
            String validateResult = userConfirmService.validateData(formEditRequest,knoJobInfo.getUiEntityContentMd(),null);
            if(!StringUtils.isEmpty(validateResult))
               resultData = validateResult;
            else {
                    resultData = userConfirmService.toUser(formEditRequest,knoJobInfo.getUiEntityContentMd());
            }
            // Map.of rejects null values, so chat id, function code and user input must all be set
            // in the state.
            return Map.of("result", resultData, "chatid", chatId,"JOB_FUNCTION_CODE",jobFunctionCode,"user_input",userInput);
        });
        // outputKey must have been set by builder(). Otherwise it is null and Map.of throws.
        return Map.of(outputKey, generator);
    }

    /**
     * Reads the static services, so a Spring-built instance must exist first. The map is kept by
     * reference.
     */
    public static DataEditNode builder(String nodeName,
                                       String inputKey,
                                          String outputKey,Map<String,Object> agentContextMap)  {
        DataEditNode dataEditNode = new DataEditNode(userConfirmService,assistantChatHistoryService,smartcomputeService,redisService,streamService);

        dataEditNode.inputKey=inputKey;
        dataEditNode.outputKey=outputKey;
        dataEditNode.nodeName=nodeName;
        dataEditNode.agentContextMap = agentContextMap;
        return dataEditNode;
    }

}
