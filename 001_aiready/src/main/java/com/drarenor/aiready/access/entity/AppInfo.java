package com.drarenor.aiready.access.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A row of app_info: the product name and version of an app, looked up by its app code.
 */
@Data
@TableName("app_info")
public class AppInfo {
    private Long id;
    private String appCode;
    private String productName;
    private String productVersion;
}
