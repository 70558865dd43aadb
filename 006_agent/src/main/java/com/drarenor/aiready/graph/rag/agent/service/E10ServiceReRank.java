/*
 * Answers a question with SQL, guided by stored SQL examples found in a pgvector store. The
 * question is first expanded by the chat model into a JSON list of variants. The vector store is
 * searched with each variant and the original, and the hits are merged without duplicates. The
 * model then picks the most relevant hit by index. When one is picked, its "tables", "content" and
 * "example" metadata supply the table list and a worked example. Otherwise the model picks tables
 * from the whole database description. A separate coder client writes the SQL, which is run and
 * rendered as a Markdown table. The general client handles expansion, table choice and reranking.
 */
package com.drarenor.aiready.graph.rag.agent.service;

import com.drarenor.aiready.graph.rag.agent.util.PromptUtil;
import com.drarenor.aiready.graph.rag.common.util.TablePrinter;
import com.drarenor.aiready.graph.rag.db.bo.TableMeta;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class E10ServiceReRank {

    @Autowired
    @Qualifier("graphopenAiChatClient")
    ChatClient openAiChatClient;
    @Autowired
    @Qualifier("graphcoderChatClient")
    ChatClient coderChatClient;
    @Autowired
    @Qualifier("graphsqlExamplePgVectorStore")
    PgVectorStore pgVectorStore;
    @Autowired
    TableMetaService tableMetaService;

    @Autowired
    E10DbService e10DbService;

    public String queryWithReRank(String query) {
        // 1 提问扩展
        List<String> queryList = expandQuery(query);
        System.out.println(queryList);
        // The original question is searched too, so a poor expansion cannot leave the store
        // unqueried for the user's own wording.
        queryList.add(query);

        // 2 渐进式查询向量库
        Map<String, Document> docMap = queryRag(queryList);
        System.out.println(" 合并后的文档数： " + docMap.size() + " " + docMap.keySet());

        // 3 Rerank
        Document reRankDoc = askLLM4ReRank(query, docMap);

        // 4 获取表结构信息
        String tableMeta = "";
        // A null rerank result means no stored example was judged relevant, so tables are chosen
        // from the full database metadata instead.
        if (reRankDoc != null) {
            System.out.println(" 从 arg 中获取表信息");
            tableMeta = getTableMetaFromRag(reRankDoc);
        } else {
            tableMeta = askLLM4TableMeta(query);
        }

        // 5 SQL生成
        String sql = generateSQL(query, tableMeta, queryList, reRankDoc);
        System.out.println("sql:\n" + sql + "\n");

        // 6 执行E10数据库查询，渲染结果
        List<Map<String, Object>> e10Result = new ArrayList<>();
        String printResult = "";
        // Any failure, in the query or in rendering, becomes the exception message in the output
        // rather than propagating.
        try {
            e10Result = e10DbService.query(sql);
            printResult = TablePrinter.printMarkdownTable(e10Result);
        } catch (Exception e) {
            printResult = e.getMessage();
        }
        System.out.println("打印结果：\n" + printResult + "\n");

        StringBuffer resultString = new StringBuffer()
                .append("### sql：\n")
                .append("```sql\n")
                .append(sql)
                .append("\n")
                .append("```\n")
                .append("\n\n")
                .append("### 结果：\n")
                .append(printResult)
                .append("\n\n");
        return resultString.toString();
    }

    /**
     * The model must reply with nothing but a JSON array of strings. Any other text, such as
     * surrounding prose, makes readValue fail, and the wrapped RuntimeException aborts the whole
     * queryWithReRank call.
     */
    public List<String> expandQuery(String query) {
        String expandQueryPrompt = PromptUtil.expandQuery(query);
        System.out.println(expandQueryPrompt);
        String expandedQueryJson = openAiChatClient.prompt(expandQueryPrompt).call().content().trim();
        System.out.println(expandedQueryJson);
        ObjectMapper mapper = new ObjectMapper();
        List<String> extendQueryList = null;
        try {
            extendQueryList = mapper.readValue(expandedQueryJson, new TypeReference<List<String>>() { });
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return extendQueryList;
    }


    /**
     * Each query returns at most 3 documents at similarity 0.5 or above. Four queries can
     * therefore give up to 12 hits before duplicates with the same getKey value collapse to one
     * entry.
     */
    private Map<String, Document> queryRag(List<String> queryList) {
        return queryList.parallelStream()
                .flatMap(q -> {
                    List<Document> documents = pgVectorStore.similaritySearch(
                            SearchRequest.builder().query(q).topK(3).similarityThreshold(0.5).build());
                    System.out.println("docs for query '" + q + "': " + documents.size());
                    return documents.stream();
                })
                // 去重：用 text 的前50个字符作为key
                .collect(Collectors.toMap(
                        d -> getKey(d.getText()),
                        d -> d,
                        (existing, replacement) -> existing, // 保留先出现的
                        ConcurrentHashMap::new
                ));
    }

    /**
     * This is the fallback path, used only when reranking found no usable document.
     */
    private String askLLM4TableMeta(String query) {
        // 获取所有表的meta
        String dbMeta = tableMetaService.getDbMeta();

        // 判断取哪儿张表
        String prompt = PromptUtil.askForTables(query, dbMeta);
        String result = openAiChatClient.prompt(prompt).call().content().trim();
        String[] tables = result.split(",");
        return getTableMeta(tables);
    }

    /**
     * It relies on a "tables" metadata entry holding comma-separated names. If the entry is
     * missing, toString throws NullPointerException.
     */
    private String getTableMetaFromRag(Document doc) {
        String tableStr = doc.getMetadata().get("tables").toString();
        System.out.println("从 rag 中获取表信息：" + tableStr);
        String[] tables = tableStr.split(",");
        return getTableMeta(tables);
    }

    /**
     * Unknown names are skipped, and each found table's metadata ends with a newline.
     */
    private String getTableMeta(String[] tables) {
        // 获取相关表的meta
        StringBuffer tableMetas = new StringBuffer();
        for (String table : tables) {
            TableMeta tableMeta = tableMetaService.getTableMetaByName(table);
            if (tableMeta != null) {
                tableMetas.append(tableMeta.getMetastr()).append("\n");
            }
        }
        System.out.println("表信息tableMeatas：" + tableMetas);
        return tableMetas.toString();
    }

    /**
     * docsList is built once and used both to number the prompt ("文档0", "文档1", …) and to look up
     * the chosen index, so the model's number maps to the same document it saw.
     */
    private Document askLLM4ReRank(String query, Map<String, Document> docs) {
        List<Document> docsList = new ArrayList<>(docs.values());
        StringBuffer promptString = new StringBuffer();
        int i = 0;
        for (Document doc : docsList) {
            promptString.append("文档" + i++ + ": ")
                    .append(doc.getText())
                    .append("\n\n")
                    .append("\n\n");
        }
        String prompt = PromptUtil.askForReRank(query, promptString.toString());
        System.out.println(prompt);
        String resultIndex = openAiChatClient.prompt(prompt).call().content().trim();
        System.out.println("rerank index: " + resultIndex);
        // 大模型可能在序号前后带有文字，只取其中第一个整数；没有整数时视为都不相关
        Matcher matcher = Pattern.compile("-?\\d+").matcher(resultIndex);
        resultIndex = matcher.find() ? matcher.group() : "-1";

        // An index outside the list, such as 7 with 3 documents or -2, leaves this at 0, so the
        // first document is returned instead of null. Only an empty list or -1 yields null.
        int index = 0;
        if (docsList.size() == 0
                || "-1".equals(resultIndex)) {
            return null;
        } else {
            // 防止大模型返回的索引超出范围（含-1以外的负数）
            if (Integer.parseInt(resultIndex) >= 0 && Integer.parseInt(resultIndex) < docsList.size()) {
                index = Integer.parseInt(resultIndex);
            }
        }
        return docsList.get(index);
    }

    /**
     * It needs "content" and "example" metadata on the chosen document. With no document, both are
     * passed as empty strings. The variants go in as List.toString text, such as "[a, b]".
     */
    private String generateSQL(String query, String tableMeta, List<String> queryList, Document reRankDoc) {
        String askForSQLPrompt = PromptUtil.askForSqlWithExample(query, tableMeta, queryList.toString(),
                reRankDoc == null ? "" : reRankDoc.getMetadata().get("content").toString(),
                reRankDoc == null ? "" : reRankDoc.getMetadata().get("example").toString());
        System.out.println("\n" + askForSQLPrompt + "\n");
        return coderChatClient.prompt(askForSQLPrompt).call().content().trim();
    }

    // 获取文本前50字符作为key
    private String getKey(String text) {
        // A 120-character text is keyed by its first 50 characters, and shorter text by the whole
        // text. Two different documents that share an opening 50 characters are therefore merged.
        return text.substring(0, Math.min(50, text.length()));
    }
}
