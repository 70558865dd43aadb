/*
 * Asks the language model which job entity, and which of its functions, the user's input refers
 * to, then records a single match in the shared agent context map for later nodes such as
 * SearchNode. apply() builds the prompt from the user input, the "jobDesc" context entry and any
 * orderIntent, then streams the model's JSON answer wrapped in JSON markers. The callback parses
 * that answer as QueryJobs, looks the job up in KnoJobInfoRepository and swaps in the stored
 * function definition. It returns either an empty result with the function code or a message
 * saying why no single match was found.
 */
package com.drarenor.aiready.assistant.graph.node;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.aiready.assistant.annotation.AssistantNode;
import com.drarenor.aiready.assistant.component.EmbeddingService;
import com.drarenor.aiready.assistant.component.RedisService;
import com.drarenor.aiready.assistant.component.StreamService;
import com.drarenor.aiready.assistant.graph.entity.JobFunction;
import com.drarenor.aiready.assistant.graph.entity.KnoJobInfo;
import com.drarenor.aiready.assistant.graph.entity.QueryJobs;
import com.drarenor.aiready.assistant.graph.prompt.PromptHelper;
import com.drarenor.aiready.assistant.repository.KnoJobInfoRepository;
import com.drarenor.aiready.assistant.service.AssistantChatHistoryService;
import com.drarenor.aiready.assistant.service.llm.AssistantLlmService;
import com.drarenor.aiready.assistant.util.ChatResponseUtil;
import com.drarenor.aiready.assistant.util.FluxUtil;
import com.drarenor.aiready.assistant.util.StateUtils;
import com.drarenor.aiready.assistant.util.TextType;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;

@Service
@AssistantNode(name = "UIEntityNode", desc = "作业实体检索")
public class UIEntityNode implements NodeAction {

    private String inputKey;
    private String outputKey;
    private ChatClient chatClient;
    private String nodeName;
    private String prompt;
    private String chatId;
    /**
     * The constructor writes these static fields through this, so each construction replaces them
     * for all instances. builder() reads them, so a Spring-built instance must exist before it is
     * called.
     */
    private static VectorStore vectorStoreAgent;
    /**
     * builder() swaps in the caller's map. Entries the callback puts here outlive the call and
     * nothing here removes them, so an earlier "uiEntity" stays when a later run fails.
     */
    private Map<String, Object> agentContextMap = new HashMap<>();
    private static RedisService redisService;
    private static EmbeddingService aiEmbeddingService;
    private static KnoJobInfoRepository knoJobInfoRepository;
    private static StreamService streamService;

    private static AssistantLlmService assistantLlmService;

    private static AssistantChatHistoryService assistantChatHistoryService;

    /**
     * 构造函数
     */
    public UIEntityNode(@Autowired AssistantLlmService assistantLlmService,
                        @Autowired EmbeddingService aiEmbeddingService
            , @Autowired AssistantChatHistoryService assistantChatHistoryService, @Autowired RedisService redisService
            , @Autowired StreamService streamService, KnoJobInfoRepository knoJobInfoRepository, @Qualifier("vectorStoreMemory") VectorStore vectorStoreAgent) {
        this.assistantLlmService = assistantLlmService;
        this.assistantChatHistoryService = assistantChatHistoryService;
        this.knoJobInfoRepository = knoJobInfoRepository;
        this.aiEmbeddingService = aiEmbeddingService;
        this.redisService = redisService;
        this.vectorStoreAgent = vectorStoreAgent;
        this.streamService = streamService;
    }

