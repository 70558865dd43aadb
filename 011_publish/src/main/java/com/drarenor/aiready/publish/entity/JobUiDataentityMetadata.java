/*
 * Maps one row of kno_job_ui_dataentity_metadata through MyBatis-Plus, with Lombok generating
 * accessors.
 */
package com.drarenor.aiready.publish.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.aiready.publish.domain.BaseEntity;

import lombok.Data;

@Data
@TableName("kno_job_ui_dataentity_metadata")
public class JobUiDataentityMetadata extends BaseEntity {

    private String jobCode;

    private String uiEntityCode;

    private String uiEntityDisplayName;

    private String uiEntityDescription;

    private String uiEntityContent;

    private String uiEntityContentMd;

    /**
     * Plain code string; no relation mapping joins it to a business object.
     */
    private String businessObjectCode;
}
