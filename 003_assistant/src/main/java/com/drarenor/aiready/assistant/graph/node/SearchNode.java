/*
 * Runs a data search for the job function chosen earlier in the graph, streaming progress text
 * while it works. apply() reads the job entity and function definition from the shared agent
 * context map, which UIEntityNode fills under "uiEntity" and "<code>_jobFunction_<functionCode>".
 * It then returns a streaming generator under outputKey. The generator's callback builds a
 * FormDataListRequest from that entity, the function's API id and the filter and paging data in
 * FUNCTION_REQUEST_OUTPUT, calls SmartcomputeService.search and turns the response into the
 * "result" value.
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
import com.drarenor.aiready.assistant.dto.FormDataListRequest;
import com.drarenor.aiready.assistant.dto.FormDataListResponse;
import com.drarenor.aiready.assistant.dto.FormRequestBase;
import com.drarenor.aiready.assistant.graph.UserConfirmService;
import com.drarenor.aiready.assistant.graph.entity.JobFunction;
import com.drarenor.aiready.assistant.graph.entity.KnoJobInfo;
import com.drarenor.aiready.assistant.http.SmartcomputeService;
import com.drarenor.aiready.assistant.service.AssistantChatHistoryService;
import com.drarenor.aiready.assistant.util.ChatResponseUtil;
import com.drarenor.aiready.assistant.util.DateTimeTools;
import com.drarenor.aiready.assistant.util.FluxUtil;
import com.drarenor.aiready.assistant.util.StateUtils;
import com.drarenor.aiready.assistant.util.TextType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

@Service
@AssistantNode(name = "SearchNode", desc = "查询功能")
public class SearchNode implements NodeAction {

    private String inputKey;
    private String outputKey;
    private String chatId;
    private String nodeName;
    /**
     * Static, yet the constructor writes it through this, so every construction replaces the
     * shared services. builder() passes these on to new instances, so it hands out null services
     * unless some instance has been constructed first.
     */
    private static RedisService redisService;
    private static StreamService streamService;

    private static SmartcomputeService smartcomputeService;

    /**
     * builder() replaces this with the caller's map. Sharing that map with UIEntityNode is what
     * lets apply() find the entity stored there.
     */
    private Map<String, Object> agentContextMap = new HashMap<>();

    private static AssistantChatHistoryService assistantChatHistoryService;
    private static UserConfirmService userConfirmService;

    public SearchNode(@Autowired UserConfirmService userConfirmService, @Autowired AssistantChatHistoryService assistantChatHistoryService, @Autowired SmartcomputeService smartcomputeService, @Autowired RedisService redisService,
                      @Autowired StreamService streamService) {
        this.userConfirmService = userConfirmService;
        this.assistantChatHistoryService = assistantChatHistoryService;
        this.smartcomputeService = smartcomputeService;
        this.redisService = redisService;
        this.streamService = streamService;

    }

    @Override
    public Map<String, Object> apply(OverAllState state) throws IOException {

        DateTimeTools.getNow();
        // chatId is a local, so the callback below uses the value read at this line even when a
        // later apply() on this instance runs first.
        String chatId = StateUtils.getDefaultNullStringValue(state, "chatid");
        String functionCode = StateUtils.getDefaultNullStringValue(state, "JOB_FUNCTION_CODE");
        String userInput = StateUtils.getDefaultNullStringValue(state, "user_input");
        // Needs a "uiEntity" entry from an earlier UIEntityNode run; with none, knoJobInfo is null
        // and the getCode() call on the next line fails. For code "J1" and function code "F2" the
        // lookup key is "J1_jobFunction_F2".
        KnoJobInfo knoJobInfo = (KnoJobInfo) agentContextMap.get("uiEntity");
        JobFunction jobFunction = (JobFunction) agentContextMap.get(knoJobInfo.getCode() + "_jobFunction_" + functionCode);



        // The main stream is fixed text built by StreamService rather than a model call; the
        // search itself happens in the callback.
        String outContent = "正在调用接口查询";
        Flux<ChatResponse> chatResponseFlux = streamService.buildChatResponseFlux(outContent, SplitStrategy.CHAR, 10L);

        // The streamed text sits between a status line plus the markdown start sign and the
        // markdown end sign plus a completion line.
        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGenerator(
                this.getClass(), state, chatResponseFlux,
                Flux.just(ChatResponseUtil.createResponse("正在查询..."), ChatResponseUtil.createPureResponse(TextType.MARK_DOWN.getStartSign())),
                Flux.just(ChatResponseUtil.createPureResponse(TextType.MARK_DOWN.getEndSign()), ChatResponseUtil.createResponse("\n查询完成！")),
                result -> {
                    // A missing FUNCTION_REQUEST_OUTPUT gives an empty map. searchInfo and
                    // pageInfo keep their empty defaults unless present with the expected type, so
                    // an absent or mistyped value searches with no filters or paging. The casts
                    // check only List or Map, not element types.
                    Map<String, Object> requestOutput = state.value("FUNCTION_REQUEST_OUTPUT", Map.class).orElse(new HashMap<>());
                    List<Map<String,Object>> searchInfo=new ArrayList<>();
                    if(requestOutput.containsKey("searchInfo") && requestOutput.get("searchInfo") instanceof List)
                    {
                         searchInfo= (List<Map<String,Object>>) requestOutput.get("searchInfo");
                    }
                    Map<String,Object> pageInfo=new HashMap<>();
                    if(requestOutput.containsKey("pageInfo") && requestOutput.get("pageInfo") instanceof Map )
                    {
                        pageInfo= (Map<String,Object>) requestOutput.get("pageInfo");
                    }
                    FormDataListRequest formDataListRequest = new FormDataListRequest();
                    formDataListRequest.setProductVersion(knoJobInfo.getProductVersion());
                    formDataListRequest.setProductId(knoJobInfo.getProductName());
                    formDataListRequest.setJobCode(knoJobInfo.getCode());
                    formDataListRequest.setTypekey(knoJobInfo.getBusinessObjectCode());
                    FormRequestBase.Action action = new FormRequestBase.Action();
                    action.setApiId(jobFunction.getApiId());
                    action.setDataConnectorName("data");
                    formDataListRequest.setAction(action);
                    formDataListRequest.setPageInfo(pageInfo);
                    formDataListRequest.setSearchInfo(searchInfo);


                    // The response is read like a map. If it has both keys, only the rows survive,
                    // because the rows check runs second and overwrites the message; with neither
                    // key the result is "".
                    FormDataListResponse formDataListResponse = smartcomputeService.search(formDataListRequest);
                    String resultData = "";
                    if (formDataListResponse.containsKey("message")) {
                            resultData = formDataListResponse.get("message").toString();
                    }
                    if (formDataListResponse.containsKey("rows")) {
                        resultData =JSONObject.toJSONString(formDataListResponse.get("rows"));
                    }

                    // Map.of rejects null values, so chatId, functionCode and userInput must all
                    // be non-null here. They are passed through so the next node sees the same
                    // state values.
                    return Map.of("result", resultData, "chatid", chatId, "JOB_FUNCTION_CODE", functionCode, "user_input", userInput);


                });

        // Only builder() sets outputKey. On an instance Spring created directly it is null and
        // Map.of throws, so apply() must run on a builder-made instance.
        return Map.of(outputKey, generator);


    }

    /**
     * Creates a non-Spring instance per graph node from the static services and attaches the
     * caller's context map, so nodes built with one map share its entries.
     */
    public static SearchNode builder(String nodeName, String inputKey, String outputKey, Map<String, Object> agentContextMap) {

        SearchNode searchNode = new SearchNode(userConfirmService, assistantChatHistoryService, smartcomputeService, redisService, streamService);
        searchNode.inputKey = inputKey;
        searchNode.outputKey = outputKey;
        searchNode.nodeName = nodeName;
        searchNode.agentContextMap = agentContextMap;
        return searchNode;

    }


}
