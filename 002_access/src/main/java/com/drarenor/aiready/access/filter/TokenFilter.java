/*
 * Resolves the caller's login user once per request from the token and appCode headers. It reads a
 * Redis cache first and falls back to UserValidateService, publishing the result through
 * AccessUtil before passing the request on.
 */
package com.drarenor.aiready.access.filter;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.access.config.AccessConstants;
import com.drarenor.aiready.access.dto.ValidateRequest;
import com.drarenor.aiready.access.model.LoginUserInfo;
import com.drarenor.aiready.access.service.UserValidateService;
import com.drarenor.aiready.access.util.AccessUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class TokenFilter extends OncePerRequestFilter {

    @Autowired
    UserValidateService userValidateService;

    @Autowired
    StringRedisTemplate stringRedisTemplate;

    @Value("${spring.application.name:}")
    String replicationCode;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        String token = request.getHeader("token");
        String appCode = request.getHeader("appCode");
        // Reset before any lookup, so requests without a token or with a rejected token proceed
        // with a null user.
        AccessUtil.setLoginUserInfo(null);
        if (token != null) {

            // The prefix already ends in a colon, so token abc and appCode app1 give
            // aiready::loginUser:abc:app1; a missing appCode header ends the key with null.
            String key = AccessConstants.cachePrefix + ":loginUser:" + token + ":" + appCode;
            String content = stringRedisTemplate.opsForValue().get(key);
            if (content != null) {
                LoginUserInfo userInfo = JSON.parseObject(content, LoginUserInfo.class);
                AccessUtil.setLoginUserInfo(userInfo);
            } else {
                ValidateRequest validateRequest = new ValidateRequest();
                validateRequest.setToken(token);
                validateRequest.setAppCode(appCode);
                LoginUserInfo userInfo = userValidateService.validateToken(validateRequest);
                // A null result leaves nothing cached, so the next request with this token calls
                // validation again.
                if (userInfo != null) {
                    userInfo.setReplicationCode(replicationCode);
                    userInfo.setAppCode(appCode);
                    AccessUtil.setLoginUserInfo(userInfo);
                    // For 3600 seconds, later requests with the same token and appCode skip the
                    // validation call.
                    stringRedisTemplate.opsForValue().set(key, JSON.toJSONString(userInfo), 3600, TimeUnit.SECONDS);
                }
            }
        }

        // Runs whether or not a user was resolved; this filter never rejects a request.
        filterChain.doFilter(request, response);

    }
}
