/*
 * Spring service exposing MyBatis-Plus generic CRUD and batch operations for EntityRelatedData
 * through its mapper, adding nothing else.
 */
package com.drarenor.aiready.publish.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.publish.entity.EntityRelatedData;
import com.drarenor.aiready.publish.mapper.EntityRelatedDataMapper;

import org.springframework.stereotype.Service;

@Service
public class EntityRelatedDataService extends ServiceImpl<EntityRelatedDataMapper, EntityRelatedData> {

}
