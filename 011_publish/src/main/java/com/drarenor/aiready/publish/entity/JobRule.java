/*
 * Maps one row of kno_job_rule: a job's business logic content plus a type naming where that
 * content came from, linked by jobCode.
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
 * Equality compares only the three declared fields.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@TableName("kno_job_rule")
@ToString
@NoArgsConstructor
public class JobRule extends BaseEntity {
    /**
     * 作业识别码
     */
    private String jobCode;

    /**
     * 内容来源类型
     */
    private String type;

    /**
     * 作业业务逻辑内容
     */
    private String ruleContent;
}
