/*
 * Picks a stored SQL query plan for the user's question in three steps. First, a chat model
 * rewrites the question using the current time, the follow-up question and the module's entities.
 * Next, the rewritten text is searched in a pgvector store limited to query plans. Finally, a
 * second model call picks one hit by its id. On a match the node returns the plan's example SQL
 * and a combined table list; otherwise it sets an error code and saves a history row. The entity
 * list is returned in both cases.
 */
package com.drarenor.aiready.graph.rag.agent.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.drarenor.aiready.graph.rag.agent.service.ChatHistoryService;
import com.drarenor.aiready.graph.rag.agent.service.ModuleService;
import com.drarenor.aiready.graph.rag.agent.service.TableMetaService;
import com.drarenor.aiready.graph.rag.agent.service.VectorStoreSqlService;
import com.drarenor.aiready.graph.rag.agent.util.PromptUtil;
import com.drarenor.aiready.graph.rag.db.bo.ChatHistory;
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
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class QueryCaseNode implements BaseNodeAction {
	
	Logger logger = LoggerFactory.getLogger(QueryCaseNode.class);
	@Autowired
	@Qualifier(value = "graphopenAiChatClient")
	private ChatClient chatClient;
	
	/**
	 * Template for the first model call, filled with currentTime, input, followUpQuestion and
	 * tables.
	 */
	@Value("classpath:prompts/nodes/query_case.txt")
	private Resource promptSource;
	
	/**
	 * Template for the second model call, filled with input and docs, which asks the model to
	 * choose one plan id.
	 */
	@Value("classpath:prompts/nodes/rerank_example.txt")
	private Resource rerankPromptSource;
	
	@Autowired
	ModuleService moduleService;
	
	/**
	 * Searched only with the filter sourceFrom == 'query_plan', so other documents in this store
	 * are never candidates.
	 */
	@Autowired
	@Qualifier(value="graphsqlExamplePgVectorStore")
	PgVectorStore pgVectorStore;
	
	@Autowired
	private TableMetaService tableMetaService;
	
	@Autowired
	private ChatHistoryService chatHistoryService;
	
	@Autowired
	VectorStoreSqlService vectorStoreSqlService;
	
	
	@Override
	public Map<String, Object> doApply(OverAllState state) throws Exception {
		
		logger.info("QueryCaseNode");
		
		// Missing state values fall back to empty strings, so the prompt still renders when there
		// is no follow-up or module code.
		String input = state.value("input", String.class).orElse("");
		
		String followUpQuestion = state.value("followUpQuestion", String.class).orElse("");
		
		String moduleCode = state.value("moduleCode", String.class).orElse("");
		
		List<ModuleEntity> entities = moduleService.getModuleByCode(moduleCode).getModuleEntitys();
		// Only entities for which existEntity returns true are kept. Each becomes text such as
		// {entity_name:Order,entity_code:ord,term:'sale'}, joined by commas. A module with no such
		// entity gives an empty string.
		String tables = entities.stream().filter(r -> vectorStoreSqlService.existEntity(r.getEntityCode()))
			    .map(r -> "{entity_name:" + r.getEntityName() + 
			             ",entity_code:" + r.getEntityCode() + 
			             ",term:'" + r.getTerm() + "'}")
			    .collect(Collectors.joining(","));
        logger.info("模块" + moduleCode + "下有查询方案的实体: " + tables);
		
		// Time is taken in the Asia/Shanghai zone and formatted as yyyy-MM-dd HH:mm:ss, so
		// relative dates in the question can be resolved by the model.
		String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		// Map.of rejects null values; all four are non-null here because state values default to
		// "" and joining always returns a string.
		Map<String, Object> params = Map.of("currentTime",currentTime,"input", input,"followUpQuestion", followUpQuestion,
				"tables", tables);
		
		Prompt prompt = PromptUtil.createPrompt(promptSource, params);
		
		// The model's reply is used both as the vector search text and as the input to the rerank
		// call.
		String resultStr = chatClient.prompt(prompt).call().content();
		
		logger.info("queryCase: " + resultStr);
        
		List<Document> exampleDocs = getSimilarDocs(resultStr);
		
		// Null when the rerank reply is not the id of one of the hits, including the reply "无".
		Document mostLikelyQueryCase = getMostLikelyQueryCase(resultStr, exampleDocs);
		
		Map<String,Object> map = new HashMap<>();
		//如果有查询方案则，分析需要用到的表
		if (mostLikelyQueryCase != null) {
			logger.info("知识库方案："+ mostLikelyQueryCase.getText());
			//查询方案案例
			String queryCaseSql = mostLikelyQueryCase.getMetadata().get("example").toString();
			String mainTable = mostLikelyQueryCase.getMetadata().get("mainTable").toString();
			String joinTables = mostLikelyQueryCase.getMetadata().get("tables").toString();
			
			//递归查找所有子表（包括子子表）
			List<String> subTables = tableMetaService.getAllSubTablesRecursive(mainTable);
			
			String subTablesStr = subTables.stream().collect(Collectors.joining(","));
			//合并相关的表，落在caseTables字段中作为下一步生成的参考
			String caseTables = mainTable + "," + joinTables + "," + subTablesStr;
			
			map.put("queryCaseSql", queryCaseSql);
			map.put("caseTables", caseTables);
		} else {
			map.put("errorCode", "noCase");
			map.put("errorMsg", "没有查询方案");
	        
        	// The history row records the miss for this chat, with the no-plan message as its data
        	// and no SQL.
        	ChatHistory h = new ChatHistory();
        	h.setChatid(state.value("chatid", String.class).orElse(""));
        	h.setQuery(input);
        	h.setDbData("未匹配到查询方案");
        	chatHistoryService.add(h);
		}
        //可能查询的实体列表
        map.put("tables", tables);
		return map;
	}
	
	/**
	 * 相似的查询方案文档
	 * @param query
	 * @return
	 */
	private List<Document> getSimilarDocs(String query) {
		// At most ten hits with similarity of 0.5 or more are returned, which bounds the size of
		// the rerank prompt.
		List<Document> exampleDocs = pgVectorStore
      		  .similaritySearch(SearchRequest.builder()
      				  .query(query)
      				  .topK(10)
      				  .similarityThreshold(0.5)
	    		      .filterExpression("sourceFrom == 'query_plan'")
      				  .build());
		logger.info("查询方案知识库中，命中：" + exampleDocs.size());
		return exampleDocs;
	}
	
	private Document getMostLikelyQueryCase(String query, List<Document> docs) {
		
		// Each hit becomes one line, "id:<id> <text> 关联表:<tables>". The map keyed by the same id
		// lets the model's reply be turned back into a document.
		StringBuffer docsBuffer = new StringBuffer();
		Map<String, Document> docsMap = new HashMap<>();
		for (Document doc: docs) {
			docsBuffer.append("id:").append(doc.getId()).append(" ").append(doc.getText()).append(" 关联表:").append(
					doc.getMetadata().get("tables")).append("\n");
			docsMap.put(doc.getId(), doc);
		}
      
		Map<String, Object> params = Map.of("input", query, "docs", docsBuffer.toString());
		
		Prompt prompt = PromptUtil.createPrompt(rerankPromptSource, params);
		
		logger.info("query_case rerank prompt:\n " + prompt.getContents());
		// The reply must equal a document id exactly; any extra text or whitespace makes the
		// lookup below return null.
		String id = chatClient.prompt(prompt).call().content();
      
		logger.info("最可能的查询方案id: " + id + "; ");
		// Logs the chosen plan only for a real hit. The return below yields null for "无" or for an
		// unknown id.
		if (!"无".equals(id) && docsMap.containsKey(id))
			logger.info("最可能的查询方案: " + docsMap.get(id).getText());
		return docsMap.get(id);
	}

}
