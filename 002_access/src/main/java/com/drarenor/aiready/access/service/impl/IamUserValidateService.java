/*
 * Checks a login token with the IAM service and returns its user, or null when the token yields no
 * user or no user id; when an app code is given, the user also gets the account's verify user id
 * and the product name and version from the matching app record.
 */
package com.drarenor.aiready.access.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarenor.aiready.access.dto.ValidateRequest;
import com.drarenor.aiready.access.entity.AppInfo;
import com.drarenor.aiready.access.model.LoginUserInfo;
import com.drarenor.aiready.access.service.UserValidateService;
import com.drarenor.aiready.access.spi.IamService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean is active when aiready.access.sso.target is "iam" or unset.
 */
@Component("ssoIamUserValidateService")
@ConditionalOnProperty(name = "aiready.access.sso.target", havingValue = "iam", matchIfMissing = true)
public class IamUserValidateService implements UserValidateService {

  @Autowired
  IamService iamService;

  @Autowired
  AppInfoService appInfoService;

  @Override
  public LoginUserInfo validateToken(ValidateRequest request) {
    LoginUserInfo userInfo = iamService.validate(request.getToken());
    if (null != userInfo && null != userInfo.getId()) {
      if (null != request.getAppCode()) {
        LoginUserInfo accountInfo = iamService.validateAccount(
            request.getToken(), userInfo.getId(), request.getAppCode());
        // With no account result, verifyUserId keeps whatever the token validation returned.
        if (null != accountInfo) {
          userInfo.setVerifyUserId(accountInfo.getVerifyUserId());
        }
        AppInfo appInfo = appInfoService.getOne(Wrappers.lambdaQuery(AppInfo.class)
            .eq(AppInfo::getAppCode, request.getAppCode()));
        // An unknown app code leaves the product fields unset instead of failing.
        if (null != appInfo) {
          userInfo.setProductName(appInfo.getProductName());
          userInfo.setProductVersion(appInfo.getProductVersion());
        }
      }
      return userInfo;
    }
    return null;
  }
}
