/*
 * Static builders that fill the PromptConstant templates with named values and return the rendered
 * prompt text. Each map key must match a placeholder in the prompt file of the same name.
 */
package com.drarenor.aiready.graph.rag.agent.prompt;

import java.util.HashMap;
import java.util.Map;

public class PromptHelper {
	
	/**
	 * 意图识别
	 * @param hisChats
	 * @param currentQuery
	 * @return
	 */
    public static String buildIntentRecognitionPrompt(String hisChats, String currentQuery) {
    	// A HashMap is used here, so null history or query values are accepted instead of
    	// throwing.
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("hisChats", hisChats);
    	params.put("currentQuery", currentQuery);
        return PromptConstant.getIntentRecognitionPromptTemplate().render(params);
    }
    /**
     * 获取提示词
     * @param currentTime
     * @param input
     * @param followUpQuestion
     * @param tables
     * @return
     */
    public static String buildQueryCasePrompt(String currentTime, String input, String followUpQuestion, String tables) {
    	
    	// Map.of throws NullPointerException if any argument is null, so callers must pass empty
    	// strings rather than nulls.
    	Map<String, Object> params = Map.of("currentTime",currentTime,"input", input,
				"followUpQuestion", followUpQuestion, "tables", tables);
    	
        return PromptConstant.getQueryCasePromptTemplate().render(params);
    }
    
    /**
     * 获取系统中可能用到的实体的提示
     * @param currentTime
     * @param input
     * @param entityList
     * @param chatHistory
     * @return
     */
    public static String buildClarifierProbableEntityPrompt(String currentTime, String input, String entityList, String chatHistory) {
    	// Both clarifier builders take the same four values; only the template they render
    	// differs.
    	Map<String, Object> params = new HashMap<>();
    	params.put("currentTime",currentTime);
        params.put("input", input);
        params.put("entityList", entityList);
        params.put("chatHistory", chatHistory);
        return PromptConstant.getClarifierPossibleEntityPromptTemplate().render(params);
    }
    
    /**
     * 获取系统中可能问题的提示
     * @param currentTime
     * @param input
     * @param entityList
     * @param chatHistory
     * @return
     */
    public static String buildClarifierProbableQuestionPrompt(String currentTime, String input, String entityList, String chatHistory) {
    	Map<String, Object> params = new HashMap<>();
    	params.put("currentTime",currentTime);
        params.put("input", input);
        params.put("entityList", entityList);
        params.put("chatHistory", chatHistory);
        return PromptConstant.getClarifierPossibleQuestionPromptTemplate().render(params);
    }
    
    /**
     * 生成查询sql的提示词
     * @param currentTime
     * @param input
     * @param followUpQuestion
     * @param queryCaseSql
     * @param tableMetas
     * @return
     */
    public static String buildGenerateSqlPrompt(String currentTime, String input, String followUpQuestion,
    		String queryCaseSql, String tableMetas) {

    	// Five keys go into Map.of, so every argument, including queryCaseSql, must be non-null.
    	Map<String, Object> params = Map.of(
        		"currentTime",currentTime,
				"input", input,
				"followUpQuestion", followUpQuestion,
				"queryCaseSql", queryCaseSql,
				"tableMetas", tableMetas
				);
        return PromptConstant.getGenerateSqlPromptTemplate().render(params);
        
    }

    /**
     * 从知识库的多个案例中，选择出最匹配的一个
     * @param query
     * @param docsBuffer
     * @return
     */
    public static String buildRerankExamplePrompt(String query, String docsBuffer) {
    	// Uses the same keys, input and docs, as the rerank call in QueryCaseNode, where docs
    	// holds one "id:" line per candidate.
    	Map<String, Object> params = Map.of("input", query, "docs", docsBuffer);
        return PromptConstant.getRerankExamplePromptTemplate().render(params);
    }
    
    /**
     * 任务参数
     * @param currentTime
     * @param input
     * @param jobParams
     * @return
     */
    public static String buildJobParamPrompt(String currentTime, String input, 
    		String jobParams) {
    	
    	// The user's input is bound to the placeholder query here, not input as in the other
    	// builders.
    	Map<String, Object> params = Map.of("currentTime",currentTime, "query", input, 
    			"jobParams", jobParams);
        return PromptConstant.getJobParamsPromptTemplate().render(params);
        
    }
    
}
