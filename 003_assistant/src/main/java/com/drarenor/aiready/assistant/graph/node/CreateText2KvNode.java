/*
 * Pre-processes free user text into form field values. The LLM is prompted with the entity
 * markdown and the input, and its JSON answer is streamed back. The answer's structured_data
 * becomes the initial data of a FormCreateRequest. That request goes into the shared
 * agentContextMap under "form_create_request_" plus the chat id, where anything holding the same
 * map can read it, and message_to_user becomes the node's result. The services live in static
 * fields set when Spring builds the bean, and builder() reuses them for each node it creates.
 */
package com.drarenor.aiready.assistant.graph.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.aiready.assistant.annotation.AssistantNode;
import com.drarenor.aiready.assistant.component.EmbeddingService;
import com.drarenor.aiready.assistant.component.RedisService;
import com.drarenor.aiready.assistant.component.StreamService;
import com.drarenor.aiready.assistant.dto.FormCreateRequest;
import com.drarenor.aiready.assistant.graph.entity.KnoJobInfo;
import com.drarenor.aiready.assistant.graph.prompt.PromptHelper;
import com.drarenor.aiready.assistant.repository.KnoJobInfoRepository;
import com.drarenor.aiready.assistant.service.llm.AssistantLlmService;
import com.drarenor.aiready.assistant.util.ChatResponseUtil;
import com.drarenor.aiready.assistant.util.DateTimeTools;
import com.drarenor.aiready.assistant.util.FluxUtil;
import com.drarenor.aiready.assistant.util.JsonMerger;
import com.drarenor.aiready.assistant.util.StateUtils;
import com.drarenor.aiready.assistant.util.TextType;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;

/**
 * ClassName: CreateText2KvNode
 * Package: com.drarenor.aiready.assistant.graph.node
 */
@Service
@AssistantNode(name = "CreateText2KvNode",desc = "数据预处理")
public class CreateText2KvNode implements NodeAction {

    private String inputKey;
    private String outputKey;
    private ChatClient chatClient;
    private String nodeName;
    private String prompt;
    private String chatId;
    private static VectorStore vectorStoreAgent;

    /**
     * builder() replaces this with the caller's map by reference, so writes made in the callback
     * are visible to every holder of that map.
     */
    private Map<String,Object> agentContextMap = new HashMap<>();

    private static RedisService redisService;
    private static EmbeddingService aiEmbeddingService;

    private static KnoJobInfoRepository knoJobInfoRepository;
    private static StreamService streamService;

    private static AssistantLlmService assistantLlmService;

    /**
     * Every construction overwrites the static services that builder() hands on to new nodes.
     */
    public CreateText2KvNode(@Autowired AssistantLlmService assistantLlmService,@Autowired RedisService redisService,
                             @Autowired StreamService streamService,KnoJobInfoRepository knoJobInfoRepository,
                             @Qualifier("vectorStoreMemory") VectorStore vectorStoreAgent) {
        this.assistantLlmService = assistantLlmService;
        this.knoJobInfoRepository = knoJobInfoRepository;
        this.aiEmbeddingService = aiEmbeddingService;
        this.redisService = redisService;
        this.vectorStoreAgent = vectorStoreAgent;
        this.streamService = streamService;

    }

    @Override
    public Map<String, Object> apply(OverAllState state) throws JsonProcessingException {

        String now  = DateTimeTools.getNow();
        String chatId = StateUtils.getDefaultNullStringValue(state,"chatid");
        String userInput = StateUtils.getDefaultNullStringValue(state,"user_input");

        String functionCode = StateUtils.getDefaultNullStringValue(state,"JOB_FUNCTION_CODE");

        // "uiEntity" must be present. Its markdown feeds the prompt, and its product, version,
        // code and business object code fill the request below.
        KnoJobInfo knoJobInfo = (KnoJobInfo) agentContextMap.get("uiEntity");


        String prompt = PromptHelper.buildText2KvCreatePrompt(knoJobInfo.getUiEntityContentMd(), userInput);

        Flux<ChatResponse> responseFlux = assistantLlmService.callUser(prompt);
        // The leading flux holds a progress line and the JSON start sign. The trailing flux holds
        // the JSON end sign and a completion line.
        var generator = FluxUtil.createStreamingGenerator(this.getClass(), state, responseFlux, Flux.just(ChatResponseUtil.createResponse("正在数据预处理..."),
                ChatResponseUtil.createPureResponse(TextType.JSON.getStartSign())),Flux.just(ChatResponseUtil.createPureResponse(TextType.JSON.getEndSign()),
                ChatResponseUtil.createResponse("\n数据预处理完成！")), result->{
            // The callback parses the whole streamed answer as one JSON map.
            Map text2KvMap = JSONObject.parseObject(result,Map.class);
            // The product name goes into productId and the business object code into typekey.
            FormCreateRequest preData = new FormCreateRequest();
            preData.setProductVersion(knoJobInfo.getProductVersion());
            preData.setProductId(knoJobInfo.getProductName());
            preData.setJobCode(knoJobInfo.getCode());
            preData.setTypekey(knoJobInfo.getBusinessObjectCode());
            String json1 = "";
            String json2 = "";
            // structured_data is turned back into a JSON string so it can go through the same
            // string-based merge as json1.
            if(text2KvMap.containsKey("structured_data"))
            {
                json2 = JSONObject.toJSONString(text2KvMap.get("structured_data"));
            }

            //合并Json2 到json1
            if(StringUtils.isEmpty(json1) || StringUtils.isEmpty(json2))
            {
                if(!StringUtils.isEmpty(json2))
                    preData.setInitialData(JSONObject.parseObject(json2,Map.class));
            }
            else{
                String mergedStr = null;
                try {
                    mergedStr = JsonMerger.mergeJson(json1,json2);
                } catch (JsonProcessingException e) {
                    // The checked merge exception is wrapped unchecked, so a merge failure ends
                    // the callback with that exception.
                    throw new RuntimeException(e);
                }
                preData.setInitialData(JSONObject.parseObject(mergedStr,Map.class));
            }

            // The request is keyed per chat id, so different chats sharing the map keep separate
            // requests. A later run in the same chat replaces the earlier one.
            agentContextMap.put("form_create_request_"+chatId,preData);

            String messageToUser ="";
            // messageToUser stays an empty string when the key is absent or its text is empty.
            if (text2KvMap.containsKey("message_to_user") && !StringUtils.isEmpty(text2KvMap.get("message_to_user").toString()))
            {
                messageToUser = text2KvMap.get("message_to_user").toString();
            }
            // Map.of rejects null values, so chat id, function code and user input must all be set
            // in the state.
            return Map.of("result", messageToUser, "chatid", chatId,"JOB_FUNCTION_CODE",functionCode,"user_input",userInput);
        });

        // outputKey comes only from builder(). If it is null, Map.of throws.
        return Map.of(outputKey, generator);
    }

    /**
     * Needs a Spring-built instance first, because it reads the static services. The map is
     * shared, not copied.
     */
    public static CreateText2KvNode builder(String nodeName,
                                            String inputKey,
                                            String outputKey,Map<String,Object> agentContextMap)  {
        CreateText2KvNode text2KvNode = new CreateText2KvNode(assistantLlmService,redisService,streamService,knoJobInfoRepository,vectorStoreAgent);
        text2KvNode.inputKey=inputKey;
        text2KvNode.outputKey=outputKey;
        text2KvNode.nodeName=nodeName;
        text2KvNode.agentContextMap = agentContextMap;
        return text2KvNode;
    }
}
