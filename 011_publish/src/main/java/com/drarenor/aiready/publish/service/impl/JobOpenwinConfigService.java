/*
 * Spring service exposing MyBatis-Plus generic CRUD and batch operations for JobOpenwinConfig
 * through its mapper, nothing more.
 */
package com.drarenor.aiready.publish.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.publish.entity.JobOpenwinConfig;
import com.drarenor.aiready.publish.mapper.JobOpenwinConfigMapper;

import org.springframework.stereotype.Service;

@Service
public class JobOpenwinConfigService extends ServiceImpl<JobOpenwinConfigMapper, JobOpenwinConfig> {

}
