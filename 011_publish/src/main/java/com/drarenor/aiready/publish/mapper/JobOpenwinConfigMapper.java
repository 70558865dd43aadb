/*
 * MyBatis-Plus mapper giving generic CRUD access to JobOpenwinConfig rows, no custom queries.
 */
package com.drarenor.aiready.publish.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.publish.entity.JobOpenwinConfig;

public interface JobOpenwinConfigMapper extends BaseMapper<JobOpenwinConfig> {

}
