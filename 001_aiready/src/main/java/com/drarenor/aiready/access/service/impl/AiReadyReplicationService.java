/*
 * Spring service bean that gives generic MyBatis-Plus CRUD and wrapper queries for
 * AiReadyReplication through its mapper.
 */
package com.drarenor.aiready.access.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.access.entity.AiReadyReplication;
import com.drarenor.aiready.access.mapper.AiReadyReplicationMapper;

import org.springframework.stereotype.Service;

@Service
public class AiReadyReplicationService extends ServiceImpl<AiReadyReplicationMapper, AiReadyReplication> {
}
