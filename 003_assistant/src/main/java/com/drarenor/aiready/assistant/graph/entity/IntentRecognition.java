package com.drarenor.aiready.assistant.graph.entity;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 意图识别
 */
@Getter
public class IntentRecognition {

    private final String intentType;
    private final String keywords;
    private final double confidence;
    private final String description;
    /**
     * Only intentsResult can be replaced after construction; every other field is final and set
     * once in the constructor.
     */
    @Setter
    private Map intentsResult;
    /**
     * Token counts are boxed Integers, so the constructor accepts null when no count is supplied.
     */
    private final Integer outputTokenCount;
    private final Integer inputTokenCount;

    /**
     * 构造函数
     * @param intentType 意图类型
     * @param keywords 关键词
     * @param confidence 置信度
     * @param description 意图描述
     * @param intentsResult 意图结果
     * @param outputTokenCount 输出token数
     * @param inputTokenCount 输入token数
     */
    public IntentRecognition(String intentType, String keywords, double confidence, String description, Map intentsResult, Integer outputTokenCount, Integer inputTokenCount) {
        this.intentType = intentType;
        this.keywords = keywords;
        this.confidence = confidence;
        this.description = description;
        this.intentsResult = intentsResult;
        this.outputTokenCount = outputTokenCount;
        this.inputTokenCount = inputTokenCount;
    }

}
