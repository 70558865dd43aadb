/*
 * Exposes GET access/test01, which reads the current login user info from AccessUtil, prints it to
 * standard output and returns it as the response body.
 */
package com.drarenor.aiready.access.controller;

import com.drarenor.aiready.access.util.AccessUtil;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("access")
public class AccessController {


    @GetMapping("test01")
    public Object test01(){
        Object userInfo= AccessUtil.getLoginUserInfo();
        System.out.println(userInfo);
        return userInfo;
    }




}
