/*
 * Builds a KnoJobInfo by joining a job's UI data-entity metadata rows to its job record. The three
 * keys it matches on are product name, product version and job code.
 */
package com.drarenor.aiready.assistant.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.assistant.graph.entity.KnoJobInfo;

import org.apache.ibatis.annotations.Select;

public interface KnoJobInfoMapper extends BaseMapper<KnoJobInfo> {

    /**
     * Each joined row pairs one UI entity with the job's code, name and function content. Entities
     * without a matching job row drop out, since the filter is on kji columns. The single-object
     * return makes MyBatis raise an error when a job has several entity rows.
     */
    @Select("SELECT kjudm.ui_entity_display_name , " +
            "kji.code,kji.name, kjudm.ui_entity_content_md ,kjudm.ui_entity_code,kjudm.business_object_code " +
            " ,kji.job_function_content, kji.product_name ,kji.product_version " +
            "FROM kno_job_ui_dataentity_metadata kjudm " +
            "LEFT JOIN kno_job_info kji ON kjudm.job_code = kji.code AND kjudm.product_name = kji.product_name AND kjudm.product_version = kji.product_version " +
            "WHERE  kji.product_name = #{productName} AND kji.product_version = #{productVersion} AND kji.code = #{jobCode} ")
    KnoJobInfo getJobInfoByJobCode(String productName, String productVersion, String jobCode);
}
