/*
 * Static readers of graph state values by key, differing in what an absent key returns.
 */
package com.drarenor.aiready.graph.rag.agent.util;

import com.alibaba.cloud.ai.graph.OverAllState;

/**
 * 图状态读取工具类
 */
public class StateUtils {

    public static boolean hasValue(OverAllState state, String key) {
        return state.value(key).isPresent();
    }

    public static String getStringValue(OverAllState state, String key) {
        // An absent key gives null here.
        return state.value(key, String.class).orElse(null);
    }

    /**
     * 取字符串值，不存在或为null时返回空字符串
     */
    public static String getDefaultNullStringValue(OverAllState state, String key) {
        // Same lookup as getStringValue, but an absent key gives an empty string, so callers can
        // concatenate without a null check.
        return state.value(key, String.class).orElse("");
    }
}
