/*
 * Row of kno_entity_related_variable: the shared BaseEntity columns plus a business object code
 * and a text content.
 */
package com.drarenor.aiready.publish.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.aiready.publish.domain.BaseEntity;

import lombok.Data;

@Data
@TableName("kno_entity_related_variable")
public class EntityRelatedVariable extends BaseEntity {

    private String businessObjectCode;

    private String content;
}
