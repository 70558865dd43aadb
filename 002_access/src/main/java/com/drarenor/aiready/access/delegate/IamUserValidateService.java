/*
 * Validates a login token against IamService and enriches the returned user. When an app code is
 * given, it adds the verify user id from account validation. It also adds the product name and
 * version stored for that app code. It returns null when the token does not resolve to a user with
 * an id.
 */
package com.drarenor.aiready.access.delegate;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarenor.aiready.access.entity.AppInfo;
import com.drarenor.aiready.access.service.impl.AppInfoService;
import com.drarenor.aiready.access.spi.IamService;
import com.drarenor.aiready.component.dto.ValidateRequest;
import com.drarenor.aiready.component.model.LoginUserInfo;
import com.drarenor.aiready.component.service.UserValidateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Registered only when aiready.access.ssoMode is "iam" or unset.
 */
@Component
@ConditionalOnProperty(name = "aiready.access.ssoMode", havingValue = "iam", matchIfMissing = true)
public class IamUserValidateService implements UserValidateService {
    @Autowired
    IamService iamService;
    @Autowired
    AppInfoService appInfoService;

    @Override
    public LoginUserInfo validateToken(ValidateRequest request) {
        LoginUserInfo userInfo = iamService.validate(request.getToken());
        // A user without an id counts as invalid, so the method returns null, just as when IAM
        // returns no user.
        if(null!=userInfo&&null!=userInfo.getId()){
            if(null!=request.getAppCode()){
                LoginUserInfo accountInfo = iamService.validateAccount(request.getToken(),userInfo.getId(),request.getAppCode());
                // A null account result leaves verifyUserId as validate set it.
                if(null!=accountInfo){
                    userInfo.setVerifyUserId(accountInfo.getVerifyUserId());
                }
                //获取appCode对应的产品
                AppInfo appInfo=appInfoService.getOne(Wrappers.lambdaQuery(AppInfo.class).eq(AppInfo::getAppCode,request.getAppCode()));
                // Missing app info is tolerated; the product fields then stay as validate returned
                // them.
                if(null!=appInfo){
                    userInfo.setProductName(appInfo.getProductName());
                    userInfo.setProductVersion(appInfo.getProductVersion());
                }
            }
            return userInfo;
        }
        return null;
    }
}
