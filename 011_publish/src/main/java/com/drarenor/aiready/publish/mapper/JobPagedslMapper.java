/*
 * MyBatis-Plus mapper giving generic CRUD access to JobPagedsl rows.
 */
package com.drarenor.aiready.publish.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.publish.entity.JobPagedsl;

public interface JobPagedslMapper extends BaseMapper<JobPagedsl> {

}
