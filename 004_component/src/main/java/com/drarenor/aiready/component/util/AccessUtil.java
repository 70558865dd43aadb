/*
 * Keeps the logged-in user in a static InheritableThreadLocal and reads it back, with a strict
 * getter that throws when none is set; also offers an MD5 hex helper and a null-to-empty string
 * helper.
 */
package com.drarenor.aiready.component.util;

import com.drarenor.aiready.component.model.LoginUserInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 工具类：限制在子线程中依然能获取用户信息
 */
public class AccessUtil {

    /**
     * A child thread copies the parent's value when it is created; later sets in the parent do not
     * reach it.
     */
    private static ThreadLocal<LoginUserInfo> localUserInfo = new InheritableThreadLocal<>();

    public static void setLoginUserInfo(LoginUserInfo userInfo) {
        localUserInfo.set(userInfo);
    }

    public static LoginUserInfo getLoginUserInfo() {
        return localUserInfo.get();
    }

    /**
     * 获取登录用户信息 --> 强制，为空时抛出异常
     */
    public static LoginUserInfo getLoginUserInfoForce() {
        LoginUserInfo info = localUserInfo.get();
        if ( null == info ) {
            throw new IllegalStateException("无法获取当前用户信息");
        }
        return info;
    }

    /**
     * MD5摘要（十六进制，不补前导零）
     */
    public static String encodeMsg(String msg) {
        String encodingStr = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(msg.getBytes());
            // Signum 1 keeps the number positive, and toString(16) drops leading zeros, so a
            // digest starting with byte 0x0f gives 31 characters, not 32.
            encodingStr = new BigInteger(1, md.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Stays null if MD5 is unavailable.
        return encodingStr;
    }

    /* ------------------------------------------ utils ------------------------------------------ */

    public static String nonToEmpty(Object obj) {
        // Null becomes "" rather than "null".
        if ( null == obj ) {
            return "";
        }
        return obj.toString();
    }
}
