/*
 * Pretty-prints SQL text with the sql-formatter library in its T-SQL dialect, and main prints one
 * formatted sample query.
 */
package com.drarenor.aiready.graph.rag.agent.util;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

/**
 * sql语句格式化
 *
 */
public class SqlFormatUtil {

    public static String formatSql(String rawSql) {

        // Null, empty or whitespace-only input returns an empty string and never reaches the
        // formatter.
        if (rawSql == null || rawSql.trim().isEmpty()) {
            return "";
        }
        return SqlFormatter.of(Dialect.TSql).format(rawSql);
    }

    public static void main(String[] args) {
        // 原始SQL
        String rawSql = "SELECT id,name,age FROM user WHERE status=1 AND create_time>'2026-01-01' ORDER BY create_time DESC LIMIT 10";

        // 格式化
        String formattedSql = formatSql(rawSql);

        // 输出结果
        System.out.println(formattedSql);
    }
}
