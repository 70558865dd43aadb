/*
 * Maps one row of kno_apiparam_convert_config: a request parameter content string tied to a job
 * and an API through jobCode and apiId.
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
 * Equality and hashing cover only the three declared fields, not BaseEntity's.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@TableName("kno_apiparam_convert_config")
@NoArgsConstructor
@ToString
public class ApiparamConvertConfig extends BaseEntity {
    /**
     * 作业识别码
     */
    private String jobCode;

    /**
     * api元数据API ID
     */
    private String apiId;

    /**
     * 请求参数内容
     */
    private String actionparamContent;

}
