package com.drarenor.aiready.assistant.util;

import com.alibaba.cloud.ai.graph.OverAllState;

/**
 * Reads graph state values.
 */
public class StateUtils {

    /**
     * The value of the key as text, or "" when the key is absent or null.
     */
    public static String getDefaultNullStringValue(OverAllState state, String key) {
        return state.value(key).map(Object::toString).orElse(ConstantUtils.DEFAULT);
    }
}
