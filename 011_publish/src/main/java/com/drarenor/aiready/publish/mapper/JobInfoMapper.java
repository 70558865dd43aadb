/*
 * MyBatis-Plus mapper giving generic CRUD access to JobInfo rows.
 */
package com.drarenor.aiready.publish.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.publish.entity.JobInfo;

public interface JobInfoMapper extends BaseMapper<JobInfo> {

}
