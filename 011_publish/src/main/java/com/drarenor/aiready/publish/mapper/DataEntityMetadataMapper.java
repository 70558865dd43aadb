/*
 * MyBatis-Plus mapper giving generic CRUD access to DataEntityMetadata rows, no custom queries.
 */
package com.drarenor.aiready.publish.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.publish.entity.DataEntityMetadata;

public interface DataEntityMetadataMapper extends BaseMapper<DataEntityMetadata> {

}
