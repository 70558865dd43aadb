/*
 * Graph node that matches the user's question to a stored example query. It lists the module's
 * entities that have examples and asks the LLM which entity and condition the question targets.
 * From that reply it searches the example vector store, asks the LLM to pick one hit by id, and
 * returns the hit's SQL as queryCaseSql and its tables as caseTables. A no-entity reply or a
 * failed pick yields errorCode noCase. The tables key, which the clarifier node also reads, is set
 * on every path that returns normally.
 */
package com.drarenor.aiready.graph.rag.agent.workflow.node;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.alibaba.fastjson2.JSONObject;
import com.drarenor.aiready.graph.rag.agent.annotation.Node;
import com.drarenor.aiready.graph.rag.agent.enums.TextType;
import com.drarenor.aiready.graph.rag.agent.prompt.PromptHelper;
import com.drarenor.aiready.graph.rag.agent.service.ModuleService;
import com.drarenor.aiready.graph.rag.agent.service.TableMetaService;
import com.drarenor.aiready.graph.rag.agent.service.VectorStoreSqlService;
import com.drarenor.aiready.graph.rag.agent.service.llm.LlmService;
import com.drarenor.aiready.graph.rag.agent.util.ChatResponseUtil;
import com.drarenor.aiready.graph.rag.agent.util.FluxUtil;
import com.drarenor.aiready.graph.rag.agent.util.StateUtils;
import com.drarenor.aiready.graph.rag.common.util.JsonUtils;
import com.drarenor.aiready.graph.rag.db.bo.ModuleEntity;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Node(desc = "获取查询方案", name = "StreamQueryCaseNode")
@Service
public class StreamQueryCaseNode implements NodeAction {
    Logger logger = LoggerFactory.getLogger(StreamQueryCaseNode.class);

    @Autowired
    ModuleService moduleService;

    @Autowired
    @Qualifier("graphsqlExamplePgVectorStore")
    PgVectorStore pgVectorStore;

    @Autowired
    VectorStoreSqlService vectorStoreSqlService;

    @Autowired
    private LlmService llmService;

    @Autowired
    private TableMetaService tableMetaService;

    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {
        String input = StateUtils.getDefaultNullStringValue(state, "input");
        String followUpQuestion = StateUtils.getDefaultNullStringValue(state, "followUpQuestion");
        String moduleCode = StateUtils.getDefaultNullStringValue(state, "moduleCode");
        // 1. 根据模块code获取实体表list
        List<ModuleEntity> entities = moduleService.getModuleByCode(moduleCode).getModuleEntitys();
        // 2. 剔除没有查询方案的实体
        String tables = entities.stream()
                .filter(r -> vectorStoreSqlService.existEntity(r.getEntityCode()))
                .map(r -> "{entity_name:" + r.getEntityName() + ",entity_code:" + r.getEntityCode() + ",term:'" + r.getTerm() + "'}")
                .collect(Collectors.joining(",")
                );
        logger.info("模块{}下有查询方案的实体:{} ", moduleCode, tables);
        // 3. llm调用--实体+条件组成的查询方案
        String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        Flux<ChatResponse> responseFlux = llmService.callUser(
                PromptHelper.buildQueryCasePrompt(currentTime, input, followUpQuestion, tables)
        );
        // 4. 流式输出并解析出查询方案
        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGeneratorAsync(
                this.getClass(),
                state,
                responseFlux,
                Flux.just(
                        ChatResponseUtil.createResponse("正在获取查询方案..."),
                        ChatResponseUtil.createPureResponse(TextType.JSON.getStartSign())
                ),
                Flux.just(
                        ChatResponseUtil.createPureResponse(TextType.JSON.getEndSign()),
                        ChatResponseUtil.createResponse("获取查询方案完成！")
                ),
                (result) -> Mono.fromCallable(() -> getQueryCaseData(result, tables))
        );
        return Map.of("QUERY_CASE_NODE_OUTPUT", generator);
    }

