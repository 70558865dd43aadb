/*
 * Fetches one UI data-entity metadata row per job. Callers can narrow the match to a given entity
 * code, or take any row of the job.
 */
package com.drarenor.aiready.assistant.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.assistant.graph.entity.KnoJobUiDataEntityMetadataPO;

import org.apache.ibatis.annotations.Select;

public interface KnoJobUiDataEntityMetadataMapper extends BaseMapper<KnoJobUiDataEntityMetadataPO> {

    /**
     * LIMIT 1 keeps the single-object return from failing on duplicate rows. Without ORDER BY,
     * which of several matches is returned is not fixed.
     */
    @Select("SELECT * FROM kno_job_ui_dataentity_metadata WHERE  " +
            "product_name = #{productName} " +
            "AND product_version = #{productVersion} " +
            "AND job_code = #{jobCode} " +
            "AND ui_entity_code = #{entityCode}" +
            " LIMIT 1")
    KnoJobUiDataEntityMetadataPO getJobUiDataEntityMetadataByEntityCode(String  productName, String productVersion, String jobCode, String entityCode);

    /**
     * Any one entity row of the job is returned, and null when the job has none. For example, a
     * job with three entities gives back whichever row the database reads first.
     */
    @Select("SELECT * FROM kno_job_ui_dataentity_metadata WHERE  " +
            "product_name = #{productName} " +
            "AND product_version = #{productVersion} " +
            "AND job_code = #{jobCode}" +
            " LIMIT 1")
    KnoJobUiDataEntityMetadataPO getJobUiDataEntityMetadataByJobCode(String productName, String productVersion, String jobCode);
}
