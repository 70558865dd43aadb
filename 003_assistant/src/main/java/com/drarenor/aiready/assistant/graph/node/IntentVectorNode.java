/*
 * Turns a user's request into a job-scenario lookup. apply reads the chat id, function code and
 * user input from the graph state. It adds the chat's history as markdown when a chat id is
 * present, and streams the model's reply between JSON start and end markers. Once the reply is
 * assembled, it is parsed as a JSON object. If the reply names an intentType and the shared
 * context map holds no job description yet, getVectorstore searches each returned keyword and
 * stores the de-duplicated texts as the job description. Services live in static fields filled by
 * the Spring-built instance, and builder reuses them for nodes bound to a caller's context map.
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
import com.drarenor.aiready.assistant.component.domain.AiSearchRequest;
import com.drarenor.aiready.assistant.graph.entity.ChatHistory;
import com.drarenor.aiready.assistant.graph.prompt.PromptHelper;
import com.drarenor.aiready.assistant.service.AssistantChatHistoryService;
import com.drarenor.aiready.assistant.service.llm.AssistantLlmService;
import com.drarenor.aiready.assistant.util.ChatResponseUtil;
import com.drarenor.aiready.assistant.util.DateTimeTools;
import com.drarenor.aiready.assistant.util.FluxUtil;
import com.drarenor.aiready.assistant.util.StateUtils;
import com.drarenor.aiready.assistant.util.TextType;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;

/***
 * 作业场景向量检索
 */
@AssistantNode(desc = "作业场景检索", name = "IntentVectorNode")
@Service
public class IntentVectorNode implements NodeAction {

    private String inputKey;
    /**
     * Key of the single entry apply returns, which holds the streaming generator.
     */
    private String outputKey;
    private String nodeName;
    /**
     * Not used by apply: it reads the chat id into a local, so the stream callback keeps the chat
     * id of its own apply even when a later apply runs on this instance first.
     */
    private String chatId;

    /**
     * builder replaces this with the caller's map. Anything written here, such as the chosen job
     * description, is therefore shared with every other holder of that map and outlives a single
     * apply.
     */
    private Map<String, Object> agentContextMap = new HashMap<>();

    /**
     * Static and written by each constructor call, so once Spring has built the bean these
     * services are available to builder, which has no injected parameters of its own.
     */
    private static RedisService redisService;
    private static PgVectorStore pgVectorStore;

    private static VectorStore vectorStoreMemory;

    private static AssistantLlmService assistantLlmService;
    private static AssistantChatHistoryService assistantChatHistoryService;
    private static EmbeddingService aiEmbeddingService;

    public IntentVectorNode(@Autowired AssistantLlmService assistantLlmService,
                            @Autowired AssistantChatHistoryService assistantChatHistoryService,
            @Autowired RedisService redisService, @Qualifier("assistantOpenAiPgVectorStore") PgVectorStore pgVectorStore, @Autowired EmbeddingService aiEmbeddingService,
                            @Qualifier("vectorStoreMemory") VectorStore vectorStoreMemory) {
        this.assistantLlmService = assistantLlmService;
        this.assistantChatHistoryService = assistantChatHistoryService;
        this.pgVectorStore = pgVectorStore;
        this.redisService = redisService;
        this.vectorStoreMemory = vectorStoreMemory;
        this.aiEmbeddingService = aiEmbeddingService;

    }

    @Override
    public Map<String, Object> apply(OverAllState state) throws JsonProcessingException {

        DateTimeTools.getNow();
        String chatId = StateUtils.getDefaultNullStringValue(state, "chatid");
        String functionCode = StateUtils.getDefaultNullStringValue(state, "JOB_FUNCTION_CODE");
        String userInput = StateUtils.getDefaultNullStringValue(state, "user_input");
        // 获取历史对话列表
        String hisChats = "";
        // Without a chat id the prompt gets an empty history string instead of a lookup.
        if (StringUtils.hasLength(chatId)) {
            hisChats = assistantChatHistoryService.getHistoryListMd(chatId);
        }
        // 调用LLm
        Flux<ChatResponse> responseFlux = assistantLlmService.callUser(PromptHelper.buildIntentVectorPrompt(userInput,hisChats));

        // 使用FluxUtil创建流式生成器
        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGenerator(
                this.getClass(),
                state,
                responseFlux,
                Flux.just(
                        ChatResponseUtil.createResponse("正在作业场景检索..."),
                        ChatResponseUtil.createPureResponse(TextType.JSON.getStartSign())
                ),
                Flux.just(
                        ChatResponseUtil.createPureResponse(TextType.JSON.getEndSign()),
                        ChatResponseUtil.createResponse("\n作业场景检索完成！")
                ),
                assembledContent -> {
                    // The assembled text is the model's full reply between the JSON markers and is
                    // expected to be a JSON object. Its intentType and keywords entries drive
                    // everything below.
                    Map orderIntent = JSONObject.parseObject(assembledContent, Map.class);
                    String intentType = "";
                    Map resultDataMap=new HashMap();
                    String resultData="";
                    String jobDesc="";
                    // Without intentType nothing is searched, and both the result and intent_type
                    // stay empty strings.
                    if (orderIntent.containsKey("intentType")) {

                        // A non-empty jobDesc already in the shared map skips the search entirely,
                        // so the result stays empty.
                        if (agentContextMap.containsKey("jobDesc") && !StringUtils.isEmpty(agentContextMap.get("jobDesc").toString())) {// 有选择的作业描述，不做向量场景检索
                        }else{
                            //向量检索作业描述
                            getVectorstore(resultDataMap,orderIntent);
                            if (resultDataMap.containsKey("result")) {//重复需用户选择，返回
                             resultData =resultDataMap.get("result").toString();
                             ChatHistory chatHistory=new ChatHistory();
                             chatHistory.setChatid(chatId);
                             chatHistory.setUserInput(userInput);
                             chatHistory.setContent("\n检索多个作业描述需要用户确认："+resultData);
                            }
                            // jobDesc is present only when at least one document matched. Its
                            // absence means the keywords were missing or found nothing, which
                            // leads to the not-found message below.
                            if (resultDataMap.containsKey("jobDesc")) {  // 向量检索到作业描述
                                jobDesc =resultDataMap.get("jobDesc").toString();
                                if (StringUtils.isEmpty(jobDesc)) {
                                    resultData="未找到相关作业描述，请重新输入！";
                                }else{
                                    // Stored under the plain key jobDesc, so every later apply
                                    // against the same map takes the skip branch above.
                                    agentContextMap.put("jobDesc",jobDesc);
                                }
                            }else{
                                resultData = "用户输入内容："+userInput+"\n ；未找到相关作业场景描述，请明确后，重新输入！";
                            }
                        }
                        // Read after the search branch, so intent_type is reported whether or not
                        // a search ran.
                        intentType = orderIntent.get("intentType").toString();

                    }
                    // Map.of rejects null keys and values, so chatId, functionCode and userInput
                    // must be non-null here. orderIntent is returned as parsed, keywords included.
                    return Map.of("result", resultData,
                            "chatid", chatId,
                            "JOB_FUNCTION_CODE", functionCode,
                            "user_input", userInput,
                            "intent_type", intentType,
                            "orderIntent", orderIntent);

                }
        );

        return Map.of(outputKey, generator);

    }

