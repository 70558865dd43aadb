/*
 * Turns the user's text into a request body for the chosen job function by prompting the LLM and
 * streaming back its JSON answer. The job info under "uiEntity" and the matching JobFunction entry
 * in the shared agentContextMap pick the API whose stored metadata goes into the prompt. apply()
 * reads chat id, function code and user input from the graph state and returns a streaming
 * generator under outputKey. The services sit in static fields filled when Spring builds the bean,
 * so builder() only gives working nodes after that.
 */
package com.drarenor.aiready.assistant.graph.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.aiready.assistant.annotation.AssistantNode;
import com.drarenor.aiready.assistant.component.RedisService;
import com.drarenor.aiready.assistant.component.StreamService;
import com.drarenor.aiready.assistant.graph.entity.JobFunction;
import com.drarenor.aiready.assistant.graph.entity.KnoApiMetadata;
import com.drarenor.aiready.assistant.graph.entity.KnoJobInfo;
import com.drarenor.aiready.assistant.graph.prompt.PromptHelper;
import com.drarenor.aiready.assistant.http.SmartcomputeService;
import com.drarenor.aiready.assistant.repository.KnoJobInfoRepository;
import com.drarenor.aiready.assistant.service.llm.AssistantLlmService;
import com.drarenor.aiready.assistant.util.ChatResponseUtil;
import com.drarenor.aiready.assistant.util.DateTimeTools;
import com.drarenor.aiready.assistant.util.FluxUtil;
import com.drarenor.aiready.assistant.util.StateUtils;
import com.drarenor.aiready.assistant.util.TextType;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

/**
 * ClassName: BuildRequestNode
 * Package: com.drarenor.aiready.assistant.graph.node
 */
@Service
@AssistantNode(name = "BuildResquestNode",desc = "入参处理")
public class BuildRequestNode implements NodeAction {

    private String inputKey;
    private String outputKey;
    private ChatClient chatClient;
    private String nodeName;
    private String prompt;
    private String chatId;
    private static VectorStore vectorStoreAgent;

    /**
     * builder() replaces this empty map with the caller's map by reference. It must hold
     * "uiEntity" and one JobFunction per function code.
     */
    private Map<String,Object> agentContextMap = new HashMap<>();

    /**
     * The field is static so that the static builder() can pass the services captured from the
     * Spring-built bean into each new node.
     */
    private static RedisService redisService;
    private static KnoJobInfoRepository knoJobInfoRepository;
    private static SmartcomputeService smartcomputeService;

    private static StreamService streamService;

    private static AssistantLlmService assistantLlmService;

    /**
     * Every construction overwrites the static services, so all instances use whichever services
     * were passed last.
     */
    public BuildRequestNode(@Autowired AssistantLlmService assistantLlmService, @Autowired SmartcomputeService smartcomputeService,@Autowired RedisService redisService,
                            @Autowired StreamService streamService,KnoJobInfoRepository knoJobInfoRepository,
                            @Qualifier("vectorStoreMemory") VectorStore vectorStoreAgent) {
        this.assistantLlmService = assistantLlmService;
        this.smartcomputeService =smartcomputeService;
        this.knoJobInfoRepository = knoJobInfoRepository;
        this.redisService = redisService;
        this.vectorStoreAgent = vectorStoreAgent;
        this.streamService = streamService;

    }

    @Override
    public Map<String, Object> apply(OverAllState state) throws JsonProcessingException {

        String now  = DateTimeTools.getNow();
        String chatId = StateUtils.getDefaultNullStringValue(state,"chatid");

        String functionCode = StateUtils.getDefaultNullStringValue(state,"JOB_FUNCTION_CODE");

        String userInput = StateUtils.getDefaultNullStringValue(state,"user_input");

        // If "uiEntity" is missing, this is null and the next lines fail with a
        // NullPointerException when its code is read.
        KnoJobInfo knoJobInfo = (KnoJobInfo) agentContextMap.get("uiEntity");

        KnoApiMetadata apiMetaData = new KnoApiMetadata();

        // Key example: job code J01 and function code F2 give "J01_jobFunction_F2". A missing
        // entry fails at getApiId() on the next line.
        JobFunction jobFunction = (JobFunction) agentContextMap.get(knoJobInfo.getCode()+"_jobFunction_"+functionCode);

        // Metadata is looked up by product name, product version, job code and API id. When the
        // Optional is empty, the blank KnoApiMetadata created above is kept.
        Optional<KnoApiMetadata> apiMetadataOpt = knoJobInfoRepository.getApiMetadata(knoJobInfo.getProductName(), knoJobInfo.getProductVersion(), knoJobInfo.getCode(), jobFunction.getApiId());
        if(apiMetadataOpt.isPresent())
            apiMetaData = apiMetadataOpt.get();

        // The prompt joins the entity's markdown, the raw user input and the API content that
        // fastjson parses as a String.
        String prompt = PromptHelper.buildRequestPrompt(knoJobInfo.getUiEntityContentMd(), userInput, JSONObject.parseObject(apiMetaData.getApiContent(), String.class));

        Flux<ChatResponse> responseFlux = assistantLlmService.callUser(prompt);
        // The two Flux.just arguments are the leading flux (a progress line, then the JSON start
        // sign) and the trailing flux (the JSON end sign, then a completion line) passed with
        // responseFlux.
        var generator = FluxUtil.createStreamingGenerator(this.getClass(), state, responseFlux, Flux.just(ChatResponseUtil.createResponse("正在处理入参..."),
                ChatResponseUtil.createPureResponse(TextType.JSON.getStartSign())),Flux.just(ChatResponseUtil.createPureResponse(TextType.JSON.getEndSign()),
                ChatResponseUtil.createResponse("\n入参处理完成！")), result->{
            String resultData = "";
            // The callback parses the finished answer as a JSON map and hands it on as
            // FUNCTION_REQUEST_OUTPUT. An answer that is not a JSON object fails here.
            Map resultMap = JSONObject.parseObject(result,Map.class);
            // Map.of rejects null values, so chatid, function code and user input must all be
            // present in the state. chatId is the local read by this apply(), so a later apply()
            // on this instance does not change the value used here.
            return Map.of("result", resultData, "chatid", chatId,"JOB_FUNCTION_CODE",functionCode,"user_input",userInput,"FUNCTION_REQUEST_OUTPUT",resultMap);
        });

        // Only builder() sets outputKey. On an instance built any other way it is null, and Map.of
        // throws.
        return Map.of(outputKey, generator);
    }

    /**
     * Builds from the static services, so a Spring-built instance must already exist. The context
     * map is stored as given and is not copied, so the node and the caller share it.
     */
    public static BuildRequestNode builder(String nodeName,
                                           String inputKey,
                                           String outputKey,Map<String,Object> agentContextMap)  {
        BuildRequestNode buildRequestNode = new BuildRequestNode(assistantLlmService,smartcomputeService,redisService,streamService,knoJobInfoRepository,vectorStoreAgent);
        buildRequestNode.inputKey=inputKey;
        buildRequestNode.outputKey=outputKey;
        buildRequestNode.nodeName=nodeName;
        buildRequestNode.agentContextMap = agentContextMap;
        return buildRequestNode;
    }
}
