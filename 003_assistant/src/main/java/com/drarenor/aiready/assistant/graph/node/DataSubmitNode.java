/*
 * Submits a form that earlier steps prepared, reporting progress to the user as a stream. apply
 * reads the FormEditRequest stored under form_update_request_<chatId> and streams a fixed label
 * inside Markdown markers. The completion callback looks up the job function for the current
 * function code, builds a submit request from the edit request's identity fields and that
 * function's API id, and calls submitData. When the response carries a message, the callback
 * returns validation text built from it; otherwise the result is empty.
 */
package com.drarenor.aiready.assistant.graph.node;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.drarenor.aiready.assistant.annotation.AssistantNode;
import com.drarenor.aiready.assistant.component.RedisService;
import com.drarenor.aiready.assistant.component.StreamService;
import com.drarenor.aiready.assistant.component.domain.SplitStrategy;
import com.drarenor.aiready.assistant.dto.FormEditRequest;
import com.drarenor.aiready.assistant.dto.FormRequestBase;
import com.drarenor.aiready.assistant.dto.FormSubmitRequest;
import com.drarenor.aiready.assistant.dto.FormSubmitResponse;
import com.drarenor.aiready.assistant.graph.UserConfirmService;
import com.drarenor.aiready.assistant.graph.entity.JobFunction;
import com.drarenor.aiready.assistant.graph.entity.KnoJobInfo;
import com.drarenor.aiready.assistant.http.SmartcomputeService;
import com.drarenor.aiready.assistant.service.AssistantChatHistoryService;
import com.drarenor.aiready.assistant.util.ChatResponseUtil;
import com.drarenor.aiready.assistant.util.FluxUtil;
import com.drarenor.aiready.assistant.util.StateUtils;
import com.drarenor.aiready.assistant.util.TextType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

@Service
@AssistantNode(desc = "提交表单", name = "DataSubmitNode")
public class DataSubmitNode implements NodeAction {

    private String inputKey;

    /**
     * State key under which apply returns the generator; builder sets it, and Map.of throws on a
     * null key.
     */
    private String outputKey;

    private String chatId;

    private String nodeName;

    private static RedisService redisService;

    private static StreamService streamService;

    private static SmartcomputeService smartcomputeService;

    /**
     * Shared per-chat context; builder swaps in the caller's map, which holds the edit request,
     * the job functions and uiEntity.
     */
    private Map<String, Object> agentContextMap = new HashMap<>();

    private static AssistantChatHistoryService assistantChatHistoryService;

    private static UserConfirmService userConfirmService;

    /**
     * Stores the injected services in static fields so builder-made instances can pass them back
     * into this constructor.
     */
    public DataSubmitNode(@Autowired UserConfirmService userConfirmService, @Autowired AssistantChatHistoryService assistantChatHistoryService,
                          @Autowired SmartcomputeService smartcomputeService, @Autowired RedisService redisService, @Autowired StreamService streamService) {
        DataSubmitNode.userConfirmService = userConfirmService;
        DataSubmitNode.assistantChatHistoryService = assistantChatHistoryService;
        DataSubmitNode.smartcomputeService = smartcomputeService;
        DataSubmitNode.redisService = redisService;
        DataSubmitNode.streamService = streamService;
    }


    @Override
    public Map<String, Object> apply(OverAllState state) throws IOException {
        String chatId = StateUtils.getDefaultNullStringValue(state, "chatid");
        String functionCode = StateUtils.getDefaultNullStringValue(state, "JOB_FUNCTION_CODE");
        String userInput = StateUtils.getDefaultNullStringValue(state, "user_input");
        // Must already be stored by DataInitNode or EditText2KvNode under this chat's key; the
        // callback reads its fields.
        FormEditRequest formEditRequest = (FormEditRequest) agentContextMap.get("form_update_request_" + chatId);
        String outContent = "提交表单";
        // The streamed text is only this fixed label, split per character; the actual submission
        // happens in the callback.
        Flux<ChatResponse> chatResponseFlux = streamService.buildChatResponseFlux(
                outContent,
                SplitStrategy.CHAR, 10L
        );
        // Prefix and suffix wrap the label in Markdown markers between a progress line and a
        // completion line.
        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGenerator(this.getClass(), state, chatResponseFlux, Flux.just(ChatResponseUtil.createResponse("正在提交表单..."),
                ChatResponseUtil.createPureResponse(TextType.MARK_DOWN.getStartSign())), Flux.just(ChatResponseUtil.createPureResponse(TextType.MARK_DOWN.getEndSign()),
                ChatResponseUtil.createResponse("\n表单提交完成！")), result -> {
            String resultData = "";
            // 调用数据提交接口
            JobFunction jobFunction = (JobFunction) agentContextMap.get(formEditRequest.getJobCode() + "_jobFunction_" + functionCode);
            // Only product version, product id, job code, type key and form id are copied from the
            // edit request.
            FormSubmitRequest formSubmitRequest = new FormSubmitRequest();
            formSubmitRequest.setProductVersion(formEditRequest.getProductVersion());
            formSubmitRequest.setProductId(formEditRequest.getProductId());
            formSubmitRequest.setJobCode(formEditRequest.getJobCode());
            formSubmitRequest.setTypekey(formEditRequest.getTypekey());
            formSubmitRequest.setFormId(formEditRequest.getFormId());
            FormRequestBase.Action action = new FormRequestBase.Action();
            action.setApiId(jobFunction.getApiId());
            formSubmitRequest.setAction(action);
            // The remote submission runs only when FluxUtil invokes this callback.
            FormSubmitResponse formSubmitResponse = smartcomputeService.submitData(formSubmitRequest);
            // A message key marks failure; that message is passed to validateData with the edit
            // request and the entity's content description, while on success resultData stays
            // empty.
            if (formSubmitResponse.containsKey("message")) {
                KnoJobInfo uiEntity = (KnoJobInfo) agentContextMap.get("uiEntity");
                resultData = userConfirmService.validateData(formEditRequest, uiEntity.getUiEntityContentMd(), formSubmitResponse.get("message").toString());
            }
            // Map.of throws on null values, so chatId, functionCode and userInput must all be
            // non-null.
            return Map.of("result", resultData,
                    "chatid", chatId,
                    "JOB_FUNCTION_CODE", functionCode,
                    "user_input", userInput
            );
        });
        return Map.of(outputKey, generator);
    }


    /**
     * Creates a separately configured node from the static services, so Spring must have
     * constructed the bean first or every service argument is null.
     */
    public static DataSubmitNode builder(String nodeName, String inputKey, String outputKey, Map<String, Object> agentContextMap) {
        DataSubmitNode dataSubmitNode = new DataSubmitNode(userConfirmService, assistantChatHistoryService, smartcomputeService, redisService, streamService);
        dataSubmitNode.inputKey = inputKey;
        dataSubmitNode.outputKey = outputKey;
        dataSubmitNode.nodeName = nodeName;
        dataSubmitNode.agentContextMap = agentContextMap;
        return dataSubmitNode;
    }
}
