/*
 * Holds the login user for the current thread and computes the MD5 hex digest used to sign ESP
 * headers.
 */
package com.drarenor.aiready.access.util;

import com.drarenor.aiready.component.model.LoginUserInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AccessUtil {
    
    /**
     * The holder is inheritable, so threads started after a user is set get that same user.
     */
    private static ThreadLocal<LoginUserInfo> localUserInfo = new InheritableThreadLocal<>();
    
    public static void setLoginUserInfo(LoginUserInfo userInfo) {
        localUserInfo.set(userInfo);
    }
    
    public static LoginUserInfo getLoginUserInfo() {
        return localUserInfo.get();
    }
    
    public static LoginUserInfo getLoginUserInfoForce() {
        LoginUserInfo info = localUserInfo.get();
        if(null==info) {
            throw new IllegalStateException("无法获取当前用户信息");
        }
        return info;
    }
    
public static String encodeMsg(String msg) {
        
        String encodingStr = null;
        
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(msg.getBytes());
            // Signum 1 keeps the value positive. toString(16) drops leading zeros, so the hex
            // string can be shorter than 32 characters. If MD5 is unavailable, the result is null.
            encodingStr = new BigInteger(1, md.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return encodingStr;
    }
}
