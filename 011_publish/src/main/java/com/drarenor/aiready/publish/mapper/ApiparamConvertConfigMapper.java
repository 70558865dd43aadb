/*
 * MyBatis-Plus mapper giving generic CRUD access to ApiparamConvertConfig rows, with no custom
 * queries.
 */
package com.drarenor.aiready.publish.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.publish.entity.ApiparamConvertConfig;

public interface ApiparamConvertConfigMapper extends BaseMapper<ApiparamConvertConfig> {

}
