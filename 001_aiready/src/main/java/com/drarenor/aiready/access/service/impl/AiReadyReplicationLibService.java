/*
 * Spring service bean that gives generic MyBatis-Plus CRUD and wrapper queries for
 * AiReadyReplicationLib through its mapper.
 */
package com.drarenor.aiready.access.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.access.entity.AiReadyReplicationLib;
import com.drarenor.aiready.access.mapper.AiReadyReplicationLibMapper;

import org.springframework.stereotype.Service;

@Service
public class AiReadyReplicationLibService extends ServiceImpl<AiReadyReplicationLibMapper, AiReadyReplicationLib> {
}
