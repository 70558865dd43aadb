/*
 * Turns a user's edit instruction into patch operations for an existing form by asking the
 * language model. apply loads the form id saved by DataInitNode, reads the current form data from
 * the remote service, builds a prompt from the entity description, that data and the user input,
 * and streams the model's reply inside JSON markers. The completion callback parses the reply,
 * takes structured_data.patchs as the operation list, merges it with any pending FormEditRequest
 * for the chat and stores the result under form_update_request_<chatId>, where DataSubmitNode
 * reads it. A non-empty message_to_user becomes the node's result.
 */
package com.drarenor.aiready.assistant.graph.node;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.aiready.assistant.annotation.AssistantNode;
import com.drarenor.aiready.assistant.component.RedisService;
import com.drarenor.aiready.assistant.component.StreamService;
import com.drarenor.aiready.assistant.dto.FormEditRequest;
import com.drarenor.aiready.assistant.graph.entity.KnoJobInfo;
import com.drarenor.aiready.assistant.graph.entity.Operation;
import com.drarenor.aiready.assistant.graph.prompt.PromptHelper;
import com.drarenor.aiready.assistant.http.SmartcomputeService;
import com.drarenor.aiready.assistant.repository.KnoJobInfoRepository;
import com.drarenor.aiready.assistant.service.llm.AssistantLlmService;
import com.drarenor.aiready.assistant.util.ChatResponseUtil;
import com.drarenor.aiready.assistant.util.FluxUtil;
import com.drarenor.aiready.assistant.util.StateUtils;
import com.drarenor.aiready.assistant.util.TextType;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;

@Service
@AssistantNode(desc = "数据预处理", name = "CreateText2KvNode")
public class EditText2KvNode implements NodeAction {

    private String inputKey;

    private String outputKey;

    private String nodeName;

    private String chatId;

    private static VectorStore vectorStoreAgent;

    private Map<String, Object> agentContextMap = new HashMap<>();

    private static RedisService redisService;

    private static KnoJobInfoRepository knoJobInfoRepository;

    private static StreamService streamService;

    private static AssistantLlmService assistantLlmService;

    private static SmartcomputeService smartcomputeService;

    public EditText2KvNode(@Autowired AssistantLlmService assistantLlmService, @Autowired SmartcomputeService smartcomputeService, @Autowired RedisService redisService,
                           @Autowired StreamService streamService, KnoJobInfoRepository knoJobInfoRepository, @Qualifier("vectorStoreMemory") VectorStore vectorStoreAgent) {
        EditText2KvNode.smartcomputeService = smartcomputeService;
        EditText2KvNode.knoJobInfoRepository = knoJobInfoRepository;
        EditText2KvNode.assistantLlmService = assistantLlmService;
        EditText2KvNode.redisService = redisService;
        EditText2KvNode.vectorStoreAgent = vectorStoreAgent;
        EditText2KvNode.streamService = streamService;
    }


