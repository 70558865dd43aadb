/*
 * Stores a question with its SQL in the vector store as search examples, one document per
 * phrasing.
 */
package com.drarenor.aiready.graph.rag.agent.service;

import com.drarenor.aiready.graph.rag.agent.util.SqlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SqlExampleService {

    @Autowired
    @Qualifier("graphsqlExamplePgVectorStore")
    PgVectorStore pgVectorStore;

    @Autowired
    private E10ServiceReRank e10ServiceReRank;


    /**
     * Each phrasing from expandQuery, plus the original question, becomes its own document sharing
     * the SQL, the table list and the main table, so two expansions give three documents. A hit on
     * any paraphrase therefore returns the same SQL. expandQuery must return a mutable list,
     * because the original question is appended to it. The mainTable value is the field that
     * E10ServiceV2's search filters on.
     */
    public void saveSqlExample(String query, String sql) {
        List<String> queryList = e10ServiceReRank.expandQuery(query);
        queryList.add(query);
        List<Document> docs = new ArrayList<>();
        SqlUtil.TableInfo ti = SqlUtil.getTableNames(sql);
        String tableNames = ti.tables().stream().collect(Collectors.joining(","));
        String mainTable = ti.mainTable();
        for (String q : queryList) {
            Document document = new Document(q, Map.of("content", "", "tables", tableNames, "mainTable", mainTable, "example", sql));
            docs.add(document);
        }
        pgVectorStore.add(docs);
    }
}
