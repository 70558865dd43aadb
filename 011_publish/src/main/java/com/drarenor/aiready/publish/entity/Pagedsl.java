/*
 * Maps one kno_pagedsl row via MyBatis-Plus; Lombok generates accessors.
 */
package com.drarenor.aiready.publish.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.aiready.publish.domain.BaseEntity;

import lombok.Data;

@Data
@TableName("kno_pagedsl")
public class Pagedsl extends BaseEntity {

    private String dslCode;

    private String pageCode;

    private String dslContent;

    /**
     * Boxed Boolean, so it may be null as well as true or false.
     */
    private Boolean isDefault;

    private String jobCode;

}
