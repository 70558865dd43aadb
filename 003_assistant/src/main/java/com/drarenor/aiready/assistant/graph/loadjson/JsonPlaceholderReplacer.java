/*
 * Loads a JSON template from the classpath folder /json as UTF-8 text and replaces every {{key}}
 * occurrence with its mapped value, returning the resulting string.
 */
package com.drarenor.aiready.assistant.graph.loadjson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class JsonPlaceholderReplacer {
    /**
     * 读取JSON文件并替换占位符
     * @param jsonFileName JSON文件名
     * @param replaceMap 占位符-替换值映射表（key是不带花括号的占位符名）
     * @return 替换后的JSON字符串
     * @throws IOException 文件读取异常
     */
    public static String replaceJsonPlaceholders(String jsonFileName, Map<String, String> replaceMap) throws IOException {
        // 1. 拼接完整资源路径
        String filePath = "/json/" + jsonFileName;
        String jsonContent;

        // 2. 读取JSON文件为字符串
        try (InputStream inputStream = JsonPlaceholderReplacer.class.getResourceAsStream(filePath)) {
            // The leading slash resolves from the classpath root, and a missing resource gives
            // null, which is turned into IOException here.
            if (inputStream == null) {
                throw new IOException("JSON文件不存在：" + filePath);
            }
            jsonContent = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }

        // 3. 遍历替换表，替换所有占位符
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            // 拼接占位符（加花括号）和替换值
            String placeholder = "{{" + entry.getKey() + "}}";
            // 若替换值为null，默认替换为空字符串
            String replaceValue = entry.getValue() == null ? "" : entry.getValue();
            // 字符串全局替换（替换所有占位符出现位置）
            jsonContent = jsonContent.replace(placeholder, replaceValue);
        }

        // Entries apply in map iteration order, so a value containing another {{key}} is replaced
        // only if that key comes later. Placeholders with no map entry are returned unchanged.
        return jsonContent;
    }
}
