/*
 * Spring service exposing MyBatis-Plus generic CRUD and batch operations for
 * JobUiDataentityMetadata through its mapper, adding nothing of its own.
 */
package com.drarenor.aiready.publish.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.publish.entity.JobUiDataentityMetadata;
import com.drarenor.aiready.publish.mapper.JobUiDataentityMetadataMapper;

import org.springframework.stereotype.Service;

@Service
public class JobUiDataentityMetadataService extends ServiceImpl<JobUiDataentityMetadataMapper, JobUiDataentityMetadata> {

}
