/*
 * MyBatis-Plus CRUD mapper for AiReadyReplicationLib, registered by the mapper scan.
 */
package com.drarenor.aiready.access.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.access.entity.AiReadyReplicationLib;

public interface AiReadyReplicationLibMapper extends BaseMapper<AiReadyReplicationLib> {
}
