/*
 * Contract for turning a validation request into the logged-in user's details.
 */
package com.drarenor.aiready.component.service;

import com.drarenor.aiready.component.dto.ValidateRequest;
import com.drarenor.aiready.component.model.LoginUserInfo;

/**
 * 认证服务
 */
public interface UserValidateService {


    public LoginUserInfo validateToken(ValidateRequest request);
}
