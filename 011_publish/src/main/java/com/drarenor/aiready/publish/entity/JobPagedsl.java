/*
 * Maps one row of kno_job_pagedsl, pairing a jobCode with a page configuration string.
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
 * Lombok generates the accessors; equals and hashCode compare jobCode and pageConfig only.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@TableName("kno_job_pagedsl")
@ToString
@NoArgsConstructor
public class JobPagedsl extends BaseEntity {
    /**
     * 作业识别码
     */
    private String jobCode;

    /**
     * 界面配置内容
     */
    private String pageConfig;
}
