/*
 * Sends a named API call through the ESP gateway and turns its JSON envelope into a CallResponse.
 * callApi wraps the parameter as std_data.parameter, builds signed digi-* headers from the calling
 * thread's login user and the configuration, posts them, then unwraps std_data, where
 * execution.code reports failure and parameter becomes the data. A login user must be set on the
 * thread first. The service uid comes from MdcService, whose answer is cached.
 */
package com.drarenor.aiready.access.spi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;
import com.drarenor.aiready.access.dto.MdcResponse;
import com.drarenor.aiready.access.util.AccessUtil;
import com.drarenor.aiready.component.config.AiReadyAccessProperty;
import com.drarenor.aiready.component.dto.CallResponse;
import com.drarenor.aiready.component.model.LoginUserInfo;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@Slf4j
public class EspService {


    @Autowired
    AiReadyAccessProperty prop;
    @Autowired
    @Qualifier("accessRestTemplate")
    RestTemplate restTemplate;
    @Autowired
    MdcService mdcService;

    /**
     * Business errors are reported in the returned response rather than thrown, while exceptions
     * from the post are rethrown unchanged. A reply without a std_data map counts as a failure,
     * with the top-level errorMessage as the message, or null for an empty body.
     */
    public CallResponse callApi(String api, Object parameter) {
        String url = prop.getEsp().getEspUrl() + "/CROSS/RESTful";

        CallResponse resp = new CallResponse();
        HttpHeaders headers = getHeaders(api);
        Object body = buildRequestBody(parameter);
        log.info("call api body==" + body);
        HttpEntity httpEntity = new HttpEntity( body, headers);
        try {
            ResponseEntity<HashMap> responseEntity = restTemplate.postForEntity(url, httpEntity, HashMap.class);
            Map result = responseEntity.getBody();
            log.info("call api resp==" + result);
            if (null != result && result.containsKey("std_data") && (result.get("std_data") instanceof Map)) {
                result = (Map) result.get("std_data");
                if (result.containsKey("execution") && (result.get("execution") instanceof Map)) {
                    Map execution = (Map) result.get("execution");
                    // Any code other than the string "0" marks a failure. For example, code "0"
                    // leaves the response untouched, while code "E01" with description "timeout"
                    // yields a message ending in 错误信息：timeout.
                    if (execution.containsKey("code") && !"0".equals(execution.get("code"))) {
                        String errorMsg = "";
                        if (execution.containsKey("description")) {
                            errorMsg = execution.get("description").toString();
                        }

                        resp.setSuccess(false);
                        resp.setMessage("调用E10接口失败2，API:" + api + "，错误信息：" + errorMsg);

                    }
                }

                // Runs whether or not execution reported an error, so a failed call can still
                // carry parameter data.
                if (result.containsKey("parameter") && (result.get("parameter") instanceof Map)) {
                    resp.setData(result.get("parameter"));
                }
            } else {
                resp.setSuccess(false);
                resp.setMessage(null == result ? null : (String) result.get("errorMessage"));
            }
        } catch (Exception e) {
            throw e;
        }
        return resp;
    }

    /**
     * Produces {"std_data": {"parameter": parameter}}, the same envelope shape that callApi
     * unwraps from the reply.
     */
    private Object buildRequestBody(Object parameter) {
        //参数整理
        Map std = new HashMap();
        std.put("parameter", parameter);
        Map body = new HashMap();
        body.put("std_data", std);
        return body;
    }

    /**
     * Throws IllegalStateException when no login user is set for the thread. The uid is added to
     * the service header only when MDC returns one.
     */
    private HttpHeaders getHeaders(String apiName) {
        LoginUserInfo loginUserInfo = AccessUtil.getLoginUserInfoForce();
        Map<String, Object> host = new HashMap();
        host.put("prod", prop.getProd());
        host.put("ver", prop.getProdVer());
        host.put("timezone", "+8");
        host.put("timestamp", System.currentTimeMillis() + "");
        host.put("lang", "zh_CN");
        host.put("ip", "");
        host.put("acct", loginUserInfo.getVerifyUserId());
        // Replaces the zh_CN set above, since a second put on the same key overwrites it.
        host.put("lang", loginUserInfo.getLang());

        Map<String, Object> service = new HashMap();
        service.put("name", apiName);
        service.put("prod", loginUserInfo.getProductName());
        service.put("tenant_id", loginUserInfo.getTenantId());
        // The lookup result is cached by token, app code and API (see MdcService). When it or its
        // uid is null, no uid is added to the service header.
        MdcResponse mdcResponse = mdcService.ServiceBaseInfo(loginUserInfo.getToken(), apiName, loginUserInfo.getTenantId(), loginUserInfo.getAppCode());
        
        if (null != mdcResponse) {
            Object uid = JSONPath.eval(mdcResponse, "$.data.prod.uid");
            if (null != uid) {
                service.put("uid", "" + uid);
            }
        }
        HttpHeaders headers = new HttpHeaders();

        
        // The digest covers these exact serialized strings, which are also the header values sent.
        String digiService = JSON.toJSONString(service);
        String digiHost = JSON.toJSONString(host);
        // digest over the host and service headers
        String digiKey = AccessUtil.encodeMsg(digiHost + digiService);

        headers.add("digi-service", digiService);
        headers.add("digi-key", digiKey);
        headers.add("digi-host", digiHost);
        headers.add("digi-data-exchange-protocol", "1.0");
        headers.add("digi-type", "sync");
        headers.add("Content-Type", "application/json");

        return headers;
    }

    /**
     * The result is cached in aiready:products per id, so the println runs only on a cache miss
     * when the method is called through the Spring proxy.
     */
    @Cacheable(value = "aiready:products", key = "#id")
    public Object test01(String id) {
        System.out.println("test01...");
        return "ok" + id;
    }
}
