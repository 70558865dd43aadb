package com.drarenor.aiready.assistant.component.domain;

/**
 * 切割策略
 */
public enum SplitStrategy {
    /**
     * 依字元切割
     */
    CHAR,
    /**
     * 依單字切割
     */
    WORD,
    /**
     * 依語句切割
     */
    SENTENCE,
    /**
     * json一出到底
     */
    ALL_JSON;
}
