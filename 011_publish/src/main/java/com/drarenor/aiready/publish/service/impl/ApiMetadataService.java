/*
 * Spring service exposing MyBatis-Plus generic CRUD and batch operations for ApiMetadata through
 * its mapper.
 */
package com.drarenor.aiready.publish.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.publish.entity.ApiMetadata;
import com.drarenor.aiready.publish.mapper.ApiMetadataMapper;

import org.springframework.stereotype.Service;

@Service
public class ApiMetadataService extends ServiceImpl<ApiMetadataMapper, ApiMetadata> {

}
