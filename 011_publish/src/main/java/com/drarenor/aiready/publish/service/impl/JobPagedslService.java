/*
 * Spring service exposing MyBatis-Plus generic CRUD and batch operations for JobPagedsl through
 * its mapper.
 */
package com.drarenor.aiready.publish.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.publish.entity.JobPagedsl;
import com.drarenor.aiready.publish.mapper.JobPagedslMapper;

import org.springframework.stereotype.Service;

@Service
public class JobPagedslService extends ServiceImpl<JobPagedslMapper, JobPagedsl> {

}
