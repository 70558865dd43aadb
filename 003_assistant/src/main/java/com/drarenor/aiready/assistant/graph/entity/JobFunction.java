package com.drarenor.aiready.assistant.graph.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 存储职能（函数）信息的实体类
 */
@Data//用于生成equals、hashCode、toString等方法
@NoArgsConstructor//无参数构造函数
public class JobFunction {

    /**
     * 函数编码
     */
    String functionCode;

    /**
     * 函数名称
     */
    String functionName;

    /**
     * 函数描述
     */
    String functionDescription;

    /**
     * apiId
     */
    String apiId;

    /**
     * apiName
     */
    String apiName;

    /**
     * api接口定义
     */
    String apiContent;

}
