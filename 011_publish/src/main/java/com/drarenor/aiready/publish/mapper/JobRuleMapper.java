/*
 * MyBatis-Plus mapper giving generic CRUD access to JobRule rows.
 */
package com.drarenor.aiready.publish.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.publish.entity.JobRule;

public interface JobRuleMapper extends BaseMapper<JobRule> {

}
