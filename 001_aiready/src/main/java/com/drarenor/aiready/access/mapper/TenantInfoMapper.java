/*
 * MyBatis-Plus CRUD mapper for TenantInfo, registered by the mapper scan.
 */
package com.drarenor.aiready.access.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.access.entity.TenantInfo;

public interface TenantInfoMapper extends BaseMapper<TenantInfo> {


}
