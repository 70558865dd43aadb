/*
 * Spring service exposing MyBatis-Plus generic CRUD and batch operations for EntityRelatedVariable
 * through its mapper, adding nothing of its own.
 */
package com.drarenor.aiready.publish.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.publish.entity.EntityRelatedVariable;
import com.drarenor.aiready.publish.mapper.EntityRelatedVariableMapper;

import org.springframework.stereotype.Service;

@Service
public class EntityRelatedVariableService extends ServiceImpl<EntityRelatedVariableMapper, EntityRelatedVariable> {

}
