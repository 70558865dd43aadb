/*
 * MyBatis-Plus service for AppInfo; IamUserValidateService uses it to look up product details by
 * app code.
 */
package com.drarenor.aiready.access.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.access.entity.AppInfo;
import com.drarenor.aiready.access.mapper.AppInfoMapper;

import org.springframework.stereotype.Service;

@Service
public class AppInfoService extends ServiceImpl<AppInfoMapper, AppInfo> {

}
