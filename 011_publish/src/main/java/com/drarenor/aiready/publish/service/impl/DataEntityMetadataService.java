/*
 * Spring service exposing MyBatis-Plus generic CRUD and batch operations for DataEntityMetadata
 * through its mapper, adding nothing else.
 */
package com.drarenor.aiready.publish.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.publish.entity.DataEntityMetadata;
import com.drarenor.aiready.publish.mapper.DataEntityMetadataMapper;

import org.springframework.stereotype.Service;

@Service
public class DataEntityMetadataService extends ServiceImpl<DataEntityMetadataMapper, DataEntityMetadata> {

}