    @Override
    public Map<String, Object> apply(OverAllState state) throws JsonProcessingException {
        String chatId = StateUtils.getDefaultNullStringValue(state, "chatid");
        String userInput = StateUtils.getDefaultNullStringValue(state, "user_input");
        // The context map must hold "jobDesc"; without it, toString() is called on null and
        // apply() fails before any model call.
        String jobDesc = agentContextMap.get("jobDesc").toString();

        // orderIntent defaults to an empty map. It goes into the prompt and is also passed through
        // unchanged in the returned state.
        Map<String, Object> orderIntent = state.value("orderIntent", Map.class).orElse(new HashMap<>());
        Flux<ChatResponse> responseFlux = assistantLlmService.callUser(PromptHelper.buildUiEntityPrompt(userInput, jobDesc, orderIntent));
        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGenerator(
                this.getClass(), state, responseFlux,
                Flux.just(ChatResponseUtil.createResponse("正在作业实体检索..."), ChatResponseUtil.createPureResponse(TextType.JSON.getStartSign())),
                Flux.just(ChatResponseUtil.createPureResponse(TextType.JSON.getEndSign()), ChatResponseUtil.createResponse("\n作业实体检索完成！")),
                result -> {
                    // The only success path is exactly one job with exactly one function. No jobs,
                    // several jobs, or a job with zero or several functions each yield a message
                    // and an empty function code.
                    QueryJobs knoQueryJobs = JSONObject.parseObject(result, QueryJobs.class);
                    String resultData = "";
                    String functionCode = "";
                    if (CollectionUtils.isEmpty(knoQueryJobs.getJobInfos())) {
                        resultData = "未检索到相关实体模型";
                    } else if (knoQueryJobs.getJobInfos().size() == 1) {
                        String jobCode = knoQueryJobs.getJobInfos().get(0).getCode();
                        List<JobFunction> functions = knoQueryJobs.getJobInfos().get(0).getJobFunctions();
                        if (CollectionUtils.isEmpty(functions) || functions.size() > 1) {
                            resultData = CollectionUtils.isEmpty(functions) ? "未识别到到相关操作指令" : "检索到多个操作指令，请选择一个进行操作，内容：" + JSONArray.toJSONString(functions);
                        } else {
                            functionCode = functions.get(0).getFunctionCode();
                            // Product name and version come from the model's answer, not from the
                            // context; the lookup pairs them with the job code.
                            Optional<KnoJobInfo> uiEntityOpt = knoJobInfoRepository.getKnoJobInfo(knoQueryJobs.getProductName(),
                                    knoQueryJobs.getProductVersion(), jobCode);
                            KnoJobInfo uiEntity = new KnoJobInfo();
                            JobFunction jobFunction = functions.get(0);
                            if (uiEntityOpt.isPresent()) {
                                uiEntity = uiEntityOpt.get();
                                // The stored jobFunctionContent JSON supplies the function
                                // definition: the model's function only contributes its code, and
                                // the first stored function with that code replaces it. For job
                                // "J1" and code "F2" the entry goes under "J1_jobFunction_F2", the
                                // key SearchNode builds.
                                List<JobFunction> jobFunctions = JSONArray.parseArray(uiEntity.getJobFunctionContent(), JobFunction.class);
                                uiEntity.setJobFunctions(jobFunctions);
                                Optional<JobFunction> jobFunctionOpt = jobFunctions.stream().filter(f -> f.getFunctionCode().equals(functions.get(0).getFunctionCode())).findFirst();
                                if (jobFunctionOpt.isPresent()) {
                                    jobFunction = jobFunctionOpt.get();
                                    agentContextMap.put(jobCode + "_jobFunction_" + jobFunction.getFunctionCode(), jobFunction);
                                } else {
                                    // functionCode is already set here, so the returned state
                                    // carries the code even though the result is a message, and
                                    // the entity is still stored below.
                                    resultData = "未识别到到相关操作指令";
                                }


                                // Stored whether or not the function matched, with jobFunctions
                                // filled from the parsed JSON.
                                agentContextMap.put("uiEntity", uiEntity);
                            } else {
                                // With no stored entity, nothing goes into the context map, yet
                                // the returned JOB_FUNCTION_CODE is non-empty.
                                resultData = "未识别到作业场景信息，请重新确认用户输入的内容是否包含作业场景相关的信息";
                            }

                        }

                    } else {
                        // Every candidate is listed as JSON so the user can pick one.
                        resultData = "检索到多个实体模型，请选择一个实体模型进行操作，实体内容：" + JSONArray.toJSONString(knoQueryJobs.getJobInfos());
                    }
                    // An empty result marks success: for one job with one function found in
                    // storage, result is "" and JOB_FUNCTION_CODE holds that code. Map.of rejects
                    // nulls, so chatId and userInput must be non-null.
                    return Map.of("result", resultData, "chatid", chatId, "JOB_FUNCTION_CODE", functionCode, "user_input", userInput, "orderIntent", orderIntent);
                }
        );

        return Map.of(outputKey, generator);
    }


    /**
     * Builds a per-node instance outside Spring from the static services, with its own keys and
     * the caller's shared context map.
     */
    public static UIEntityNode builder(String nodeName, String inputKey, String outputKey, Map<String, Object> agentContextMap) {

        UIEntityNode uiEntityNode = new UIEntityNode(assistantLlmService, aiEmbeddingService, assistantChatHistoryService, redisService, streamService, knoJobInfoRepository, vectorStoreAgent);
        uiEntityNode.inputKey = inputKey;
        uiEntityNode.outputKey = outputKey;
        uiEntityNode.nodeName = nodeName;
        uiEntityNode.agentContextMap = agentContextMap;
        return uiEntityNode;

    }


}
