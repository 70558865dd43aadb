/*
 * Renders a list of row maps either as a bordered plain-text grid or as a Markdown table. Both
 * take the columns and their order from the first row's keys, so keys found only in later rows are
 * ignored. Rows lacking a key show NULL in the grid and an empty cell in Markdown. The grid pads
 * each cell to its column's widest value, while Markdown writes values unpadded.
 */
package com.drarenor.aiready.graph.rag.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query Result Table Formatter for Markdown and General Text
 *
 * <p>Formats query result sets (such as SQL SELECT output) into:
 * <ul>
 *     <li>Markdown table string.</li>
 *     <li>General plain text table format.</li>
 * </ul>
 *
 */
public class TablePrinter {

    public static String print(List<Map<String, Object>> data) {
        if (data == null || data.isEmpty()) return "(empty)";

        // 获取表头
        List<String> headers = new ArrayList<>(data.get(0).keySet());

        // 计算每列的最大宽度
        Map<String, Integer> colWidths = new HashMap<>();
        for (String header : headers) {
            // Widths start at the header length, never below 3, then grow to the longest value; a
            // header "id" with values "7" and "12345" gets width 5.
            colWidths.put(header, Math.max(header.length(), 3)); // 最小宽度 3
        }
        for (Map<String, Object> row : data) {
            for (String header : headers) {
                Object value = row.get(header);
                // Missing keys and null values are measured as the four-character text NULL, which
                // is what the rows print later.
                String strValue = value == null ? "NULL" : value.toString();
                colWidths.put(header, Math.max(colWidths.get(header), strValue.length()));
            }
        }

        // 构建输出
        StringBuilder sb = new StringBuilder();

        // 顶部边框
        String border = "+" + headers.stream()
                .map(h -> "-".repeat(colWidths.get(h) + 2))
                .reduce((a, b) -> a + "+" + b)
                .orElse("") + "+";
        // Each border segment has width + 2 dashes to cover the single space on each side of a
        // cell, e.g. 7 dashes for width 5.
        sb.append(border).append("\n");

        // 表头
        sb.append("| ");
        for (String header : headers) {
            // The %-Ns pattern left-justifies the text and pads it with spaces to the column
            // width.
            sb.append(String.format("%-" + colWidths.get(header) + "s", header)).append(" | ");
        }
        sb.replace(sb.length() - 3, sb.length(), ""); // 去掉最后的分隔符
        sb.append("\n").append(border).append("\n");

        // 数据行
        for (Map<String, Object> row : data) {
            sb.append("| ");
            for (String header : headers) {
                Object value = row.get(header);
                String strValue = value == null ? "NULL" : value.toString();
                sb.append(String.format("%-" + colWidths.get(header) + "s", strValue)).append(" | ");
            }
            sb.replace(sb.length() - 3, sb.length(), "");
            sb.append("\n");
        }
        sb.append(border);

        return sb.toString();
    }

    public static String printMarkdownTable(List<Map<String, Object>> data) {
        if (data == null || data.isEmpty()) {
            // A null or empty list still yields a valid one-column Markdown table with a
            // placeholder row.
            return "| |\n|--|\n| 没有数据 |\n";
        }

        Set<String> headers = data.get(0).keySet();
        List<String> columns = new ArrayList<>(headers);

        StringBuilder md = new StringBuilder();

        // Header
        md.append("| ");
        for (String col : columns) {
            md.append(col).append(" | ");
        }
        md.append("\n");

        // Separator
        md.append("|");
        for (int i = 0; i < columns.size(); i++) {
            md.append(" --- |");
        }
        md.append("\n");

        // Rows
        for (Map<String, Object> row : data) {
            md.append("| ");
            for (String col : columns) {
                Object value = row.get(col);

                String str = value == null ? "" : value.toString();
                // BigDecimal drops trailing zeros and avoids exponent notation, so 1.500 prints
                // 1.5 and 100.00 prints 100 rather than 1E+2.
                if (value instanceof BigDecimal) {
                    str = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                }
                md.append(str).append(" | ");
            }
            md.append("\n");
        }

        return md.toString();
    }
}
