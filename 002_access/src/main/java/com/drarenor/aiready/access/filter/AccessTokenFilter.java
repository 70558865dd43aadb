/*
 * Authenticates each request from its token header and publishes the user through AccessUtil.
 * Resolved users are cached in Redis for 3600 seconds, one hour. A cache hit is parsed from JSON.
 * A miss goes to UserValidateService, whose result gets the replication code, app code and locale
 * before it is stored. The request continues down the chain whether or not a user was found.
 */
package com.drarenor.aiready.access.filter;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.access.util.AccessUtil;
import com.drarenor.aiready.component.dto.ValidateRequest;
import com.drarenor.aiready.component.model.LoginUserInfo;
import com.drarenor.aiready.component.service.UserValidateService;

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
public class AccessTokenFilter extends OncePerRequestFilter {
    @Autowired
    UserValidateService userValidateService;
    @Autowired
    StringRedisTemplate stringRedisTemplate;
    @Value("${spring.application.name:}")
    String replicationCode;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String token = request.getHeader("token");
        String appCode = request.getHeader("appCode");
        String locale = request.getHeader("locale");
        // Cleared first, so a request with no token, or a failed lookup, leaves no earlier user in
        // place.
        AccessUtil.setLoginUserInfo(null);
        if (token != null) {
            try {
                // Keyed by token and app code together; a missing appCode header becomes the text
                // "null" in the key.
                String key = "aiready::loginUser:" + token + ":" + appCode;
                String content = stringRedisTemplate.opsForValue().get(key);
                if (content != null) {
                    LoginUserInfo userInfo = JSON.parseObject(content, LoginUserInfo.class);
                    AccessUtil.setLoginUserInfo(userInfo);
                } else {
                    ValidateRequest validateRequest = new ValidateRequest();
                    validateRequest.setToken(token);
                    validateRequest.setAppCode(appCode);

                    LoginUserInfo userInfo = userValidateService.validateToken(validateRequest);
                    if (userInfo != null) {
                        userInfo.setReplicationCode(replicationCode);
                        userInfo.setAppCode(appCode);
                        // Locale is applied only on a fresh validation, so a cached entry keeps
                        // the language it was stored with.
                        if(null!=locale){
                            userInfo.setLang(locale);
                        }
                        AccessUtil.setLoginUserInfo(userInfo);
                        // Only valid users are cached; a null result is checked against the
                        // validator again on every request.
                        stringRedisTemplate.opsForValue().set(key, JSON.toJSONString(userInfo), 3600, TimeUnit.SECONDS);
                    }
                }
            } catch (Exception e) {
                // Redis or validation failures are only printed, and the request proceeds without
                // a user.
                e.printStackTrace();
            }
        }
        filterChain.doFilter(request, response);
    }
}
