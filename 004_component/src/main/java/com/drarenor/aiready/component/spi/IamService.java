/*
 * Queries the IAM service over HTTP on behalf of a caller's token. validate posts an empty JSON
 * body to the token-analyze endpoint and returns the decoded user, stamped with the given token.
 * validateAccount posts a user id and identity id to the mapping-query endpoint and keeps the
 * first match. Both send the user token and the configured application token in
 * digi-middleware-auth headers through the accessRestTemplate bean.
 */
package com.drarenor.aiready.component.spi;

import com.drarenor.aiready.component.config.AiReadyAccessProperty;
import com.drarenor.aiready.component.model.LoginUserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Component
@Slf4j
public class IamService {

    @Autowired
    AiReadyAccessProperty aiReadyAccessProperty;
    @Autowired
    @Qualifier("accessRestTemplate")
    RestTemplate restTemplate;

    /**
     * Returns null when the response body is empty; otherwise the token is copied onto the result
     * so the returned user carries the token it was validated with.
     */
    public LoginUserInfo validate(String token) {
        var url = aiReadyAccessProperty.getIam().getUrl() + "/api/iam/v2/identity/token/analyze";
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        headers.add("digi-middleware-auth-user", token);
        headers.add("digi-middleware-auth-app", aiReadyAccessProperty.getAppToken());
        Map<String, Object> requestMap = new HashMap<>();
        // The endpoint takes its input from the headers, so the body is an empty map.
        HttpEntity<Map> requestEntity = new HttpEntity<Map>(requestMap, headers);
        LoginUserInfo result = restTemplate.postForObject(url, requestEntity, LoginUserInfo.class);
        if(null != result){
            result.setToken(token);
        }
        log.info("validate token response:{}",result);
        return result;
    }
    /**
     * appId is sent as identityId; returns the first element of the mapping list, or null when the
     * list is empty or absent, and ignores any further elements.
     */
    public LoginUserInfo validateAccount(String token,String userId,String appId) {
        var url = aiReadyAccessProperty.getIam().getUrl() + "/api/iam/v2/mapping/query";
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        headers.add("digi-middleware-auth-user", token);
        headers.add("digi-middleware-auth-app", aiReadyAccessProperty.getAppToken());
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userId",userId);
        requestMap.put("identityId",appId);
        HttpEntity<Map> requestEntity = new HttpEntity<Map>(requestMap, headers);
        // The ParameterizedTypeReference keeps the List<LoginUserInfo> element type, which a plain
        // class literal would lose to erasure.
        ResponseEntity<List<LoginUserInfo>> response = restTemplate.exchange(url, HttpMethod.POST,requestEntity,new ParameterizedTypeReference<List<LoginUserInfo>>(){});
        LoginUserInfo result=null;
        if(!CollectionUtils.isEmpty(response.getBody())){
            result=response.getBody().get(0);
        }
        log.info("validate account response:{}",result);
        return result;
    }
}
