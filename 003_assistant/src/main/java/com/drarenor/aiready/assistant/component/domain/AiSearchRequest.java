package com.drarenor.aiready.assistant.component.domain;

import com.alibaba.fastjson.JSON;

import lombok.Data;

/**
 * Smartcompute 請求 DTO
 */
@Data
public class AiSearchRequest {
    // 必填	String	知識庫名稱
    private String name;

    // 必填	String	知識庫來源
    private String agent;

    // 非必填	String	查詢內容，預設為“”，即搜索子目錄、文件、文件內容
    private String query = "";

    // 非必填	Integer	回傳的段落數量，預設提取所有段落，預設值100
    private int topK = 100;

    // 非必填	String	知識庫向量類型，00為段落索引，01為字段索引
    private String vectorType;

    // 非必填	String	知識庫字段來源，*表示搜索所有字段
    private String datasource;

    // 非必填	Double	向量閾值，預設值0
    private double similarityThreshold = 0.0D;

    // 非必填	String	表達不等式的字符串
    private String filterExpression;

    // 以 JSON 序列化再反序列化產生深拷貝
    public AiSearchRequest mutate() {
        // Lombok @Data gives every field accessors, so all eight round-trip; changing the copy
        // leaves this request unchanged.
        return JSON.parseObject(JSON.toJSONString(this), AiSearchRequest.class);
    }
}
