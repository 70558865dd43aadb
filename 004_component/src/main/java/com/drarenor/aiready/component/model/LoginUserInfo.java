/*
 * Lombok data holder for a logged-in user's ids, tenant, token, app code, product name and
 * version, replication code and language; it has no logic of its own.
 */
package com.drarenor.aiready.component.model;

import lombok.Data;

/**
 * 登录用户信息：IAM 解析 token 的结果，缓存在 Redis，并经 AccessUtil 供本次请求使用
 */
@Data
public class LoginUserInfo {
    private String id;
    private String tenantId;
    private String token;
    private String verifyUserId;
    private String appCode;
    private String productName;
    private String productVersion;
    private String replicationCode;
    private String lang;
}
