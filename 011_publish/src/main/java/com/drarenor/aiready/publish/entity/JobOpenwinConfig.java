/*
 * Maps one row of kno_job_openwin_config, which describes a sub-form tied to a job, an API and an
 * input-form DSL through jobCode, apiId and dslCode. For one path in the input object it stores
 * the schema, condition, dependency fields, backfill and trigger schemas and the content at that
 * path, all as strings.
 */
package com.drarenor.aiready.publish.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.aiready.publish.domain.BaseEntity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality ignores BaseEntity fields.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@TableName("kno_job_openwin_config")
@ToString
@NoArgsConstructor
public class JobOpenwinConfig extends BaseEntity {
    /**
     * 子表单id
     */
    private String openwinId;

    /**
     * 作业识别码
     */
    private String jobCode;

    /**
     * api元数据API ID
     */
    private String apiId;

    /**
     * 入参表单DSL识别码
     */
    private String dslCode;

    /**
     * 子表单类型
     */
    private String openwinType;

    /**
     * 对应入参对象结构路径
     */
    private String path;

    /**
     * 该对象对应的schema内容
     */
    private String schema;

    /**
     * 该对象对应的condition内容
     */
    private String condition;

    /**
     * 依赖字段列表
     */
    private String dependencyFields;

    /**
     * 对应入参对象名相关信息
     */
    private String actionParams;

    /**
     * 回填schema
     */
    private String backfilledSchema;

    /**
     * 触发schema
     */
    private String triggerSchema;

    /**
     * 该path对应的内容字符串
     */
    private String content;
}
