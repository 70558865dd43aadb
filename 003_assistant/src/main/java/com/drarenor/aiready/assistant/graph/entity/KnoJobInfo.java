/*
 * Mutable holder for one job function: its code, name and content, the business object and UI
 * entity it concerns, its product name and version, and its function entries.
 */
package com.drarenor.aiready.assistant.graph.entity;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Generated equals and hashCode include the jobFunctions list, so nested JobFunction entries are
 * compared by their own generated equality.
 */
@Data//用于生成equals、hashCode、toString等方法
@NoArgsConstructor//无参数构造函数
public class KnoJobInfo {
    /**
     * 职能编码
     */
    private String code;

    /**
     * 职能名称
     */
    private String name;

    /**
     * 职能内容描述
     */
    private String jobFunctionContent;

    /**
     * 业务对象编码
     */
    private String businessObjectCode;

    /**
     * 用户接口实体显示名称
     */
    private String uiEntityDisplayName;

    /**
     * 用户接口实体内容Markdown
     */
    private String uiEntityContentMd;

    /**
     * 用户接口实体编码
     */
    private String uiEntityCode;

    /**
     * 职能下面的函数(可以多个函数)
     */
    private List<JobFunction> jobFunctions;

    /**
     * 职能对应的产品名称
     */
    private String productName;

    /**
     * 职能对应的产品版本
     */
    private String productVersion;

}
