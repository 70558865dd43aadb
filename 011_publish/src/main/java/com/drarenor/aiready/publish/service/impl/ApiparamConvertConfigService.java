/*
 * Spring service exposing MyBatis-Plus generic CRUD and batch operations for ApiparamConvertConfig
 * through its mapper, adding nothing of its own.
 */
package com.drarenor.aiready.publish.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.publish.entity.ApiparamConvertConfig;
import com.drarenor.aiready.publish.mapper.ApiparamConvertConfigMapper;

import org.springframework.stereotype.Service;

@Service
public class ApiparamConvertConfigService extends ServiceImpl<ApiparamConvertConfigMapper, ApiparamConvertConfig> {

}
