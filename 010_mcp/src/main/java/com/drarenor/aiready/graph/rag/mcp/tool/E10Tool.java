/*
 * Publishes one tool that passes SQL text to E10DbService, prints the rows as a Markdown table,
 * and returns them as a JSON array string.
 */
package com.drarenor.aiready.graph.rag.mcp.tool;

import com.drarenor.aiready.graph.rag.common.util.TablePrinter;
import com.drarenor.aiready.graph.rag.mcp.service.E10DbService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class E10Tool {

    @Autowired
    private E10DbService e10DbService;

    @Tool(description = "从ERP数据库查询业务数据")
    public String queryDataFromDb(@ToolParam(description = "SQL查询语句") String sql) {
        System.out.println("functionCall tool: queryDataFromDb: " + sql);
        // Query exceptions are not caught here, so they reach the tool-calling framework.
        List<Map<String, Object>> result = e10DbService.query(sql);

        String resultString = TablePrinter.printMarkdownTable(result);
        System.out.println("查询结果：\n" +resultString);

        String jsonString = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Each row map becomes one JSON object, so no rows yield "[]".
            jsonString = mapper.writeValueAsString(result);
            System.out.println("jsonString: "+jsonString);
        } catch (JsonProcessingException e) {
            // Wraps the checked exception so the tool method needs no throws clause.
            throw new RuntimeException(e);
        }
        return jsonString;
    }
}
