/*
 * Maps rows of table sys_tenant_info: numeric id, tenant id, tenant name and replication code.
 */
package com.drarenor.aiready.access.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName(value = "sys_tenant_info")
public class TenantInfo {
    private Long id;
    private String tenantId;
    private String tenantName;
    private String replicationCode;
}
