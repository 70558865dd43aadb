/*
 * MyBatis-Plus mapper giving generic CRUD access to JobUiDataentityMetadata rows, with no custom
 * queries.
 */
package com.drarenor.aiready.publish.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.publish.entity.JobUiDataentityMetadata;

public interface JobUiDataentityMetadataMapper extends BaseMapper<JobUiDataentityMetadata> {

}
