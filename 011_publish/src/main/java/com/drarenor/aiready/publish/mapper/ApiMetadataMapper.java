/*
 * MyBatis-Plus mapper giving generic CRUD access to ApiMetadata rows.
 */
package com.drarenor.aiready.publish.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.publish.entity.ApiMetadata;

public interface ApiMetadataMapper extends BaseMapper<ApiMetadata> {

}
