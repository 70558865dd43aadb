/*
 * Turns a natural-language question into SQL with two chat-model calls and runs it. queryTableMeta
 * first sends the whole database description to the model and gets back a comma-separated list of
 * relevant tables, then gathers metadata for only those tables. askLLM4SQL then asks for SQL
 * against that narrower metadata. The SQL is run through E10DbService, and the SQL plus the
 * printed rows, or the error text, come back as one string.
 */
package com.drarenor.aiready.graph.rag.agent.service;

import com.drarenor.aiready.graph.rag.agent.util.PromptUtil;
import com.drarenor.aiready.graph.rag.common.util.TablePrinter;
import com.drarenor.aiready.graph.rag.db.bo.TableMeta;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class E10ServiceNoRag {

    @Autowired
    OpenAiChatModel openAiChatModel;

    @Autowired
    E10DbService e10DbService;

    @Autowired
    private TableMetaService tableMetaService;

    /**
     * A failed query does not throw; its exception message takes the place of the result table, so
     * the caller always gets the SQL back.
     */
    public String queryFromLLMWithNoRag(String query) {
        System.out.println("用户问题（query）: " + query);

        String tableMeta = queryTableMeta(query);
        System.out.println("LLM提示，关系比较近的表META：\n" + tableMeta + "\n");

        String sql = askLLM4SQL(tableMeta, query);
        System.out.println("最终生成的SQL：\n" + sql + "\n");

        String result = "";
        try {
            List<Map<String, Object>> data = e10DbService.query(sql);

            result = "SQL查询结果如下：\n" + TablePrinter.print(data);
        } catch (Exception e) {
            result = "SQL执行异常: " + e.getMessage();
        }
        System.out.println(result);

        StringBuffer resultString = new StringBuffer()
                .append("sql：\n")
                .append(sql)
                .append("\n\n")
                .append(result)
                .append("\n");
        return resultString.toString();
    }


    /**
     * Names the service cannot resolve (a null TableMeta) are skipped, so the result is an empty
     * string when none of the suggested tables match.
     */
    public String queryTableMeta(String query) {
        // 获取所有表的meta
        String dbMeta = tableMetaService.getDbMeta();

        // 判断取哪儿张表
        String[] tables = askLLM4Entity(dbMeta, query);

        System.out.println("LLM提示，关系比较近的表：\n" + Arrays.toString(tables) + "\n");

        // 获取相关表的meta
        StringBuffer tableMetas = new StringBuffer();
        for (String table : tables) {
            TableMeta tableMeta = tableMetaService.getTableMetaByName(table);
            if (tableMeta != null) {
                tableMetas.append(tableMeta.getMetastr()).append("\n");
            }
        }

        return tableMetas.toString();
    }

    private String[] askLLM4Entity(String dbMeta, String query) {
        String prompt = PromptUtil.askForTables(query, dbMeta);
        String result = openAiChatModel.call(new Prompt(prompt)).getResult().getOutput().getText();
        // The reply is taken as plain comma-separated names with no parsing beyond the split, so
        // "orders,users" gives two names.
        return result.split(",");
    }

    private String askLLM4SQL(String tableMeta, String query) {
        String prompt = PromptUtil.askForSql(query, tableMeta);
        return openAiChatModel.call(new Prompt(prompt)).getResult().getOutput().getText();
    }
}
