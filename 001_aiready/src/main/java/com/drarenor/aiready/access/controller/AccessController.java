/*
 * Exposes GET access/test01, which prints and returns the login info that AccessTokenFilter stored
 * for the current request; it is null when the token was missing or invalid.
 */
package com.drarenor.aiready.access.controller;

import com.drarenor.aiready.component.util.AccessUtil;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("access")
public class AccessController {

    @GetMapping("test01")
    public Object test01(){
        Object userInfo=AccessUtil.getLoginUserInfo();
        System.out.println(userInfo);
        return userInfo;
    }
}
