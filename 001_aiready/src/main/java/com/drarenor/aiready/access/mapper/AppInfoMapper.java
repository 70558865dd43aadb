/*
 * MyBatis-Plus CRUD mapper for AppInfo, registered by the mapper scan.
 */
package com.drarenor.aiready.access.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.access.entity.AppInfo;

public interface AppInfoMapper extends BaseMapper<AppInfo> {
}