    //向量检索作业描述
    private void getVectorstore(Map resultDataMap,Map orderIntent){
        AtomicReference<String> finalContent = new AtomicReference<>("");

        // Collects matches across all keywords in keyword order, with at most ten per keyword
        // before de-duplication.
        List<Document> allDocuments = new ArrayList<>(); // 用于存储所有搜索结果
        // Keywords must come as a JSON array. Any other shape leaves the list empty, and the
        // method returns without touching resultDataMap.
        if (orderIntent.containsKey("keywords") && orderIntent.get("keywords") instanceof List) {
            List<String> keywords = (List<String>) orderIntent.get("keywords");
            for (String keyword : keywords) {
                AiSearchRequest searchRequest = new AiSearchRequest();
                searchRequest.setAgent("generate");
                // Each keyword is searched separately with the "generate" agent, a 0.55 similarity
                // threshold and at most 10 hits.
                searchRequest.setSimilarityThreshold(0.55);
                searchRequest.setTopK(10);
                searchRequest.setQuery(keyword);

                List<Document> documentsBykw = aiEmbeddingService.searchDocuments(searchRequest);
                //过滤重复文档，按源文件名称过滤
                if (CollectionUtils.isEmpty(allDocuments)) {
                    // The first non-empty batch is taken whole, with no duplicate check inside it.
                    // An empty first batch leaves the list empty, so the next keyword's batch is
                    // taken whole instead.
                    allDocuments.addAll(documentsBykw);
                }else{
                    List<Document> documents=new ArrayList<>();
                    for (Document document : documentsBykw) {
                        String source = document.getMetadata().get("source").toString();
                        // A later hit is dropped when its source metadata equals that of any
                        // document already kept, so every hit needs a source entry. Hits within
                        // one later batch are not compared with each other. Example: keyword one
                        // returns sources A and B, keyword two returns B and C, and A, B, C are
                        // kept.
                        boolean duplicated = allDocuments.stream().anyMatch(existing ->
                                source.equals(existing.getMetadata().get("source").toString()));
                        if (!duplicated) {
                            documents.add(document);
                        }
                    }
                    if (!CollectionUtils.isEmpty(documents)) {
                        allDocuments.addAll(documents);
                    }
                }
            }
        }
        // No matches means no jobDesc key, which apply treats as nothing found.
        if (CollectionUtils.isEmpty(allDocuments)) {
          return;
        }else {
            JSONArray jobDescs = new JSONArray();
            allDocuments.stream().forEach(document -> {
                jobDescs.add(document.getText());
            });
            // The job description is a JSON array string of the kept documents' texts in
            // collection order, e.g. ["text of A","text of B","text of C"].
            resultDataMap.put("jobDesc",JSONArray.toJSONString(jobDescs));
        }
    }

    private List<Document> getSimilarDocs(String query) {
        return pgVectorStore.similaritySearch(SearchRequest.builder().query(query).topK(10).similarityThreshold(0.65).build());
    }


    /**
     * The Spring-created bean must exist first, because the constructor call below passes the
     * static service fields. Those fields are null until that bean's constructor has run.
     */
    public static IntentVectorNode builder(String nodeName, String inputKey, String outputKey, Map<String, Object> agentContextMap) {

        // Passing the statics back into the constructor reassigns each one to itself, so the
        // shared services stay the same.
        IntentVectorNode intentNode = new IntentVectorNode(assistantLlmService,assistantChatHistoryService,redisService,pgVectorStore,aiEmbeddingService,vectorStoreMemory);
        intentNode.inputKey = inputKey;
        intentNode.outputKey = outputKey;
        intentNode.nodeName = nodeName;
        // The instance keeps a reference to the caller's map, not a copy, so a jobDesc written by
        // apply is visible to the caller.
        intentNode.agentContextMap =agentContextMap;

        return intentNode;
    }

}
