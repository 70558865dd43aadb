/*
 * Deep-merges two JSON documents, with values from json2 taking precedence over those from json1,
 * and returns the result as pretty-printed text. mergeJson parses both strings with the shared
 * mapper and passes the trees to mergeNodes. mergeNodes recurses through them: objects are merged
 * field by field, arrays are merged position by position, and any other pair of nodes resolves to
 * a copy of the override node. Base containers are deep-copied before any write, so neither parsed
 * input tree is changed.
 */
package com.drarenor.aiready.assistant.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

public class JsonMerger {
    /**
     * A single mapper handles both parsing and writing, and it is never reconfigured after
     * construction, so all static calls can share it.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * 合并两个JSON字符串为一个新的JSON字符串
     *
     * 规则：type和key都相同视为同名节点，考虑以json2中的value为准
     *
     * @param json1 第一个JSON字符串
     * @param json2 第二个JSON字符串
     * @return 合并后的JSON字符串
     */
    public static String mergeJson(String json1, String json2) throws JsonProcessingException {
        // 解析JSON字符串为JsonNode
        JsonNode baseNode = OBJECT_MAPPER.readTree(json1);
        // Malformed input in either string makes readTree throw JsonProcessingException, which
        // reaches the caller before any merge begins.
        JsonNode overrideNode = OBJECT_MAPPER.readTree(json2);

        // 合并两个节点
        JsonNode mergedNode = mergeNodes(baseNode, overrideNode);

        // 将合并后的节点转换为JSON字符串
        return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(mergedNode);
    }

    /**
     * 递归合并两个JsonNode
     *
     * @param baseNode 基础节点
     * @param overrideNode 覆盖节点
     * @return 合并后的节点
     */
    private static JsonNode mergeNodes(JsonNode baseNode, JsonNode overrideNode) {
        // 如果overrideNode为null，返回baseNode
        if (overrideNode == null || overrideNode.isNull()) {
            // A JSON null or an absent override keeps the base value, so json2 cannot clear a
            // field by setting it to null. If the base is also missing, this returns a Java null,
            // which ObjectNode.set stores as a JSON null.
            return baseNode;
        }

        // 如果两个节点都是对象，则递归合并
        if (overrideNode.isObject() && baseNode != null && baseNode.isObject()) {
            // Fields that exist only in the base survive because the copy starts with all of them.
            // The loop below visits only the override's fields.
            ObjectNode mergedObject = (ObjectNode) baseNode.deepCopy();

            // 遍历override节点的所有字段
            Iterator<Map.Entry<String, JsonNode>> overrideFields = overrideNode.fields();
            while (overrideFields.hasNext()) {
                Map.Entry<String, JsonNode> entry = overrideFields.next();
                String fieldName = entry.getKey();
                JsonNode overrideField = entry.getValue();
                // get returns null when the base lacks the field, so the recursive call falls
                // through to a copy of the override value.
                JsonNode baseField = baseNode.get(fieldName);

                // 递归合并字段
                JsonNode mergedField = mergeNodes(baseField, overrideField);
                mergedObject.set(fieldName, mergedField);
            }

            return mergedObject;
        }

        // 如果两个节点都是数组，则合并数组元素
        if (overrideNode.isArray() && baseNode != null && baseNode.isArray()) {
            // Elements are matched by index, not by content. Base [a,b,c] merged with override [x]
            // gives [merge(a,x), b, c], and an override longer than the base appends its extra
            // elements, so an array can never shrink.
            ArrayNode mergedArray = (ArrayNode) baseNode.deepCopy();
            ArrayNode overrideArray = (ArrayNode) overrideNode;

            // 简单策略：用overrideArray的元素替换baseArray中的对应元素
            for (int i = 0; i < overrideArray.size(); i++) {
                JsonNode overrideElement = overrideArray.get(i);
                // Past the end of the base array there is no partner element, so mergeNodes
                // returns a copy of the override element, which is then appended.
                JsonNode baseElement = (i < mergedArray.size()) ? mergedArray.get(i) : null;
                JsonNode mergedElement = mergeNodes(baseElement, overrideElement);

                // 替换或添加元素
                if (i < mergedArray.size()) {
                    mergedArray.set(i, mergedElement);
                } else {
                    mergedArray.add(mergedElement);
                }
            }

            return mergedArray;
        }

        // 其他情况，直接返回overrideNode的深拷贝
        return overrideNode.deepCopy();
    }

