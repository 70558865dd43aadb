/*
 * Validates a token through IAM, then enriches the user for the requested app. The account check
 * supplies the verify user id, and the AppInfo row matching the app code supplies the product name
 * and version. The bean is active only when aiready.access.sso-mode is iam or unset.
 * AccessTokenFilter reaches it through UserValidateService.
 */
package com.drarenor.aiready.access.delegate;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarenor.aiready.access.entity.AppInfo;
import com.drarenor.aiready.access.service.impl.AppInfoService;
import com.drarenor.aiready.component.dto.ValidateRequest;
import com.drarenor.aiready.component.model.LoginUserInfo;
import com.drarenor.aiready.component.service.UserValidateService;
import com.drarenor.aiready.component.spi.IamService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * iam的校验服务实现
 */
@Component
@ConditionalOnProperty(name = "aiready.access.sso-mode", havingValue = "iam",matchIfMissing = true)
public class IamUserValidateService implements UserValidateService {
    @Autowired
    IamService iamService;
    @Autowired
    AppInfoService appInfoService;
    @Override
    public LoginUserInfo validateToken(ValidateRequest request) {
        LoginUserInfo userInfo=iamService.validate(request.getToken());
        // A missing user, or a user without an id, counts as an invalid token, so the caller gets
        // null.
        if(userInfo==null || userInfo.getId()==null){
            return null;
        }
        // Without an appCode, the base IAM user is returned without enrichment.
        if(request.getAppCode()!=null){
            LoginUserInfo accountInfo=iamService.validateAccount(request.getToken(),userInfo.getId(),request.getAppCode());
            // A failed account check leaves verifyUserId unset instead of rejecting the user.
            if(accountInfo!=null) {
                userInfo.setVerifyUserId(accountInfo.getVerifyUserId());
            }

            AppInfo appInfo=appInfoService.getOne(Wrappers.lambdaQuery(AppInfo.class)
                    .eq(AppInfo::getAppCode,request.getAppCode()));
            // If no AppInfo row matches the app code, the product fields stay as IAM returned
            // them.
            if(appInfo!=null){
                userInfo.setProductName(appInfo.getProductName());
                userInfo.setProductVersion(appInfo.getProductVersion());
            }
        }
        return userInfo;
    }


}
