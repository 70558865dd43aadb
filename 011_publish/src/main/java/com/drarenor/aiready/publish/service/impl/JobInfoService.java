/*
 * Spring service exposing MyBatis-Plus generic CRUD and batch operations for JobInfo through its
 * mapper.
 */
package com.drarenor.aiready.publish.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.publish.entity.JobInfo;
import com.drarenor.aiready.publish.mapper.JobInfoMapper;

import org.springframework.stereotype.Service;

@Service
public class JobInfoService extends ServiceImpl<JobInfoMapper, JobInfo> {

}
