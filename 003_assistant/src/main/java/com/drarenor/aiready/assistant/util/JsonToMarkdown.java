/*
 * Renders a JSON document as a nested Markdown bullet list, indenting two spaces per level.
 * toMarkdown(String) parses the text and passes the root to the recursive overload with no name.
 * That overload writes a header line for named objects and arrays, then recurses into their
 * children. Leaf values go through renderValue, which uses escape to keep each value on one line.
 */
package com.drarenor.aiready.assistant.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

public class JsonToMarkdown {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toMarkdown(String json) throws Exception {
        JsonNode root = MAPPER.readTree(json);
        StringBuilder sb = new StringBuilder();
        toMarkdown(root, null, 0, sb);
        return sb.toString();
    }

    /**
     * A null name marks the root: no header line is written and its children stay at the same
     * level. Array items that are containers are also passed with a null name, after their index
     * header has been written.
     */
    private static void toMarkdown(JsonNode node, String name, int level, StringBuilder sb) {
        String indent = repeat(level);
        if (node.isObject()) {
            if (name != null) {
                sb.append(indent).append("- ").append(name).append(":").append('\n');
            }
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> e = fields.next();
                // Fields of a named object are indented one step deeper than that object's header.
                toMarkdown(e.getValue(), e.getKey(), name == null ? level : level + 1, sb);
            }
        } else if (node.isArray()) {
            if (name != null) {
                sb.append(indent).append("- ").append(name).append(" (array):").append('\n');
            }
            int itemLevel = name == null ? level : level + 1;
            String itemIndent = repeat(itemLevel);
            int i = 0;
            for (JsonNode child : node) {
                if (child.isObject() || child.isArray()) {
                    // A nested item gets an index header, and its contents are written one level
                    // further in. For "items":[{"id":1}] this gives "- items (array):", then "  -
                    // [0]:", then "    - id: 1".
                    sb.append(itemIndent).append("- [").append(i).append("]:").append('\n');
                    toMarkdown(child, null, itemLevel + 1, sb);
                } else {
                    sb.append(itemIndent).append("- [").append(i).append("]: ").append(renderValue(child)).append('\n');
                }
                i++;
            }
        } else {
            if (name != null) {
                sb.append(indent).append("- ").append(name).append(": ").append(renderValue(node)).append('\n');
            } else {
                sb.append(indent).append("- ").append(renderValue(node)).append('\n');
            }
        }
    }

    private static String renderValue(JsonNode node) {
        if (node.isTextual()) {
            return "\"" + escape(node.asText()) + "\""; // 文本加引号
        }
        if (node.isNumber()) {
            return node.numberValue().toString();
        }
        if (node.isBoolean()) {
            return String.valueOf(node.booleanValue());
        }
        if (node.isNull()) {
            return "null";
        }
        // Node kinds not handled above are written as their JSON text, wrapped in quotes.
        return "\"" + escape(node.toString()) + "\""; // 其他类型转字符串并加引号
    }

    private static String repeat(int level) {
        // Math.max turns a negative level into zero indentation instead of letting repeat throw.
        return "  ".repeat(Math.max(0, level));
    }

    private static String escape(String s) {
        // 简单处理换行，转义并保持单行输出
        return s.replace("\r", "\\r").replace("\n", "\\n");
    }

    public static void main(String[] args) throws Exception {
        String json = "{\n" +
                "  \"title\": \"Demo\",\n" +
                "  \"version\": 1,\n" +
                "  \"features\": [\"a\", \"b\"],\n" +
                "  \"user\": {\"name\": \"Alice\", \"active\": true, \"tags\": [\"dev\", \"ops\"]},\n" +
                "  \"items\": [{\"id\": 1}, {\"id\": 2, \"meta\": {\"size\": 10}}],\n" +
                "  \"note\": null\n" +
                "}\n";

        String md = toMarkdown(json);
        System.out.println(md);
    }
}
