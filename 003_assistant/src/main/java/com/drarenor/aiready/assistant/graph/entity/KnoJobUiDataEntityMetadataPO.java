/*
 * Maps one row of table kno_job_ui_dataentity_metadata to a MyBatis-Plus persistence object.
 * Lombok @Data generates getters, setters, equals, hashCode and toString, and each field's
 * @TableField names its column.
 */
package com.drarenor.aiready.assistant.graph.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName(value = "kno_job_ui_dataentity_metadata", autoResultMap = true)
public class KnoJobUiDataEntityMetadataPO {
    @TableId("id")
    private Long id;


    @TableField("job_code")
    private String jobCode;


    @TableField("ui_entity_code")
    private String uiEntityCode;


    @TableField("ui_entity_display_name")
    private String uiEntityDisplayName;


    @TableField("ui_entity_description")
    private String uiEntityDescription;


    @TableField("ui_entity_content")
    private String uiEntityContent;

    @TableField("ui_entity_content_md")
    private String uiEntityContentMd;


    @TableField("business_object_code")
    private String businessObjectCode;


    @TableField("product_name")
    private String productName;


    @TableField("product_version")
    private String productVersion;

}
