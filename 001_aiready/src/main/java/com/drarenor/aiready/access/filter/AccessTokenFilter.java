/*
 * Resolves the caller's login info once per request from the token and appCode headers. It reads a
 * Redis cache first and otherwise validates through UserValidateService. The result is stored in
 * AccessUtil for later code such as AccessController. Users that validate successfully are cached
 * as JSON for one hour. The request always continues down the chain, whether or not a user was
 * found.
 */
package com.drarenor.aiready.access.filter;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.component.dto.ValidateRequest;
import com.drarenor.aiready.component.model.LoginUserInfo;
import com.drarenor.aiready.component.service.UserValidateService;
import com.drarenor.aiready.component.util.AccessUtil;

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

/**
 * token解析过滤器，每个请求都会执行，获取登录信息后设置到AccessUtil中，并缓存到redis
 */
@Component
public class AccessTokenFilter extends OncePerRequestFilter {
    @Autowired
    UserValidateService userValidateService;
    @Autowired
    StringRedisTemplate stringRedisTemplate;
    /**
     * Defaults to an empty string when spring.application.name is not set; it is copied onto each
     * newly validated user.
     */
    @Value("${spring.application.name:}")
    String replicationCode;
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String token=request.getHeader("token");
        String appCode=request.getHeader("appCode");
        String locale=request.getHeader("locale");
        // Cleared first, so a request whose token is absent or fails validation proceeds with null
        // login info.
        AccessUtil.setLoginUserInfo(null);
        if(token!=null){
            try {
                // Holds one entry per token and app pair; with no appCode header, the key ends in
                // the text null, e.g. aiready::loginUser:abc:null.
                String key="aiready::loginUser:"+token+":"+appCode;
                String content=stringRedisTemplate.opsForValue().get(key);
                // A cache hit is used as stored, so the locale from the first validation is kept
                // until the entry expires.
                if(content!=null){
                    LoginUserInfo userInfo= JSON.parseObject(content, LoginUserInfo.class);
                    AccessUtil.setLoginUserInfo(userInfo);
                }else {
                    ValidateRequest validateRequest = new ValidateRequest();
                    validateRequest.setToken(token);
                    validateRequest.setAppCode(appCode);
                    LoginUserInfo userInfo = userValidateService.validateToken(validateRequest);
                    if (userInfo != null) {
                        userInfo.setReplicationCode(replicationCode);
                        userInfo.setAppCode(appCode);
                        if (locale != null) {
                            userInfo.setLang(locale);
                        }
                        AccessUtil.setLoginUserInfo(userInfo);

                        // Only successful validations are cached; 3600 seconds is one hour.
                        stringRedisTemplate.opsForValue().set(key, JSON.toJSONString(userInfo), 3600, TimeUnit.SECONDS);
                    }
                }
            }catch (Exception e){
                // Redis and validation errors are printed and swallowed, so the chain still runs.
                e.printStackTrace();
            }
        }
        filterChain.doFilter(request,response);
    }
}
