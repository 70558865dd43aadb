/*
 * Spring service exposing MyBatis-Plus generic CRUD and batch operations for JobRule through its
 * mapper.
 */
package com.drarenor.aiready.publish.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.publish.entity.JobRule;
import com.drarenor.aiready.publish.mapper.JobRuleMapper;

import org.springframework.stereotype.Service;

@Service
public class JobRuleService extends ServiceImpl<JobRuleMapper, JobRule> {

}
