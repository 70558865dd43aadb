/*
 * Mutable holder for one SQL-generation attempt. It carries the chat and module it belongs to, the
 * user query, a matched example document, table metadata, field codes and names, the produced SQL,
 * a retry SQL, an error text and the result data as a string. Every field except the
 * generation-way set starts null and is filled through setters; the constructors only preset the
 * query and optionally the chat id.
 */
package com.drarenor.aiready.graph.rag.agent.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.ai.document.Document;

public class GenerateSqlStatus {
    private String chatid;
    private String moduleCode;
    private String query;
    private Document exampleDoc;
    private String tableMeta;
    private String filedCodes;
    private String filedNames;
    private String sql;
    /**
     * Package-private and preset to a LinkedHashSet, so ways keep the order they were first added
     * and a repeat is stored once; adding "A", "B", "A" leaves [A, B].
     */
    Set<String> sqlGenerateWays = new LinkedHashSet<>();
    private String error;
    private String reTrySql;
    private String resultDataString;

    public GenerateSqlStatus() {
    }

    public GenerateSqlStatus(String query) {
        this.query = query;
    }

    public GenerateSqlStatus(String chatid, String query) {
        this.chatid = chatid;
        this.query = query;
    }

    public String getChatid() {
        return chatid;
    }

    public void setChatid(String chatid) {
        this.chatid = chatid;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Document getExampleDoc() {
        return exampleDoc;
    }

    public void setExampleDoc(Document exampleDoc) {
        this.exampleDoc = exampleDoc;
    }

    public String getTableMeta() {
        return tableMeta;
    }

    public void setTableMeta(String tableMeta) {
        this.tableMeta = tableMeta;
    }

    public String getFiledCodes() {
        return filedCodes;
    }

    public void setFiledCodes(String filedCodes) {
        this.filedCodes = filedCodes;
    }

    public String getFiledNames() {
        return filedNames;
    }

    public void setFiledNames(String filedNames) {
        this.filedNames = filedNames;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Set<String> getSqlGenerateWays() {
        return sqlGenerateWays;
    }

    /**
     * Replaces the set itself, so later addSqlGenerateWay calls write into the given set: null
     * makes them throw NullPointerException, an unmodifiable set makes them throw
     * UnsupportedOperationException, and insertion order holds only if the given set keeps it.
     */
    public void setSqlGenerateWays(Set<String> sqlGenerateWays) {
        this.sqlGenerateWays = sqlGenerateWays;
    }

    public void addSqlGenerateWay(String sqlGenerateWay) {
        this.sqlGenerateWays.add(sqlGenerateWay);
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getReTrySql() {
        return reTrySql;
    }

    public void setReTrySql(String reTrySql) {
        this.reTrySql = reTrySql;
    }

    public String getResultDataString() {
        return resultDataString;
    }

    public void setResultDataString(String resultDataString) {
        this.resultDataString = resultDataString;
    }
}