    @Override
    public Map<String, Object> apply(OverAllState state) throws JsonProcessingException {
        String chatId = StateUtils.getDefaultNullStringValue(state, "chatid");
        String functionCode = StateUtils.getDefaultNullStringValue(state, "JOB_FUNCTION_CODE");
        String userInput = StateUtils.getDefaultNullStringValue(state, "user_input");
        // uiEntity must be in the context map; its code, product and business-object fields
        // identify the form to read.
        KnoJobInfo knoJobInfo = (KnoJobInfo) agentContextMap.get("uiEntity");
        // 调用远程系统获取表单信息
        String formId = "";
        // Key example: code J1 and chat c9 give TbcData_J1_c9; when it is absent, readFormData is
        // called with an empty form id.
        if (agentContextMap.containsKey("TbcData_" + knoJobInfo.getCode() + "_" + chatId)) {
            formId = agentContextMap.get("TbcData_" + knoJobInfo.getCode() + "_" +
                    chatId).toString();
        }
        FormEditRequest formEditRequest = new FormEditRequest();
        formEditRequest.setFormId(formId);
        formEditRequest.setProductVersion(knoJobInfo.getProductVersion());
        formEditRequest.setProductId(knoJobInfo.getProductName());
        formEditRequest.setJobCode(knoJobInfo.getCode());
        formEditRequest.setTypekey(knoJobInfo.getBusinessObjectCode());
        // The formData entry of the returned map is serialized to JSON and embedded in the prompt
        // alongside the entity description and user input.
        Map dataResult = smartcomputeService.readFormData(formEditRequest);
        String prompt = PromptHelper.buildText2KvEditPrompt(knoJobInfo.getUiEntityContentMd(), JSONObject.toJSONString(dataResult.get("formData")), userInput);
        Flux<ChatResponse> responseFlux = assistantLlmService.callUser(prompt);
        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGenerator(this.getClass(), state, responseFlux, Flux.just(ChatResponseUtil.createResponse("正在数据预处理..."),
                ChatResponseUtil.createPureResponse(TextType.JSON.getStartSign())), Flux.just(ChatResponseUtil.createPureResponse(TextType.JSON.getEndSign()),
                ChatResponseUtil.createResponse("\n数据预处理完成！")), result -> {
            // Expects the reply to be a JSON object such as
            // {"structured_data":{"patchs":[...]},"message_to_user":"..."}; text that does not
            // parse makes fastjson throw.
            Map text2KvMap = JSONObject.parseObject(result, Map.class);
            List<Operation> operations = new ArrayList<>();
            if (text2KvMap.containsKey("structured_data")) {
                // The cast relies on fastjson returning nested objects as JSONObject when parsing
                // into a Map.
                JSONObject structuredData = (JSONObject) text2KvMap.get("structured_data");
                if (structuredData.containsKey("patchs")) {
                    // patchs is round-tripped through JSON text to obtain a list; a missing
                    // structured_data or patchs leaves the list empty.
                    operations = JSONArray.parseObject(JSONArray.toJSONString(structuredData.get("patchs")), List.class);
                }
            }

            // Operations are carried over only from an already stored request. Its list is
            // extended in place and then shared with the new request; without one, the new
            // request takes this turn's operations.
            if (agentContextMap.containsKey("form_update_request_" + chatId)) {
                FormEditRequest updateRequest = ((FormEditRequest) agentContextMap.get("form_update_request_" + chatId));
                if (CollectionUtils.isEmpty(updateRequest.getOperations())) {
                    updateRequest.setOperations(operations);
                } else {
                    // Example: two stored operations plus one parsed now leave the shared list
                    // with three; a repeated turn appends again, with no duplicate check.
                    updateRequest.getOperations().addAll(operations);
                }
                formEditRequest.setOperations(updateRequest.getOperations());
            } else {
                formEditRequest.setOperations(operations);
            }
            // The new request always replaces the stored one, so its identity fields come from the
            // current uiEntity and formId.
            agentContextMap.put("form_update_request_" + chatId, formEditRequest);

            String messageToUser = "";

            // Both an absent key and empty text leave the result as an empty string.
            if (text2KvMap.containsKey("message_to_user") && !StringUtils.isEmpty(text2KvMap.get("message_to_user").toString())) {
                messageToUser = text2KvMap.get("message_to_user").toString();
            }

            // Map.of throws on null values, so chatId, functionCode and userInput must all be
            // non-null.
            return Map.of("result", messageToUser,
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
    public static EditText2KvNode builder(String nodeName, String inputKey, String outputKey, Map<String, Object> agentContextMap) {
        EditText2KvNode text2KvNode = new EditText2KvNode(assistantLlmService, smartcomputeService, redisService, streamService, knoJobInfoRepository, vectorStoreAgent);
        text2KvNode.inputKey = inputKey;
        text2KvNode.outputKey = outputKey;
        text2KvNode.nodeName = nodeName;
        text2KvNode.agentContextMap = agentContextMap;
        return text2KvNode;
    }
}
