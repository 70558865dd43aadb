package com.drarenor.aiready.graph.rag.common.util;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/**
 * JSON工具类
 *
 * <p>提供统一的JSON序列化和反序列化功能，使用 fastjson2 的默认配置
 * </p>
 *
 * <h3>API 说明：</h3>
 * <ul>
 *   <li>{@link #parseObject(String)} - 将 JSON 字符串转换为 JSONObject</li>
 *   <li>{@link #toJsonString(Object)} - 将 Java 对象序列化为 JSON 字符串</li>
 * </ul>
 *
 * <h3>使用示例：</h3>
 * <pre>{@code
 * // 反序列化 JSON 字符串为对象
 * JSONObject jsonObject = JsonUtils.parseObject(jsonString);
 * String info = jsonObject.getString("info");
 *
 * // 序列化对象为 JSON 字符串
 * String json = JsonUtils.toJsonString(myObject);
 * }</pre>
 *
 */
public class JsonUtils {

    /**
     * 将 JSON 字符串转换为 JSONObject
     *
     * @param resultStr JSON 字符串
     * @return JSONObject 对象
     */
    public static JSONObject parseObject(String resultStr) {
        // No null check or error handling here, so fastjson2's behaviour on blank or malformed
        // input reaches the caller unchanged.
        return JSONObject.parseObject(resultStr);
    }

    /**
     * 取模型回复中第一个 { 到最后一个 } 之间的 JSON（回复可能带说明文字或代码块标记）；
     * 没有 JSON（如空回复）时返回空的 JSONObject
     */
    public static JSONObject parseObjectIn(String text) {
        int start = text == null ? -1 : text.indexOf('{');
        return start < 0 ? new JSONObject() : JSONObject.parseObject(text.substring(start, text.lastIndexOf('}') + 1));
    }

    /**
     * 将 Java 对象序列化为 JSON 字符串
     *
     * @param object 要序列化的对象
     * @return JSON 字符串
     */
    public static String toJsonString(Object object) {
        // Uses fastjson2 defaults with no custom features or serializers applied.
        return JSON.toJSONString(object);
    }
}
