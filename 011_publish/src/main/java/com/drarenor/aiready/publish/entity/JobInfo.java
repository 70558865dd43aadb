/*
 * Maps one row of kno_job_info: a job's owning business object code, its description and its
 * function content, all held as strings.
 */
package com.drarenor.aiready.publish.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.aiready.publish.domain.BaseEntity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * descriptionAi is marked exist = false, so MyBatis-Plus reads and writes no column for it; it
 * lives only in memory, yet it still counts in equals and toString.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@TableName("kno_job_info")
@ToString
@NoArgsConstructor
public class JobInfo extends BaseEntity {
    /**
     * 作业归属业务对象
     */
    private String businessObjectCode;

    /**
     * 描述_ai
     */
    @TableField(exist = false)
    private String descriptionAi;

    /**
     * 描述
     */
    private String description;

    /**
     * 作业功能
     */
    private String jobFunctionContent;
}
