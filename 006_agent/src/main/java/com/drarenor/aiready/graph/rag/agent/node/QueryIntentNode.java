/*
 * Runs one model call over the chat's earlier history and the current input, then parses a JSON
 * object from the reply. It returns whether the input is a follow-up, a rewritten follow-up
 * question and, when the model answers directly, that answer. A direct answer is also saved to the
 * chat history.
 */
package com.drarenor.aiready.graph.rag.agent.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.fastjson2.JSONObject;
import com.drarenor.aiready.graph.rag.agent.service.ChatHistoryService;
import com.drarenor.aiready.graph.rag.agent.util.PromptUtil;
import com.drarenor.aiready.graph.rag.common.util.JsonUtils;
import com.drarenor.aiready.graph.rag.db.bo.ChatHistory;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 识别用户意图 
 */
@Service
public class QueryIntentNode implements BaseNodeAction {
	
	Logger logger = LoggerFactory.getLogger(QueryIntentNode.class);
	@Autowired
	private ChatHistoryService chatHistoryService;
	
	@Autowired
	@Qualifier(value = "graphopenAiChatClient")
	private ChatClient chatClient;
	
	@Value("classpath:prompts/nodes/intent_analyzer.txt")
	private Resource promptSource;
	
	@Override
	public Map<String, Object> doApply(OverAllState state) throws Exception {
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		String input = state.value("input", String.class).orElse("");
		// With no chat id the history lookup is skipped and the prompt gets an empty hisChats.
		String chatid = state.value("chatid", String.class).orElse("");
		
        logger.info("queryIntentNode: 识别用户查询意图 : " + input);
        
        String hisChats = "";
		//获取历史查询信息
        if (StringUtils.hasLength(chatid))
        	hisChats = chatHistoryService.getHistoryListMd(chatid);
		
		params.put("hisChats", hisChats); //历史对话
		params.put("currentQuery", input); //当前查询
		
		Prompt prompt = PromptUtil.createPrompt(promptSource, params);
		
		String resultStr = chatClient.prompt(prompt).call().content();
        
        // 回复中没有JSON（如空回复）时按未识别出意图处理
        JSONObject resultJson = JsonUtils.parseObjectIn(resultStr);
        // The parsed object is used without a null check, so parseObjectIn is relied on to return
        // an object even for a reply without JSON.
        logger.info(resultJson.toString());
        Map<String, Object> map = new HashMap<String, Object>();
        
        //是否是后续问题
        map.put("followUp", resultJson.getBoolean("followUp"));
        //根据历史问题与当前问题分析
        map.put("followUpQuestion", resultJson.getString("followUpQuestion"));
        //分析直接输出的结果，需要直接返回用户
        String result = resultJson.getString("result");
        // Only a non-empty result is put in the map and written to history, so an absent result
        // key means the model gave no direct answer.
        if (StringUtils.hasLength(result)) {
        	map.put("result", result);
        	//保存到历史对话中
        	ChatHistory h = new ChatHistory();
        	h.setChatid(chatid);
        	h.setQuery(input);
        	h.setDbData(result);
        	chatHistoryService.add(h);
        }
        return map;
	}

}
