/*
 * Maps one kno_table_meta row via MyBatis-Plus; every field is a plain string, so nothing inside
 * them is parsed here.
 */
package com.drarenor.aiready.publish.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.aiready.publish.domain.BaseEntity;

import lombok.Data;

@Data
@TableName("kno_table_meta")
public class TableMeta extends BaseEntity {

    private String tag;

    private String metastr;

    private String metajson;

    private String subTables;

    private String fkTables;
}
