/*
 * Each factory builds a fresh PromptTemplate from text that PromptLoader reads from
 * prompts/nodes/<name>.txt and caches. Only the template object is recreated on each call, not the
 * file read. Each method's comment lists the placeholder names its text expects.
 */
package com.drarenor.aiready.graph.rag.agent.prompt;

import org.springframework.ai.chat.prompt.PromptTemplate;

public class PromptConstant {
	
	//提示词模板
	
    /**
     * 获取意图识别提示模板
     * hisChats, currentQuery
     * @return
     */
    public static PromptTemplate getIntentRecognitionPromptTemplate() {
        return new PromptTemplate(PromptLoader.loadPrompt("intent_analyzer"));
    }
    /**
     * 获取提示词
     * currentTime, input, followUpQuestion, tables
     * @return
     */
    public static PromptTemplate getQueryCasePromptTemplate() {
        return new PromptTemplate(PromptLoader.loadPrompt("query_case"));
    }
    
    /**
     * 澄清节点使用
     * 获取系统中可能问题的提示
     * @return
     */
    public static PromptTemplate getClarifierPossibleQuestionPromptTemplate() {
        // The name is passed exactly as it stands and must match the resource file name, or
        // loading fails with a RuntimeException.
        return new PromptTemplate(PromptLoader.loadPrompt("carifier_possiable_question"));
    }
    /**
     * 澄清节点使用
     * 可能会用到的实体
     * @return
     */
    public static PromptTemplate getClarifierPossibleEntityPromptTemplate() {
        return new PromptTemplate(PromptLoader.loadPrompt("carifier_possiable_entity"));
    }
    
    /**
     * 获取生成查询语句的提示
     * @return
     */
    public static PromptTemplate getGenerateSqlPromptTemplate() {
    	return new PromptTemplate(PromptLoader.loadPrompt("generate_sql"));
    }
    
    /**
     * 从知识库的多个案例中，选择出最匹配的一个
     * @return
     */
    public static PromptTemplate getRerankExamplePromptTemplate() {
    	return new PromptTemplate(PromptLoader.loadPrompt("rerank_example"));
    }
    
    /**
     * tp服务查询条件询问
     * @return
     */
    public static PromptTemplate getJobParamsPromptTemplate() {
    	return new PromptTemplate(PromptLoader.loadPrompt("tp_ask_for_condition"));
    }
    
}
