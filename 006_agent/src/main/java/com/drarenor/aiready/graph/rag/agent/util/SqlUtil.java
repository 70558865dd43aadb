/*
 * Extracts table names from a SQL string with JSqlParser, returning every referenced table plus a
 * main table. The main table is filled only for a plain single SELECT, from its FROM clause.
 */
package com.drarenor.aiready.graph.rag.agent.util;

import java.util.HashSet;
import java.util.Set;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * 使用 JSqlParser 进行 SQL 解析
 *
 */
public class SqlUtil {

    /**
     * 查找主表和所有关联表
     *
     * @param sql
     * @return
     */
    public static TableInfo getTableNames(String sql) {
        // Square brackets become spaces, so a bracket-quoted name such as [orders] reaches the
        // parser as a plain identifier.
        sql = sql.replaceAll("\\[", " ");

        sql = sql.replaceAll("\\]", " ");

        Set<String> tableSet = new HashSet<>();
        String mainTable = "";
        try {
            Statement statement = CCJSqlParserUtil.parse(sql);
            TablesNamesFinder tablesNamesFinder = new TablesNamesFinder();
            tableSet = tablesNamesFinder.getTables(statement);
            // 只有简单查询才有单一的主表
            if (statement instanceof PlainSelect plain) {
                // For SELECT … FROM a JOIN b, mainTable is a and tables holds a and b. A subquery
                // in FROM, or a UNION, leaves mainTable empty.
                FromItem mainFrom = plain.getFromItem();
                if (mainFrom instanceof Table) {
                    mainTable = ((Table) mainFrom).getName();
                }
            }
        } catch (JSQLParserException e) {
            // On a parse error the stack trace is printed, and the result holds an empty main
            // table and an empty set, not null.
            e.printStackTrace();
        }

        return new TableInfo(mainTable, tableSet);
    }


    public record TableInfo(
            String mainTable,
            Set<String> tables
    ) {
    }
}
