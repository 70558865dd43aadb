/*
 * Gives MyBatis-Plus CRUD over KnoApiMetadata and adds one exact lookup of a single application
 * API record.
 */
package com.drarenor.aiready.assistant.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.assistant.graph.entity.KnoApiMetadata;

import org.apache.ibatis.annotations.Select;

public interface KnoApiMetadataMapper extends BaseMapper<KnoApiMetadata> {

    /**
     * With a single-object return, MyBatis yields null when no row matches all five conditions and
     * raises an error if more than one row does.
     */
    @Select(" select * from kno_api_metadata " +
            "  where type='application_api' " +
            "and product_name  =  #{productName} " +
            "and product_version = #{productVersion} " +
            "and job_code  = #{jobCode} and api_id = #{apiId} ")
    KnoApiMetadata getApiMetadata(String productName, String productVersion, String jobCode, String apiId);

}