    /**
     * The demo traces one override. The first receipt_checking element has trans_amount 33 in
     * json1 and 99 in json2, so the merge yields 99 there. Every other field of that element comes
     * from json1 unchanged.
     */
    public static void main(String[] args) {
        // 示例JSON
        String json1 = "{\n" +
                "  \"api\": \"t100.oapi.receipt.checking.data.create\",\n" +
                "  \"apiName\": \"新增收款单\",\n" +
                "  \"parameter\": {\n" +
                "    \"enterprise_no\": \"99\",\n" +
                "    \"site_no\": \"FIMA\",\n" +
                "    \"is_drarenor_product\": \"Y\",\n" +
                "    \"receipt_checking\": [\n" +
                "      {\n" +
                "        \"opponent_branch_name\": \"中国建设银行股份有限公司合肥滨湖支行\",\n" +
                "        \"trading_partner\": \"FIMB\",\n" +
                "        \"payment_type_name\": \"国内银行电汇\",\n" +
                "        \"cashing_center\": \"FIMA\",\n" +
                "        \"usage\": \"tester测试生单poc的20251103000011\",\n" +
                "        \"payment_type_code\": \"201\",\n" +
                "        \"trans_amount\": 33,\n" +
                "        \"trade_date\": \"2025-10-30\",\n" +
                "        \"backfillFieldPath\": \"receipt_checking\",\n" +
                "        \"deposit_info\": \"C010\",\n" +
                "        \"trading_partner_name\": \"样例公司甲\",\n" +
                "        \"opponent_account\": \"CCB_B001\",\n" +
                "        \"cashing_center_name\": \"样例公司乙\",\n" +
                "        \"opponent_account_name\": \"样例公司甲\",\n" +
                "        \"legal\": \"FIMA\",\n" +
                "        \"currency_no\": \"CNY\",\n" +
                "        \"legal_name\": \"样例公司乙\",\n" +
                "        \"bank_trans_name\": \"工商银行\",\n" +
                "        \"bank_trans_code\": \"ICBC_BBB\",\n" +
                "        \"cash_change_code\": \"1001\"\n" +
                "      }\n" +
                "    ],\n" +
                "    \"use_has_next\": true,\n" +
                "    \"page_size\": 20,\n" +
                "    \"page_no\": 1\n" +
                "  }\n" +
                "}";

        String json2 = "{\n" +
                "  \"api\": \"t100.oapi.receipt.checking.data.create\",\n" +
                "  \"apiName\": \"新增收款单\",\n" +
                "  \"parameter\": {\n" +
                "    \"enterprise_no\": \"99\",\n" +
                "    \"site_no\": \"FIMA\",\n" +
                "    \"is_drarenor_product\": \"Y\",\n" +
                "    \"receipt_checking\": [\n" +
                "      {\n" +
                "        \"trans_amount\": 99\n" +
                "      }\n" +
                "    ]\n" +
                "  }\n" +
                "}";

        // Parse failures are printed to standard error instead of being rethrown.
        try {
            // 合并JSON
            String mergedJson = mergeJson(json1, json2);

            // 输出结果
            System.out.println("合并后的JSON：");
            System.out.println(mergedJson);
        } catch (JsonProcessingException e) {
            System.err.println("JSON合并失败：" + e.getMessage());
            e.printStackTrace();
        }
    }
}
