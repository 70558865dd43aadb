/*
 * Spring service bean that gives generic MyBatis-Plus CRUD and wrapper queries for TenantInfo
 * rows.
 */
package com.drarenor.aiready.access.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.access.entity.TenantInfo;
import com.drarenor.aiready.access.mapper.TenantInfoMapper;

import org.springframework.stereotype.Service;

@Service
public class TenantInfoService extends ServiceImpl<TenantInfoMapper, TenantInfo> {
}
