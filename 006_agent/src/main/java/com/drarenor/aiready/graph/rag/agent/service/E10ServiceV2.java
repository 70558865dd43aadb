/*
 * Turns a natural-language question into SQL for a module, runs it, and records the outcome. query
 * first asks a model whether the question follows on from the chat's last answer. doGenerateSql
 * then has a model pick a table entity, searches the vector store for a stored example filtered on
 * that table, and either reuses the example SQL, adapts it through a prompt, or writes SQL from
 * table structure alone. A GenerateSqlStatus object carries the question, module, example, table
 * structure, SQL and error between these steps, so each later step reads what an earlier one
 * stored. SQL that fails to run gets one regenerated attempt built from the error text.
 */
package com.drarenor.aiready.graph.rag.agent.service;

import com.drarenor.aiready.graph.rag.agent.entity.GenerateSqlStatus;
import com.drarenor.aiready.graph.rag.agent.entity.MutiTurnResult;
import com.drarenor.aiready.graph.rag.agent.mapper.RoleEntityDao;
import com.drarenor.aiready.graph.rag.common.util.TablePrinter;
import com.drarenor.aiready.graph.rag.db.bo.ChatHistory;
import com.drarenor.aiready.graph.rag.db.bo.History;
import com.drarenor.aiready.graph.rag.db.bo.ModuleEntity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class E10ServiceV2 {

    Logger log = LoggerFactory.getLogger(E10ServiceV2.class);

    /**
     * Default module for the overloads that take no module code; because it is a field of a
     * singleton service, changeModuleCode changes it for every caller at once.
     */
    private String currentModuleCode = "MO";

    // 相似度distance小于0.05，就认为query语义已经相同，就可以直接复用SQL了
    static final Float ALMOST_SIMILARITY_DISTANCE = 0.05F;

    /**
     * Minimum similarity passed to the vector search, so hits below it are never returned; among
     * the hits that are returned, ALMOST_SIMILARITY_DISTANCE then decides between reuse and
     * adaptation.
     */
    static final Float similarityThreshold = 0.6F;

    @Autowired
    private RoleEntityDao roleEntityDao;

    @Autowired
    private HistoryService historyService;

    @Autowired
    private ChatHistoryService chatHistoryService;

    @Value("classpath:prompts/tp_ask_for_entity.txt")
    private Resource askForEntityPrompt;

    @Value("classpath:prompts/tp_cut_tablemeta.txt")
    private Resource cutTableMetaPrompt;

    @Value("classpath:prompts/tp_ask_for_sql.txt")
    private Resource askForSqlPrompt;

    @Value("classpath:prompts/tp_ask_for_sql_again.txt")
    private Resource askForSqlAgainPrompt;

    @Value("classpath:prompts/tp_ask_for_sql_with_example.txt")
    private Resource askForSqlPromptWithExample;

    @Value("classpath:prompts/tp_muti_turn.txt")
    private Resource mutiTurnPrompt;

    /**
     * This client chooses the entity and trims table structure; the coder client below writes the
     * SQL and judges follow-up questions.
     */
    @Autowired
    @Qualifier("graphopenAiChatClient")
    private ChatClient chatClient;

    @Autowired
    @Qualifier("graphcoderChatClient")
    ChatClient coderChatClient;

    @Autowired
    E10DbService e10DbService;

    @Autowired
    @Qualifier("graphsqlExamplePgVectorStore")
    PgVectorStore pgVectorStore;

    @Autowired
    ModuleService moduleService;

    @Autowired
    TableMetaService tableMetaService;

    /**
     * Returns the result as a Markdown table, or the previous turn's stored answer when the model
     * judges the question a follow-up. The multi-turn check must run before generation, because a
     * rewritten follow-up question replaces the query that every later step reads from status.
     */
    public String query(String chatid, String moduleCode, String query) {
        GenerateSqlStatus status = new GenerateSqlStatus(chatid, query);
        // 如果可以定位到之前的查询，则直接返回
        MutiTurnResult multiTurn = askLLMIfNeedNewQuery(chatid, query);
        // A null result means the chat has no earlier turn, so the question is used as typed.
        if (multiTurn != null) {
            if (multiTurn.getFollowUp()) {
                return multiTurn.getResult();
            }
            status.setQuery(multiTurn.getFollowUpQuestion());
        }

        String sql = doGenerateSql(moduleCode, status);
        List<Map<String, Object>> e10Result = new ArrayList<>();
        String printResult = "";
        // On failure, the error message and status (which still hold the first SQL and its table
        // structure) feed exactly one regeneration. If the retry SQL also fails, its exception
        // leaves this method and nothing is added to chat history.
        try {
            e10Result = e10DbService.query(sql);
        } catch (Exception e) {
            printResult = e.getMessage();
            status.setError(e.getMessage());
            String reTrySql = askLLM4SqlAgain(status);
            log.info("重试生成的SQL：\n" + reTrySql);
            status.setReTrySql(reTrySql);
            e10Result = e10DbService.query(reTrySql);
        }
        // Only a run whose SQL executed reaches here; the saved table text later serves as
        // resultSummary for the next turn's follow-up check.
        printResult = TablePrinter.printMarkdownTable(e10Result);
        // 保存 query和结果 到对话历史中
        status.setResultDataString(printResult);
        chatHistoryService.add(status);
        return printResult;
    }

    /**
     * Builds the SQL without running it and returns the whole status, so a caller can see the
     * example, generation route and table structure that were used.
     */
    public GenerateSqlStatus generateSql(String moduleCode, String query) {
        GenerateSqlStatus status = new GenerateSqlStatus(query);
        doGenerateSql(moduleCode, status);
        return status;
    }

    public GenerateSqlStatus generateSql(String query) {
        log.info("module:" + currentModuleCode + ",query:" + query);
        return generateSql(currentModuleCode, query);
    }

    public String doGenerateSql(GenerateSqlStatus status) {
        return doGenerateSql(currentModuleCode, status);
    }

    /**
     * Chooses one of three routes from the top vector hit. With no hit, the model writes SQL from
     * the entity's structure. With a distance under 0.05, the stored SQL is reused verbatim, so
     * 0.03 reuses it while 0.2 has the model adapt it. Every result, including the message SQL
     * produced when no entity matches, is inserted into history with used 1 and data size 0.
     */
    public String doGenerateSql(String moduleCode, GenerateSqlStatus status) {
        String query = status.getQuery();
        status.setModuleCode(moduleCode);
        Document doc = getExample(status);
        status.setExampleDoc(doc);
        String sql = "";
        // 向量数据库中未找到SQL样例
        if (doc == null) {
            log.info("直接从大模型生成SQL");
            sql = generateSqlByLLM(status);
            // Route labels accumulate on status: the example route adds the vector-store label
            // and, when the model rewrites the SQL, the LLM label as well.
            status.addSqlGenerateWay("大模型(LLM)");
        } else {
            status.addSqlGenerateWay("向量知识库");
            // A smaller distance means a closer stored question.
            Float distance = (Float) doc.getMetadata().get("distance");
            if (distance < ALMOST_SIMILARITY_DISTANCE) {
                log.info(distance + " 直接使用样例SQL");
                sql = doc.getMetadata().get("example").toString();
                // 记录下主表的表结构，用于重试sql
                status.setTableMeta(tableMetaService.getTableMetaWithSubAndFkTable(doc.getMetadata().get("mainTable").toString()));
            } else {
                // 查询向量数据库中相似的SQL样例，并以此来生成新的SQL
                log.info("从向量知识库中的SQL样例来生成SQL");
                sql = generateSqlByExample(status);
                status.addSqlGenerateWay("大模型(LLM)");
            }
        }
        status.setSql(sql);

        // 保存SQL
        History history = new History();
        history.setQuery(query);
        history.setSqlStr(sql);
        history.setUsed(1);
        history.setDataSize(0);
        historyService.insert(history);
        return sql;
    }

    /**
     * Asks for the entity a second time, independently of getExample. If no entity fits, it
     * returns a SELECT that yields one row holding an explanatory message, which query() then
     * prints as an ordinary table. It returns before setting tableMeta.
     */
    private String generateSqlByLLM(GenerateSqlStatus status) {
        String query = status.getQuery();
        log.info("用户问题（query）: " + query);
        String entity = getEntityCodeFromLLM(status);
        if ("".equals(entity)) {
            String msg = "模块：" + status.getModuleCode() + " 下未找到该问句所对应的实体，请检查模块配置！";
            return "select '" + msg + "' as msg";
        }
        String tableMetaStr = tableMetaService.getTableMetaWithSubAndFkTable(entity);
        log.info("从大模型中分析出表结构（tableMeta）:\n " + tableMetaStr);
        String sql = askLLM4Sql(tableMetaStr, query);
        log.info("从大模型中生成SQL：\n" + sql);
        // 记录下prompt中的表结构，用于重试sql
        status.setTableMeta(tableMetaStr);
        return sql;
    }

    // 分析用户问句，并结合模块名，找到相关的实体(entity)和字段信息
    public String getEntityCodeFromLLM(GenerateSqlStatus status) {
        String moduleCode = status.getModuleCode();
        String query = status.getQuery();
        // 根据 moduleCode 获取该模块相关的所有实体 以及该实体 对应方案的字段
        List<ModuleEntity> entities = moduleService.getModuleByCode(moduleCode).getModuleEntitys();
        log.info("从模块: " + moduleCode + ", 查出关联实体（entity）: " + entities.stream().map(ModuleEntity::getEntityCode).collect(Collectors.joining(",")));
        if (entities.size() == 0) {
            return "";
        }
        // 交给大模型，去推理用户问句，基于上述关联实体(entity) 最相关的实体（entity）
        String entity = getEntity(entities, query);

        log.info("query:" + query + ", 从大模型中分析出关联实体（entity）: " + entity);
        if (entity.equals("无相关表")) {
            return "";
        }
        // 获得该实体对应的方案的字段
        String filedCodes = "";
        String filedNames = "";
        for (ModuleEntity e : entities) {
            if (e.getEntityCode().equals(entity)) {
                filedCodes = e.getFiledCodes() == null ? "" : e.getFiledCodes();
                filedNames = e.getFiledNames() == null ? "" : e.getFiledNames();
                break;
            }
        }
        status.setFiledCodes(filedCodes);
        status.setFiledNames(filedNames);
        return entity;
    }

    // 从向量知识库中，通过query，来获取相关的SQL样例
    public Document getExample(GenerateSqlStatus status) {
        // The model-chosen entity becomes a metadata filter, so only examples saved with that
        // mainTable are searched. At most three hits above the similarity threshold come back, and
        // only the first one is used.
        String query = status.getQuery();
        log.info("从向量知识库中搜索样例SQL，用户query：" + query);
        String mainTable = getEntityCodeFromLLM(status);
        log.info("大模型分析主表：" + mainTable);
        List<Document> exampleDocs = pgVectorStore.similaritySearch(SearchRequest.builder().query(query).topK(3).similarityThreshold(similarityThreshold).filterExpression("mainTable == '" + mainTable + "'").build());
        for (Document doc : exampleDocs) {
            log.info("向量知识库中搜索到的样例SQL：" + doc.getText() + "; 相似度：" + doc.getMetadata().get("distance"));
        }
        log.info("从向量知识库中搜索到的样例SQL个数：" + exampleDocs.size());
        Document doc = null;
        if (exampleDocs.size() > 0) {
            doc = exampleDocs.get(0);
            log.info("从向量知识库中搜索到的样例SQL：" + doc.getText());
            log.info("相似度：" + doc.getMetadata().get("distance") + " 标尺：相似【" + similarityThreshold + "】，全等【<" + ALMOST_SIMILARITY_DISTANCE + "】");
        }
        return doc;
    }

    /**
     * Serialises each entity as {entity_name:…,entity_code:…,term:'…'} and joins them with commas
     * into one string, from which the model picks a code.
     */
    public String getEntity(List<ModuleEntity> entities, String query) {
        // 根据 query 获取相关的实体
        String tables = entities.stream().map(r -> "{entity_name:" + r.getEntityName() + ",entity_code:" + r.getEntityCode() + ",term:'" + r.getTerm() + "'}").collect(Collectors.joining(","));
        return askLLM4Entity(tables, query);
    }

    public String askLLM4Entity(String tables, String query) {
        Map<String, Object> variables = Map.of("tables", tables, "query", query);
        Prompt prompt = createPrompt(askForEntityPrompt, variables);
        // The model's reply text is returned as is and used directly as the entity code.
        return chatClient.prompt(prompt).call().content();
    }

    /**
     * Sends the chosen entity's field codes and names together with the full table structure, so
     * the model can return a narrower structure for the question.
     */
    public String askLLM4CutTableMeta(String filed_codes, String filed_names, String tableMeta, String query) {
        Map<String, Object> variables = Map.of("filed_codes", filed_codes, "filed_names", filed_names, "tableMeta", tableMeta, "query", query);
        Prompt prompt = createPrompt(cutTableMetaPrompt, variables);
        return chatClient.prompt(prompt).call().content();
    }

    /**
     * Fills the prompt with the schema, the question and the current Asia/Shanghai time; the coder
     * model's reply is taken unchanged as the SQL.
     */
    public String askLLM4Sql(String tableMeta, String query) {
        String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        Map<String, Object> variables = Map.of("tableMeta", tableMeta, "query", query, "currentTime", currentTime);
        Prompt prompt = createPrompt(askForSqlPrompt, variables);
        System.out.println("生成sql的prompt:\n" + prompt.getContents());
        return coderChatClient.prompt(prompt).call().content();
    }

    private String generateSqlByExample(GenerateSqlStatus status) {
        Prompt prompt = getPromptWithExample(status);
        log.info("生成sql的prompt:\n" + prompt.getContents());
        return coderChatClient.prompt(prompt).call().content();
    }

    /**
     * Requires status to hold an example document; doGenerateSql calls this only on the adaptation
     * route. The schema comes from the example's mainTable, and because the search filtered on the
     * chosen entity, that is normally the same table.
     */
    private Prompt getPromptWithExample(GenerateSqlStatus status) {
        String query = status.getQuery();
        Document doc = status.getExampleDoc();
        String mainTable = doc.getMetadata().get("mainTable").toString();
        String exampleSql = doc.getMetadata().get("example").toString();
        String exampleQuery = doc.getText();
        String tableMetaStr = tableMetaService.getTableMetaWithSubAndFkTable(mainTable);
        String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        Map<String, Object> variables = Map.of("tableMeta", tableMetaStr, "query", query, "exampleQuery", exampleQuery, "exampleSql", exampleSql, "currentTime", currentTime);
        Prompt prompt = createPrompt(askForSqlPromptWithExample, variables);
        status.setTableMeta(tableMetaStr);
        return prompt;
    }

    /**
     * Requires tableMeta, query, sql and error all to be set on status; Map.of rejects null
     * values, so a missing one throws before the model is called.
     */
    private String askLLM4SqlAgain(GenerateSqlStatus status) {
        String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        Map<String, Object> variables = Map.of("tableMeta", status.getTableMeta(), "query", status.getQuery(), "sql", status.getSql(), "error", status.getError(), "currentTime", currentTime);
        Prompt prompt = createPrompt(askForSqlAgainPrompt, variables);
        System.out.println("生成sql的prompt:\n" + prompt.getContents());
        return coderChatClient.prompt(prompt).call().content();
    }

    /**
     * Gives the model the last turn's question, its saved result and the new question, and maps
     * the structured reply onto MutiTurnResult through entity().
     */
    private MutiTurnResult askLLMIfNeedNewQuery(String chatid, String query) {
        ChatHistory chatHistory = chatHistoryService.getLastHistory(chatid);
        if (chatHistory == null) {
            return null;
        }
        Map<String, Object> variables = Map.of("lastUserQuery", chatHistory.getQuery(), "resultSummary", chatHistory.getDbData(), "currentQuery", query);
        Prompt prompt = createPrompt(mutiTurnPrompt, variables);
        log.info("多轮问答的prompt:\n" + prompt.getContents());
        return coderChatClient.prompt(prompt).call().entity(MutiTurnResult.class);
    }

    /**
     * Reads the template text on every call and fills its placeholders from variables; an
     * unreadable resource is rethrown as an unchecked RuntimeException.
     */
    private Prompt createPrompt(Resource promptResource, Map<String, Object> variables) {
        String promptString;
        try {
            promptString = promptResource.getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load prompt template", e);
        }
        PromptTemplate promptTemplate = new PromptTemplate(promptString);
        return promptTemplate.create(variables);
    }

    /**
     * Affects all later calls to the overloads without a module code, including calls from other
     * requests.
     */
    public void changeModuleCode(String moduleCode) {
        this.currentModuleCode = moduleCode;
    }

    public String getCurrentModuleCode() {
        return currentModuleCode;
    }
}
