/*
 * Renders a JSON record as Markdown, labelling fields through a metadata tree that is also
 * supplied as JSON. The constructor flattens that tree into one lookup keyed by bare field code.
 * convert then walks the data recursively through processNode. At each object level, fields whose
 * type is string, boolean, numeric or date go into one shared two-column table; the type comes
 * from metadata, or is guessed from the JSON node. Other fields become headed sections that
 * recurse, each closed by a rule. The lookup is filled only in the constructor and only read
 * afterwards.
 */
package com.drarenor.aiready.assistant.util;

import com.drarenor.aiready.assistant.graph.entity.MetaField;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonToMarkdownConverter {
    /**
     * One shared mapper both parses the metadata list and reads each data tree.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    
    // 元数据字段映射表，key为字段编号，value为MetaField对象
    private Map<String, MetaField> metaFieldMap;
    
    // 简单类型集合
    private static final Set<String> SIMPLE_TYPES = new HashSet<>(Arrays.asList(
            "string", "boolean", "numeric", "date"));
    
    /**
     * Malformed metadata JSON makes readValue throw, so no converter is created.
     */
    public JsonToMarkdownConverter(String metaJson) throws Exception {
        // 初始化元数据映射
        List<MetaField> metaFields = OBJECT_MAPPER.readValue(
                metaJson, new TypeReference<List<MetaField>>() {});
        
        // 构建扁平化的元数据映射表，以字段编号为键
        metaFieldMap = new HashMap<>();
        buildMetaFieldMap(metaFields, metaFieldMap);
    }
    
    /**
     * 递归构建元数据字段映射表
     * 注意：嵌套字段同样以自身字段编号为键，而不是点分隔形式
     */
    private void buildMetaFieldMap(List<MetaField> metaFields, Map<String, MetaField> map) {
        for (MetaField field : metaFields) {
            // Registration is depth-first, with each parent registered before its children.
            // Because keys are bare codes, a later field with the same code at any depth replaces
            // the earlier entry. For example, a nested "RTK" followed by a top-level "RTK" leaves
            // only the top-level entry.
            map.put(field.getCode(), field);
            
            // 处理嵌套字段
            if (field.getFields() != null && !field.getFields().isEmpty()) {
                // Only non-empty child lists recurse, so a null fields list ends that branch.
                buildMetaFieldMap(field.getFields(), map);
            }
        }
    }
    
    /**
     * 将JSON转换为Markdown
     */
    public String convert(String title, String dataJson) throws Exception {
        // The root is expected to be an object. For a root such as [1,2], processNode writes
        // nothing, and the result is just the title line.
        JsonNode dataNode = OBJECT_MAPPER.readTree(dataJson);
        StringBuilder markdown = new StringBuilder();
        
        // 添加标题行
        markdown.append(" ").append(title).append("\n\n");
        
        // 处理根级数据，使用原始结构而不是标准化结构
        processNode(dataNode, "", markdown);
        
        // Traced with main: the title line, then a table with 行政单元名称, 自动审核 and 汇率类型. A 协同关系
        // section follows with its own two-row table. Last comes 到货单明细 with one 第1个元素 subsection
        // holding 允收业务数量 0 and 可以修改业务数量 true. Every section ends with "---".
        return markdown.toString();
    }
    
    /**
     * 处理单个节点
     * 不使用点分隔的路径，而是保持原始层级结构
     */
    private void processNode(JsonNode node, String levelName, StringBuilder markdown) {
        // Non-object nodes, such as scalar array items, null, or the missing item of an object
        // whose metadata says array, produce no output here. An array of strings therefore
        // yields only its item headings.
        if (node == null || !node.isObject()) {
            return;
        }
        
        // 简单类型字段列表
        Map<String, String> simpleFieldMap = new LinkedHashMap<>();
        
        // 复杂类型字段列表
        Map<String, Map.Entry<MetaField, JsonNode>> complexFieldMap = new LinkedHashMap<>();
        
        // 分类处理当前节点的字段
        node.fieldNames().forEachRemaining(fieldName -> {
            // fieldNames yields only keys that are present, so fieldNode is never null here; a
            // JSON null arrives as a NullNode.
            JsonNode fieldNode = node.get(fieldName);
            // The bare field name is looked up at every depth, so a nested field takes whichever
            // metadata entry owns that code, wherever it sits in the tree.
            MetaField metaField = metaFieldMap.get(fieldName);
            
            // 获取字段类型，如果元数据中不存在，则根据JSON节点类型判断
            String fieldType = metaField != null ? metaField.getType().toLowerCase() : getDefaultType(fieldNode).toLowerCase();
            
            // 获取字段显示名称，如果元数据中不存在，则使用字段编号
            String displayName = metaField != null ? metaField.getDisplayName() : fieldName;
            
            // Without metadata, a JSON null is typed as string and shows as "null" in the table. A
            // metadata type outside this set other than object or array, such as "enum", goes to
            // the complex list and reaches the default branch below.
            if (SIMPLE_TYPES.contains(fieldType)) {
                // 简单类型字段
                String value = getNodeValue(fieldNode);
                // Rows are keyed by display name, so two fields sharing a display name give one
                // row holding the later value.
                simpleFieldMap.put(displayName, value);
            } else {
                // 复杂字段：object类型、array类型等
                complexFieldMap.put(fieldName, new AbstractMap.SimpleEntry<>(metaField, fieldNode));
            }
        });

        // 添加分段空行
        markdown.append(" ").append("\n");
        // 如果有简单类型字段，构建表格
        if (!simpleFieldMap.isEmpty()) {
            // The simple-field table is written before any complex section, so a node's scalar
            // fields come first even when the JSON lists them after an object or array.
            buildSimpleTypeTable(simpleFieldMap, markdown);
            markdown.append("\n");
        }
        
        // 处理复杂类型字段
        for (Map.Entry<String, Map.Entry<MetaField, JsonNode>> entry : complexFieldMap.entrySet()) {
            String fieldName = entry.getKey();
            MetaField metaField = entry.getValue().getKey();
            JsonNode fieldNode = entry.getValue().getValue();
            
            // 获取字段显示名称，如果元数据中不存在，则使用字段编号
            String displayName = metaField != null ? metaField.getDisplayName() : fieldName;
            // The type is derived the same way as in the classification pass, so the switch agrees
            // with how the field was sorted.
            String fieldType = metaField != null ? metaField.getType().toLowerCase() : getDefaultType(fieldNode).toLowerCase();

            // 添加三级标题
            markdown.append("### ").append(displayName).append("\n");
            
            // 根据字段类型处理
            switch (fieldType) {
                // A nested object's own sections, and their rules, are written before this field's
                // closing rule.
                case "object":
                    // 递归处理嵌套对象，但保持平铺结构
                    processNode(fieldNode, displayName, markdown);
                    break;
                    
                case "array":
                    // 处理数组
                    markdown.append("#### ").append(displayName).append("-数组元素列表").append("\n");
                    // For an array, size() counts its elements, so every index is in range.
                    // Headings number items from 1, so index 0 becomes 第1个元素.
                    for (int i = 0; i < fieldNode.size(); i++) {
                        JsonNode arrayItem = fieldNode.get(i);
                        String itemLevelName = displayName+"-"+"第"+(i + 1)+"个"+"元素";
                        markdown.append("##### ").append(itemLevelName).append("\n");
                        // 递归处理数组元素，保持平铺结构
                        processNode(arrayItem, itemLevelName, markdown);
                    }
                    break;
                // A field that is neither simple, object nor array gets its own one-row table
                // under its heading instead of joining the shared table.
                default:
                    String value = getNodeValue(fieldNode);
                    markdown.append("| 字段名称 | 字段值 |\n");
                    markdown.append("|----------|--------|\n");
                    markdown.append("| ").append(displayName).append(" | ").append(value).append(" |\n\n");
                    break;
            }
            
            // 添加分隔线
            markdown.append("---\n\n");
        }
    }
    
    /**
     * 构建简单类型字段的表格
     */
    private void buildSimpleTypeTable(Map<String, String> simpleFieldMap, StringBuilder markdown) {
        // A heading made only of spaces places the table under a level-3 heading with no visible
        // text.
        markdown.append("###    \n");
        markdown.append("| 字段名称 | 字段值 |\n");
        markdown.append("|----------|--------|\n");
        
        for (Map.Entry<String, String> entry : simpleFieldMap.entrySet()) {
            markdown.append("| ").append(entry.getKey()).append(" | ").append(entry.getValue()).append(" |\n");
        }
        
        markdown.append("\n");
    }
    
    /**
     * 获取JSON节点的值作为字符串表示
     */
    private String getNodeValue(JsonNode node) {
        // Null is checked first, so it prints as the word null rather than falling through to
        // toString.
        if (node.isNull()) {
            return "null";
        } else if (node.isBoolean()) {
            return String.valueOf(node.asBoolean());
        } else if (node.isNumber()) {
            // Numbers keep Jackson's text form, so the integer 1 prints as "1".
            return node.asText();
        } else if (node.isTextual()) {
            // The value is a table cell: a pipe is escaped and a line break becomes <br>.
            return node.asText().replace("|", "\\|").replace("\n", "<br>");
        } else {
            // Objects and arrays that metadata marks as simple are written as compact JSON, for
            // example {"a":1}.
            return node.toString();
        }
    }
    
    /**
     * 根据JSON节点类型获取默认类型
     */
    private String getDefaultType(JsonNode node) {
        if (node.isBoolean()) {
            return "boolean";
        } else if (node.isNumber()) {
            return "numeric";
        } else if (node.isTextual()) {
            return "string";
        } else if (node.isArray()) {
            return "array";
        } else if (node.isObject()) {
            return "object";
        } else {
            // Null and missing nodes end up here, so without metadata they are treated as string.
            return "string";
        }
    }
    
    /**
     * Demo entry point: builds a converter from inline metadata and prints one converted record.
     */
    public static void main(String[] args) throws Exception {
        String metaJson =  "[\n" +
                "    {\n" +
                "        \"code\": \"uiADMIN_UNIT_NAME\",\n" +
                "        \"displayName\": \"行政单元名称\",\n" +
                "        \"type\": \"string\"\n" +
                "    },\n" +
                "    {\n" +
                "        \"code\": \"uiAUTO_APPROVE\",\n" +
                "        \"displayName\": \"自动审核\",\n" +
                "        \"type\": \"boolean\"\n" +
                "    },\n" +
                "    {\n" +
                "        \"code\": \"uiEXG_TYPE\",\n" +
                "        \"displayName\": \"汇率类型\",\n" +
                "        \"type\": \"numeric\"\n" +
                "    },\n" +
                "    {\n" +
                "        \"code\": \"GROUP_SYNERGY_ID\",\n" +
                "        \"displayName\": \"协同关系\",\n" +
                "        \"type\": \"object\",\n" +
                "        \"fields\": [\n" +
                "            {\n" +
                "                \"code\": \"RTK\",\n" +
                "                \"displayName\": \"协同关系.来源类型\",\n" +
                "                \"type\": \"string\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"code\": \"ROid\",\n" +
                "                \"displayName\": \"协同关系.来源id\",\n" +
                "                \"type\": \"string\"\n" +
                "            }\n" +
                "        ]\n" +
                "    },\n" +
                "    {\n" +
                "        \"code\": \"PURCHASE_ARRIVAL_D\",\n" +
                "        \"displayName\": \"到货单明细\",\n" +
                "        \"type\": \"array\",\n" +
                "        \"fields\": [\n" +
                "            {\n" +
                "                \"code\": \"ACCEPTED_BUSINESS_QTY\",\n" +
                "                \"displayName\": \"允收业务数量\",\n" +
                "                \"type\": \"numeric\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"code\": \"uiCanModify\",\n" +
                "                \"displayName\": \"可以修改业务数量\",\n" +
                "                \"type\": \"boolean\"\n" +
                "            }\n" +
                "        ]\n" +
                "    }\n" +
                "]";
        
        String dataJson = "{\n" +
                "    \"uiADMIN_UNIT_NAME\": \"采购部\",\n" +
                "    \"uiAUTO_APPROVE\": false,\n" +
                "    \"uiEXG_TYPE\": 1,\n" +
                "    \"GROUP_SYNERGY_ID\": {\n" +
                "        \"RTK\": \"OTHER\",\n" +
                "        \"ROid\": \"00000000-0000-0000-0000-000000000000\"\n" +
                "    },\n" +
                "    \"PURCHASE_ARRIVAL_D\": [\n" +
                "        {\n" +
                "            \"ACCEPTED_BUSINESS_QTY\": 0,\n" +
                "            \"uiCanModify\": true\n" +
                "        }\n" +
                "    ]\n" +
                "}";
        
        JsonToMarkdownConverter converter = new JsonToMarkdownConverter(metaJson);
        // The title is written first, with a leading space and a blank line after it.
        String markdown = converter.convert("待确认数据", dataJson);
        
        System.out.println(markdown);
    }
}
