/*
 * Turns a token request into a login user; TokenFilter treats null as unauthenticated.
 */
package com.drarenor.aiready.access.service;

import com.drarenor.aiready.access.dto.ValidateRequest;
import com.drarenor.aiready.access.model.LoginUserInfo;

public interface UserValidateService {

    LoginUserInfo validateToken(ValidateRequest request);
}
