/*
 * Maps kno_business_object through MyBatis-Plus and adds no fields to BaseEntity.
 */
package com.drarenor.aiready.publish.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.aiready.publish.domain.BaseEntity;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Lombok's equals, hashCode and toString cover no fields here, because none are declared and
 * superclass state is excluded.
 */
@EqualsAndHashCode(callSuper = false)
@TableName("kno_business_object")
@ToString
@NoArgsConstructor
public class BusinessObject extends BaseEntity {
}
