/*
 * MyBatis-Plus CRUD mapper for AiReadyReplication, registered by the mapper scan.
 */
package com.drarenor.aiready.access.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.access.entity.AiReadyReplication;

public interface AiReadyReplicationMapper extends BaseMapper<AiReadyReplication> {
}
