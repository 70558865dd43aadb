/*
 * Maps one row of kno_api_metadata through MyBatis-Plus: an API's content, description and
 * structure type as strings, keyed by apiId and jobCode.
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
 * With callSuper = false, Lombok's equals and hashCode compare only these five fields and ignore
 * inherited BaseEntity state.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@TableName("kno_api_metadata")
@ToString
@NoArgsConstructor
public class ApiMetadata extends BaseEntity {
    /**
     * api元数据API ID
     */
    private String apiId;

    /**
     * api内容
     */
    private String apiContent;

    /**
     * api描述
     */
    private String apiDescription;

    /**
     * 内容结构类型
     */
    private String type;

    /**
     * 作业识别码
     */
    private String jobCode;

}