    /**
     * Parses the reply as a JSON object with entity and condition fields. The no-entity marker in
     * entity returns noCase at once. Otherwise the two fields are joined into a search text,
     * searched and reranked, and the chosen document's metadata supplies example, mainTable and
     * tables.
     */
    private Map<String, Object> getQueryCaseData(String result, String tables) {
        Map<String, Object> map = new HashMap<>();
        JSONObject jsonObject = JsonUtils.parseObject(result);
        if ("查无实体".equals(jsonObject.getString("entity"))) {
            map.put("errorCode", "noCase");
            map.put("errorMsg", "没有查询方案");
            map.put("tables", tables);
            return map;
        }
        // result is reused as the search text, so entity A with condition B becomes "实体：A,
        // 查询条件：B".
        result = "实体：" + jsonObject.getString("entity") + ", 查询条件：" + jsonObject.getString("condition");
        List<Document> exampleDocs = getSimilarDocs(result);
        Document mostLikelyQueryCase = getMostLikelyQueryCase(result, exampleDocs);
        // isEmpty is true for null, which is what getMostLikelyQueryCase returns when the model's
        // id is not among the hits.
        if (!ObjectUtils.isEmpty(mostLikelyQueryCase)) {
            logger.info("知识库方案：{}", mostLikelyQueryCase.getText());
            String queryCaseSql = mostLikelyQueryCase.getMetadata().get("example").toString();
            String mainTable = mostLikelyQueryCase.getMetadata().get("mainTable").toString();
            // 包含的所有连接表（非父子级）
            String joinTables = mostLikelyQueryCase.getMetadata().get("tables").toString();
            // 包含的所有子表（实体名也是子表）
            List<String> subTables = tableMetaService.getAllSubTablesRecursive(mainTable);

            String subTablesStr = subTables.stream().collect(Collectors.joining(","));

            // The order is main table, then joined tables, then recursive sub-tables. With no
            // sub-tables the string ends in a comma, and a name may repeat when a joined table is
            // also a sub-table.
            String caseTables = mainTable + "," + joinTables + "," + subTablesStr;

            map.put("queryCaseSql", queryCaseSql);
            map.put("caseTables", caseTables);
        } else {
            map.put("errorCode", "noCase");
            map.put("errorMsg", "没有查询方案");
        }
        map.put("tables", tables);
        return map;
    }

    /**
     * Returns at most 10 hits with similarity of at least 0.5, limited to documents whose
     * sourceFrom is query_plan. The list may be empty.
     */
    private List<Document> getSimilarDocs(String query) {
        List<Document> exampleDocs = pgVectorStore.similaritySearch(
                SearchRequest
                        .builder().query(query).topK(10)
                        .similarityThreshold(0.5)
                        .filterExpression("sourceFrom == 'query_plan'")
                        .build()
        );
        logger.info("查询方案知识库中，命中{}条", exampleDocs.size());
        return exampleDocs;
    }

    /**
     * Lists each candidate on its own line as id, text and related tables, and asks the model for
     * one id. The reply must equal a key exactly: any extra text or whitespace makes docsMap.get
     * return null, and so does an empty candidate list.
     */
    private Document getMostLikelyQueryCase(String query, List<Document> docs) {
        StringBuffer docsBuffer = new StringBuffer();
        Map<String, Document> docsMap = new HashMap<>();
        for (Document doc : docs) {
            docsBuffer.append("id:").append(doc.getId())
                    .append(" ")
                    .append(doc.getText())
                    .append(" 关联表:").append(doc.getMetadata().get("tables"))
                    .append("\n");
            docsMap.put(doc.getId(), doc);
        }
        String prompt = PromptHelper.buildRerankExamplePrompt(query, docsBuffer.toString());
        String id = llmService.callStringUser(prompt);
        logger.info("最可能的查询方案id:{} ", id + "; ");
        // The no-match reply only skips this log line; the lookup below returns null for it unless
        // some id is equal to it.
        if (!"无".equals(id) && docsMap.containsKey(id)) {
            logger.info("最可能的查询方案:{} ", docsMap.get(id).getText());
        }

        return docsMap.get(id);
    }

}
