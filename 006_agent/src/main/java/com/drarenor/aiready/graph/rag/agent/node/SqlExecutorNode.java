/*
 * Runs the SQL held in state through e10DbService, renders the rows as a Markdown table and saves
 * the question, SQL and table as a chat-history row. The table is returned under result. An empty
 * result gives errorCode noData, and a SQLException gives errorCode errorSql with the driver
 * message.
 */
package com.drarenor.aiready.graph.rag.agent.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.drarenor.aiready.graph.rag.agent.service.ChatHistoryService;
import com.drarenor.aiready.graph.rag.agent.service.E10DbService;
import com.drarenor.aiready.graph.rag.common.util.TablePrinter;
import com.drarenor.aiready.graph.rag.db.bo.ChatHistory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 执行查询SQL
 */
@Service
public class SqlExecutorNode implements BaseNodeAction {
	
	Logger logger = LoggerFactory.getLogger(SqlExecutorNode.class);
	@Autowired
	private E10DbService e10DbService;
	
	@Autowired
	private ChatHistoryService chatHistoryService;
	
	@Override
	public Map<String, Object> doApply(OverAllState state) { 

		String sql = state.value("sql", String.class).orElse("");
        
        String chatid = state.value("chatid", String.class).orElse("");
        String input = state.value("input", String.class).orElse("");
        Map<String,Object> map = new HashMap<>();
        
        String dataMd = "";
        // Starts as an empty list so the size log after the try block still works when the query
        // throws.
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		try {
			data = e10DbService.queryEx(sql);
			dataMd = TablePrinter.printMarkdownTable(data);
			
        	ChatHistory h = new ChatHistory();
        	h.setChatid(chatid);
        	h.setQuery(input);
        	h.setGeneratedSql(sql);
        	h.setDbData(dataMd);
			//查询无数据
	        if (data == null || data.size() == 0) {
	        	map.put("errorCode", "noData");
	        	map.put("errorMsg", "查无数据");
	        	h.setDbData("查无数据");
	        }
	        chatHistoryService.add(h);
		} catch (SQLException e) {
			logger.error("error msg: " + e.getMessage());
			map.put("errorCode", "errorSql");
        	map.put("errorMsg", "错误的sql：" + e.getMessage());
		}
		logger.info("result: " + data.size());
		map.put("result", dataMd);
		return map;
	}

}
