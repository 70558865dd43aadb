/*
 * Thin static wrappers over fastjson's JSON class: serialise any object to a string, or parse a
 * string into one object or a list of the given class.
 */
package com.drarenor.aiready.component.util;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> parseList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
